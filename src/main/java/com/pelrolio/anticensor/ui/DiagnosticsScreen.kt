/*
 * Shows the diagnostics screen as one lazy list built from state.connectionCheck and state.nodes.
 * The run and copy callbacks go only to the check card. The node rows take no tap handler, so they
 * cannot be tapped.
 */
package com.pelrolio.anticensor.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelrolio.anticensor.model.AntiCensorUiState

/**
 * Diagnostics: the last check's headline and card, its report when there is one, the current
 * connection, the latest diagnosis and the node list.
 */
@Composable
internal fun DiagnosticsScreen(
    state: AntiCensorUiState,
    onRunConnectionCheck: () -> Unit,
    onCopyConnectionCheck: () -> Unit,
) {
    val check = state.connectionCheck
    val nodes = state.nodes
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 48.dp),
    ) {
        // The header item returns a lambda on the item scope, which is invoked here with this
        // item's scope.
        item { ConnectionCheckHeaderItem(check).invoke(this) }
        item { ConnectionCheckItem(check, onRunConnectionCheck, onCopyConnectionCheck) }
        // A report of only whitespace counts as none, so the report item is skipped.
        if (check.report.isNotBlank()) {
            item { ReportItem(check) }
        }
        item { CurrentConnectionItem(state) }
        item { DiagnosticsDiagnosisItem(state) }
        item { DiagnosticsNodeHeaderItem(state) }
        // Keys are built from each node's id, and lazy list keys must be unique within the list.
        // Keyed rows keep their identity when the node list changes order.
        items(
            nodes.size,
            key = NodeItemsKeyLambda({ _, node -> node.id }, nodes),
            contentType = NodeItemsTypeLambda(nodes),
        ) { index -> NodeRow(nodes[index]) }
    }
}
