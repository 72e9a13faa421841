/*
 * Wraps CurrentConnectionContent in a titled InfoCard as one lazy-list item, followed by
 * SectionGap for spacing below it.
 */
package com.pelrolio.anticensor.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.pelrolio.anticensor.model.AntiCensorUiState
import com.pelrolio.anticensor.ui.components.InfoCard

@Composable
internal fun LazyItemScope.CurrentConnectionItem(state: AntiCensorUiState) {
    InfoCard(title = "当前连接") {
        CurrentConnectionContent(state)
    }
    SectionGap()
}
