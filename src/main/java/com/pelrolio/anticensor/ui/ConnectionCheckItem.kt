/*
 * Renders the connection-check part of the diagnostics list: a page header whose subtitle reflects
 * the outcome of the last check, and a card holding the check details with run and copy actions,
 * followed by a section gap.
 */
package com.pelrolio.anticensor.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.pelrolio.anticensor.model.ConnectionCheckSnapshot
import com.pelrolio.anticensor.ui.components.InfoCard

// Header item of the diagnostics list, summarising the last connection check.
internal class ConnectionCheckHeaderItem(
    private val check: ConnectionCheckSnapshot,
) {
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        // success is nullable, so there are three headlines: true for a check that passed, false
        // for one that found problems, and null when no check has run yet.
        val headline =
            when (check.success) {
                true -> "上次检查正常"
                false -> "上次检查发现异常"
                null -> "还没有检查过"
            }
        PageHeader("连接诊断", headline)
    }
}

@Composable
internal fun LazyItemScope.ConnectionCheckItem(
    check: ConnectionCheckSnapshot,
    onRunConnectionCheck: () -> Unit,
    onCopyConnectionCheck: () -> Unit,
) {
    InfoCard(title = "连接检查") {
        ConnectionCheckContent(
            check = check,
            onRunConnectionCheck = onRunConnectionCheck,
            onCopyConnectionCheck = onCopyConnectionCheck,
        )
    }
    // The gap is emitted after the card within the same item, so the spacing moves with the card.
    SectionGap()
}
