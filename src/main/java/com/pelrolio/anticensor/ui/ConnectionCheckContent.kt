/*
 * Renders a connection-check summary from a ConnectionCheckSnapshot, plus a button row whose
 * clicks go back to the caller through two callbacks. Every label and enabled flag is derived from
 * the snapshot on each recomposition, so the caller must pass a new snapshot for them to change.
 */
package com.pelrolio.anticensor.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.NetworkCheck
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelrolio.anticensor.model.ConnectionCheckSnapshot
import com.pelrolio.anticensor.ui.components.InfoRow
import com.pelrolio.anticensor.ui.components.PrimaryButton
import com.pelrolio.anticensor.ui.components.TextAction

@Composable
internal fun ConnectionCheckContent(
    check: ConnectionCheckSnapshot,
    onRunConnectionCheck: () -> Unit,
    onCopyConnectionCheck: () -> Unit,
) {
    // success is a nullable Boolean, so null gets its own third text for a check that has produced
    // no result yet.
    val resultText = when (check.success) {
        true -> "正常"
        false -> "异常"
        null -> "未检查"
    }
    InfoRow("检查结果", resultText)
    InfoRow("摘要", check.summary)
    InfoRow("检查时间", check.lastRunAt ?: "暂无")

    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Disabled while isRunning is true, so a second check cannot start until the snapshot
        // marks the first as done.
        PrimaryButton(
            text = if (check.isRunning) "正在检查…" else "开始检查",
            onClick = onRunConnectionCheck,
            modifier = Modifier.weight(1f),
            enabled = !check.isRunning,
            icon = Icons.Outlined.NetworkCheck,
        )
        // Enabled only when report has non-whitespace text.
        TextAction(
            text = "复制报告",
            onClick = onCopyConnectionCheck,
            icon = Icons.Outlined.ContentCopy,
            enabled = check.report.isNotBlank(),
        )
    }
}
