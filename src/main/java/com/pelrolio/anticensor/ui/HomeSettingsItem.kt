/*
 * Shows two labelled segmented toggles in a padded column, one for proxy mode and one for traffic
 * scope. Each option pairs a Chinese label with an enum value. The toggle highlights the value
 * currently held in state and reports taps through its callback without changing state itself.
 */
package com.pelrolio.anticensor.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelrolio.anticensor.model.AntiCensorUiState
import com.pelrolio.anticensor.model.ProxyMode
import com.pelrolio.anticensor.model.TrafficMode

@Composable
internal fun HomeSettingsItem(
    state: AntiCensorUiState,
    onProxyModeChange: (ProxyMode) -> Unit,
    onTrafficModeChange: (TrafficMode) -> Unit,
) {
    Column(
        modifier = Modifier.padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SegmentedToggle(
            title = "代理模式",
            options = listOf(
                "普通" to ProxyMode.NORMAL,
                "多跳" to ProxyMode.MULTI_HOP,
            ),
            selected = state.proxyMode,
            onSelected = onProxyModeChange,
        )
        // Both toggles read the same state object, so a proxy-mode change only takes effect once
        // the caller feeds the new mode back in. HomeSectionItem's animation is keyed on that
        // mode.
        SegmentedToggle(
            title = "流量范围",
            options = listOf(
                "仅海外" to TrafficMode.OVERSEAS_ONLY,
                "全局" to TrafficMode.GLOBAL,
            ),
            selected = state.trafficMode,
            onSelected = onTrafficModeChange,
        )
    }
}
