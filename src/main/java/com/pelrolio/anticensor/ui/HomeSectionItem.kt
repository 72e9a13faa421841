/*
 * Renders the node-choice area of the home screen, switching between a single-node list and a
 * multi-hop route section according to the proxy mode in the UI state. The state is only read
 * here. Every selection goes out through the callbacks, so the caller owns all updates.
 * AnimatedContent is keyed on proxyMode, so a mode change fades and slides one section out and the
 * other in.
 */
package com.pelrolio.anticensor.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelrolio.anticensor.model.AntiCensorUiState
import com.pelrolio.anticensor.model.ProxyMode
import com.pelrolio.anticensor.ui.components.Motion

@Composable
internal fun HomeSectionItem(
    state: AntiCensorUiState,
    onNodeSelect: (String) -> Unit,
    onRouteSelect: (String) -> Unit,
    onEntryNodeSelect: (String) -> Unit,
    onExitNodeSelect: (String) -> Unit,
) {
    Spacer(Modifier.height(20.dp))
    AnimatedContent(
        targetState = state.proxyMode,
        transitionSpec = {
            val forward = targetState == ProxyMode.MULTI_HOP
            (fadeIn(Motion.standard()) + slideInHorizontally(Motion.standard()) { if (forward) it / 4 else -it / 4 }) togetherWith
                (fadeOut(Motion.exit()) + slideOutHorizontally(Motion.exit()) { if (forward) -it / 8 else it / 8 })
        },
        label = "node_section",
    ) { mode ->
        when (mode) {
            ProxyMode.NORMAL -> NormalNodeSection(
                nodes = state.nodes,
                selectedNodeId = state.selectedNodeId,
                onNodeSelect = onNodeSelect,
            )
            // Multi-hop gets the same node list plus the saved routes and the entry and exit ids,
            // each with its own selection callback.
            ProxyMode.MULTI_HOP -> RouteSection(
                nodes = state.nodes,
                entryNodeId = state.multiHopEntryNodeId,
                exitNodeId = state.multiHopExitNodeId,
                existingRoutes = state.routes,
                selectedRouteId = state.selectedRouteId,
                onRouteSelect = onRouteSelect,
                onEntryNodeSelect = onEntryNodeSelect,
                onExitNodeSelect = onExitNodeSelect,
            )
        }
    }
}
