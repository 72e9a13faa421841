package com.pelrolio.anticensor.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.pelrolio.anticensor.model.ConnectionCheckSnapshot
import com.pelrolio.anticensor.ui.components.InfoCard

/**
 * Wraps the check content in a titled card, then adds a SectionGap to space it from the next list
 * item.
 */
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
    SectionGap()
}
