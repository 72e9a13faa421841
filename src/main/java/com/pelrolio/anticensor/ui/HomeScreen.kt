/*
 * Builds the connection screen, plus the node and route pickers and node rows that other screens
 * reuse. Data flows one way: state goes through small pure helpers that turn it into labels,
 * colours and globe data, and the composables only show the results and report taps through
 * callbacks. The globe gets three derived values: the user's position, the stops of the current
 * choice in travel order, and every node that has coordinates. The only state kept in this file is
 * the node sort order in NormalNodeSection.
 */
package com.pelrolio.anticensor.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.Instant

import com.pelrolio.anticensor.model.AntiCensorUiState
import com.pelrolio.anticensor.model.ConnectionStage
import com.pelrolio.anticensor.model.NodeSummary
import com.pelrolio.anticensor.model.ProxyMode
import com.pelrolio.anticensor.model.RouteSummary
import com.pelrolio.anticensor.model.TrafficMode
import com.pelrolio.anticensor.ui.components.ChoiceBar
import com.pelrolio.anticensor.ui.components.FlatRow
import com.pelrolio.anticensor.ui.components.GroupLabel
import com.pelrolio.anticensor.ui.components.PrimaryButton
import com.pelrolio.anticensor.ui.components.StatusDot
import com.pelrolio.anticensor.ui.components.TextAction
import com.pelrolio.anticensor.ui.components.pressable
import com.pelrolio.anticensor.ui.globe.ConnectionGlobe
import com.pelrolio.anticensor.ui.globe.GlobeNode
import com.pelrolio.anticensor.ui.globe.GlobeStop
import com.pelrolio.anticensor.ui.globe.GlobeStopRole
import com.pelrolio.anticensor.ui.globe.GlobeUser
import com.pelrolio.anticensor.ui.globe.aboveSharedGlobe
import com.pelrolio.anticensor.ui.globe.sharedGlobe
import com.pelrolio.anticensor.ui.theme.White10
import com.pelrolio.anticensor.ui.theme.statusError
import com.pelrolio.anticensor.ui.theme.statusSuccess
import com.pelrolio.anticensor.ui.theme.statusWarning
import com.pelrolio.anticensor.ui.theme.white
import com.pelrolio.anticensor.ui.theme.white30
import com.pelrolio.anticensor.ui.theme.white60

/**
 * The connection screen: the globe with the current choice and stage, the connect button, the two
 * mode toggles, the node or route picker and the current-connection card. Every value comes from
 * state; the screen only reports taps.
 */
