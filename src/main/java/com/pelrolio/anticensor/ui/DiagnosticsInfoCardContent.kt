/*
 * Fills the diagnostics card with label and value rows read from state.diagnostics, showing the 暂无
 * placeholder whenever an optional value is null.
 */
package com.pelrolio.anticensor.ui

import androidx.compose.runtime.Composable
import com.pelrolio.anticensor.model.AntiCensorUiState
import com.pelrolio.anticensor.ui.components.InfoRow

@Composable
internal fun DiagnosticsInfoCardContent(
    state: AntiCensorUiState
) {
    InfoRow("最近动作", state.diagnostics.lastAction)
    InfoRow("最近错误", state.diagnostics.lastError ?: "暂无")
    InfoRow("配置缓存时间", state.diagnostics.lastConfigCacheAt?.let(::formatIsoTime) ?: "暂无")
    InfoRow("登录路径", if (state.diagnostics.usedQuickLogin) "快捷登录" else "账号密码")
    InfoRow("最近回调", state.diagnostics.lastCallbackUri ?: "暂无")
    // The preparation-time row is added only when state.runtimeProfile is non-null.
    state.runtimeProfile?.let { profile ->
        InfoRow("运行配置准备时间", formatIsoTime(profile.preparedAt))
    }
}
