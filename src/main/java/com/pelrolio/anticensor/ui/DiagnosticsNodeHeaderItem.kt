/*
 * Emits a node-list header: a SectionGap spacer, then a label carrying the node count, so three
 * nodes show 节点列表（3）.
 */
package com.pelrolio.anticensor.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.pelrolio.anticensor.model.AntiCensorUiState
import com.pelrolio.anticensor.ui.components.GroupLabel

@Composable
internal fun LazyItemScope.DiagnosticsNodeHeaderItem(
    state: AntiCensorUiState
) {
    SectionGap()
    GroupLabel("节点列表（${state.nodes.size}）")
}