@Composable
internal fun HomeScreen(
    state: AntiCensorUiState,
    onRefresh: () -> Unit,
    onToggleConnection: () -> Unit,
    onRefreshConfig: () -> Unit,
    onProxyModeChange: (ProxyMode) -> Unit,
    onTrafficModeChange: (TrafficMode) -> Unit,
    onNodeSelect: (String) -> Unit,
    onRouteSelect: (String) -> Unit,
    onEntryNodeSelect: (String) -> Unit,
    onExitNodeSelect: (String) -> Unit,
) {
    // The stage is read once and drives the globe, the stage text and colour, the time line and
    // the button label together.
    val stage = state.connectionStage
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 48.dp)) {
        item {
            // The globe fills a fixed 300 dp box. The text column is aligned to its bottom edge.
            Box(Modifier.fillMaxWidth().height(300.dp)) {
                // globeUser is null while clientGeo is unknown, so the globe then has no user
                // marker.
                ConnectionGlobe(
                    globeUser(state),
                    globeStops(state),
                    globeNodes(state.nodes),
                    stage,
                    modifier = Modifier.fillMaxSize().sharedGlobe(),
                )
                // Drawn over the globe, and kept above it while the globe moves between screens.
                Column(
                    Modifier.align(Alignment.BottomCenter).aboveSharedGlobe(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(stageText(stage), color = stageColor(stage), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    Text(choiceText(state), color = white60, style = MaterialTheme.typography.bodyMedium)
                    // The moment the connection came up, kept by ConnectionClock across screen switches.
                    val connectedAt = ConnectionClock.connectedAt
                    // The time shows only while connected and once ConnectionClock has a value.
                    // The epoch milliseconds become an ISO instant string, which formatIsoTime
                    // parses back and prints as local "yyyy-MM-dd HH:mm".
                    if (stage == ConnectionStage.CONNECTED && connectedAt != null) {
                        Text("自 ${formatIsoTime(Instant.ofEpochMilli(connectedAt).toString())} 起", color = white30, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
        item {
            Column(Modifier.padding(horizontal = 20.dp, vertical = 16.dp)) {
                // The same button connects and disconnects; which one happens is decided by the
                // stage behind onToggleConnection.
                PrimaryButton(
                    text = when (stage) {
                        // Each stage gets a label matching what toggleConnection will do with it.
                        ConnectionStage.IDLE -> "连接"
                        // CONNECTING offers cancel because toggleConnection disconnects on
                        // CONNECTING, just as it does on CONNECTED.
                        ConnectionStage.CONNECTING -> "取消连接"
                        ConnectionStage.CONNECTED -> "断开连接"
                        // toggleConnection treats ERROR like IDLE, so reconnecting goes through
                        // the VPN consent check again.
                        ConnectionStage.ERROR -> "重新连接"
                    },
                    onClick = onToggleConnection,
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                    // Both refresh actions are disabled while state is busy, so a second refresh
                    // cannot start during one already running.
                    TextAction("刷新", onClick = onRefresh, enabled = !state.isBusy, icon = Icons.Outlined.Refresh)
                    TextAction("刷新配置", onClick = onRefreshConfig, enabled = !state.isBusy)
                }
            }
        }
        // The mode toggles and the node or route picker are separate lazy items, composed only
        // when scrolled into view.
        item { HomeSettingsItem(state, onProxyModeChange, onTrafficModeChange) }
        item { HomeSectionItem(state, onNodeSelect, onRouteSelect, onEntryNodeSelect, onExitNodeSelect) }
        item {
            Column(Modifier.padding(horizontal = 20.dp)) {
                // The current-connection card is padded and spaced here because it is also used
                // bare in the diagnostics list.
                SectionGap()
                CurrentConnectionItem(state)
            }
        }
    }
}

/**
 * An exhaustive when over the enum: adding a stage stops compilation until it gets a label here.
 */
private fun stageText(stage: ConnectionStage): String = when (stage) {
    ConnectionStage.IDLE -> "未连接"
    ConnectionStage.CONNECTING -> "正在连接…"
    ConnectionStage.CONNECTED -> "已连接"
    ConnectionStage.ERROR -> "连接失败"
}

/**
 * This is exhaustive in the same way, so a new stage also needs a colour.
 */
private fun stageColor(stage: ConnectionStage) = when (stage) {
    ConnectionStage.IDLE -> white60
    ConnectionStage.CONNECTING -> statusWarning
    ConnectionStage.CONNECTED -> statusSuccess
    ConnectionStage.ERROR -> statusError
}

// The node in NORMAL mode; the route, or else the picked entry and exit, in MULTI_HOP mode.
private fun choiceText(state: AntiCensorUiState): String {
    // Node ids are non-null, so a null id matches nothing and gives a null name, and the caller
    // falls back to a placeholder.
    fun name(id: String?) = state.nodes.firstOrNull { it.id == id }?.name
    return when (state.proxyMode) {
        ProxyMode.NORMAL -> name(state.selectedNodeId) ?: "未选择节点"
        // A matching route wins. Otherwise the entry and exit are shown with placeholders for any
        // missing pick: with only entry "A" picked, the text is "A → 出口".
        ProxyMode.MULTI_HOP -> state.routes.firstOrNull { it.id == state.selectedRouteId }?.name
            ?: "${name(state.multiHopEntryNodeId) ?: "入口"} → ${name(state.multiHopExitNodeId) ?: "出口"}"
    }
}

/**
 * Maps clientGeo's coordinates and display name onto the globe's user marker.
 */
private fun globeUser(state: AntiCensorUiState): GlobeUser? =
    state.clientGeo?.let { GlobeUser(it.latitude, it.longitude, it.displayName) }

// Nodes without coordinates cannot be placed on the globe, so they are left off.
private fun globeNodes(nodes: List<NodeSummary>): List<GlobeNode> = nodes.mapNotNull { node ->
    val lat = node.latitude ?: return@mapNotNull null
    val lon = node.longitude ?: return@mapNotNull null
    // Only online == false marks a node offline; an unknown online state is drawn as online.
    GlobeNode(node.id, node.name, lat, lon, offline = node.online == false)
}

/**
 * The stops of the current choice, in travel order: the selected node; or the selected route's
 * hops (the first is the entry, the rest exits); or the picked entry and exit nodes. A hop without
 * its own coordinates takes those of the node with its id.
 */
private fun globeStops(state: AntiCensorUiState): List<GlobeStop> {
    // associateBy keeps the last node when two share an id.
    val byId = state.nodes.associateBy { it.id }
    fun stop(id: String?, name: String, lat: Double?, lon: Double?, role: GlobeStopRole): GlobeStop? {
        val node = byId[id]
        // The hop's own coordinates come first, then the node's. Example: a hop with no latitude
        // whose node has 35.0 gets 35.0. If both are missing, the stop is null and dropped.
        val latitude = lat ?: node?.latitude ?: return null
        val longitude = lon ?: node?.longitude ?: return null
        return GlobeStop(id.orEmpty(), name, latitude, longitude, role, node?.latencyMs, node?.online == false)
    }
    // An unknown id gives null. Known nodes pass null coordinates, so stop falls back to the
    // node's own.
    fun nodeStop(id: String?, role: GlobeStopRole) = byId[id]?.let { stop(it.id, it.name, null, null, role) }
    // NORMAL mode yields zero or one stop.
    if (state.proxyMode == ProxyMode.NORMAL) return listOfNotNull(nodeStop(state.selectedNodeId, GlobeStopRole.SINGLE))
    // Without a matching route, the entry and exit picks are used. Unknown or missing picks are
    // dropped, so the list can hold zero, one or two stops.
    val route = state.routes.firstOrNull { it.id == state.selectedRouteId }
        ?: return listOfNotNull(nodeStop(state.multiHopEntryNodeId, GlobeStopRole.ENTRY), nodeStop(state.multiHopExitNodeId, GlobeStopRole.EXIT))
    // A three-hop route gives ENTRY, EXIT, EXIT. Hops without coordinates are skipped, so later
    // hops keep their roles.
    return route.hops.mapIndexedNotNull { index, hop ->
        stop(hop.id, hop.name, hop.latitude, hop.longitude, if (index == 0) GlobeStopRole.ENTRY else GlobeStopRole.EXIT)
    }
}

/**
 * One node: name, region and latency, its online state, and "已选" when it is the current choice.
 * Tappable only when [onClick] is given; the diagnostics list shows the same row without it.
 */
@Composable
internal fun NodeRow(node: NodeSummary, selected: Boolean = false, onClick: (() -> Unit)? = null) {
    // The detail joins the parts present: region "R" with latency 80 gives "R · 80 ms". A blank
    // region and no latency give an empty detail. The trailing dot shows offline only for online
    // == false.
    FlatRow(
        title = node.name,
        detail = listOfNotNull(node.region.takeIf { it.isNotBlank() }, node.latencyMs?.let { "$it ms" }).joinToString(" · "),
        onClick = onClick,
        trailing = {
            if (selected) Text("已选", color = white, style = MaterialTheme.typography.labelMedium)
            if (node.online == false) StatusDot("离线", statusError) else StatusDot("在线", statusSuccess)
        },
    )
}

// Reorders a copy for display only; the list in state keeps the server's order.
private fun List<NodeSummary>.sortedFor(order: NodeSortOrder): List<NodeSummary> = when (order) {
    // DEFAULT returns the same list as given, in server order.
    NodeSortOrder.DEFAULT -> this
    // Nodes with online == true come first. The sort is stable, so server order holds within each
    // group, and false and unknown nodes fall together after them.
    NodeSortOrder.ONLINE_FIRST -> sortedByDescending { it.online == true }
    // Nodes without a latency go last.
    NodeSortOrder.LATENCY_ASC -> sortedBy { it.latencyMs ?: Int.MAX_VALUE }
}

/**
 * A node list with its own sort choice. Selection is matched by id, so it survives reordering.
 * rememberSaveable keeps the chosen order across recomposition and configuration changes.
 */
@Composable
internal fun NormalNodeSection(
    nodes: List<NodeSummary>,
    selectedNodeId: String?,
    onNodeSelect: (String) -> Unit,
) {
    // The sort order is a view choice, so it is kept here rather than in state.
    var order by rememberSaveable { mutableStateOf(NodeSortOrder.DEFAULT) }
    Column(Modifier.padding(horizontal = 20.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // The count is the size of the whole list, which sorting does not change.
            GroupLabel("节点（${nodes.size}）")
            ChoiceBar(
                options = listOf("默认" to NodeSortOrder.DEFAULT, "在线优先" to NodeSortOrder.ONLINE_FIRST, "延迟" to NodeSortOrder.LATENCY_ASC),
                selected = order,
                onSelected = { order = it },
            )
        }
        // An empty list shows this placeholder instead of rows, and the loop below draws nothing.
        if (nodes.isEmpty()) {
            Text("暂无节点", color = white60, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(vertical = 14.dp))
        }
        // The sorted copy is rebuilt on every recomposition, from whatever list state holds at
        // that moment.
        nodes.sortedFor(order).forEach { node ->
            NodeRow(node, selected = node.id == selectedNodeId, onClick = { onNodeSelect(node.id) })
        }
    }
}

/**
 * Multi-hop picker: entry and exit columns over the full node list, plus the server's existing
 * routes when there are any. Each tap goes to its own callback.
 */
@Composable
internal fun RouteSection(
    nodes: List<NodeSummary>,
    entryNodeId: String?,
    exitNodeId: String?,
    existingRoutes: List<RouteSummary>,
    selectedRouteId: String?,
    onRouteSelect: (String) -> Unit,
    onEntryNodeSelect: (String) -> Unit,
    onExitNodeSelect: (String) -> Unit,
) {
    Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Entry and exit are picked from the same node list, side by side.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Each triple carries a column's label, its picked id and its callback, so both
            // columns come from the same loop.
            listOf(
                Triple("入口", entryNodeId, onEntryNodeSelect),
                Triple("出口", exitNodeId, onExitNodeSelect),
            ).forEach { (label, pickedId, onPick) ->
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    GroupLabel(label)
                    // Every node is listed in both columns. Offline nodes stay tappable and are
                    // only dimmed inside HopCell.
                    nodes.forEach { node -> HopCell(node, selected = node.id == pickedId, onClick = { onPick(node.id) }) }
                }
            }
        }
        // The existing-routes header and rows are skipped when there are none.
        if (existingRoutes.isNotEmpty()) {
            GroupLabel("已有线路", Modifier.padding(top = 12.dp))
            // The detail joins the hop names with arrows, a non-blank description and, for an
            // unavailable route, its reason or a default text. Example: an available route with
            // hops A and B and a blank description shows "A → B". Unavailable routes are dimmed
            // but still send onRouteSelect.
            existingRoutes.forEach { route ->
                FlatRow(
                    title = route.name,
                    detail = listOfNotNull(
                        route.hops.joinToString(" → ") { it.name },
                        route.description.takeIf { it.isNotBlank() },
                        if (route.available) null else route.unavailableReason ?: "暂不可用",
                    ).joinToString(" · "),
                    accentColor = if (route.available) white else white30,
                    onClick = { onRouteSelect(route.id) },
                    trailing = {
                        if (route.id == selectedRouteId) Text("已选", color = white, style = MaterialTheme.typography.labelMedium)
                    },
                )
            }
        }
    }
}

// One cell of the entry or exit column: the node's name, and its latency or "已选".
@Composable
private fun HopCell(node: NodeSummary, selected: Boolean, onClick: () -> Unit) {
    // The same shape is used to clip and to draw the border, so the press area and the outline
    // share the rounded corners.
    val shape = RoundedCornerShape(6.dp)
    Row(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .border(1.dp, if (selected) white else White10, shape)
            .pressable(onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Offline nodes are dimmed; unknown online state shows at full brightness.
        Text(node.name, color = if (node.online == false) white30 else white, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
        // When selected, the cell shows the selected mark in place of the latency. With no
        // latency, it shows "-".
        Text(
            if (selected) "已选" else node.latencyMs?.let { "$it ms" } ?: "-",
            color = white60,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
