/*
 * Renders the recent-diagnosis card as a lazy-list item by putting DiagnosticsInfoCardContent
 * inside a titled InfoCard.
 */
package com.pelrolio.anticensor.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.pelrolio.anticensor.model.AntiCensorUiState
import com.pelrolio.anticensor.ui.components.InfoCard

@Composable
internal fun LazyItemScope.DiagnosticsDiagnosisItem(
    state: AntiCensorUiState
) {
    InfoCard("最近诊断") {
        DiagnosticsInfoCardContent(state)
    }
}
