/*
 * Shows a column of read-only label and value rows, then a divider. The protocol and version rows
 * are fixed strings, and the subscription rows come from state.status.
 */
package com.pelrolio.anticensor.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelrolio.anticensor.model.AntiCensorUiState
import com.pelrolio.anticensor.ui.components.FadeDivider
import com.pelrolio.anticensor.ui.components.InfoRow

@Composable
internal fun LazyItemScope.SettingsInfoRows(
    state: AntiCensorUiState
) {
    Column(modifier = Modifier.padding(vertical = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        InfoRow("协议", "VLESS + REALITY")
        InfoRow("当前版本", "1.1.4+14")
        val status = state.status
        // A null status shows as inactive, because only isActive == true yields 已激活.
        InfoRow("订阅状态", if (status?.isActive == true) "已激活" else "未激活")
        val expiresAt = status?.expiresAt
        // The expiry row is left out when either status or expiresAt is null, so formatIsoTime
        // always receives a non-null value.
        if (expiresAt != null) {
            InfoRow("到期时间", formatIsoTime(expiresAt))
        }
    }
    FadeDivider()
}
