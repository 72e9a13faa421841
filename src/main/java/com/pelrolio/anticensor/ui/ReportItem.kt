/*
 * Wraps ReportContent in a titled InfoCard as one lazy-list item, followed by SectionGap to space
 * it from the next item.
 */
package com.pelrolio.anticensor.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.pelrolio.anticensor.model.ConnectionCheckSnapshot
import com.pelrolio.anticensor.ui.components.InfoCard

@Composable
internal fun LazyItemScope.ReportItem(check: ConnectionCheckSnapshot) {
    InfoCard(title = "报告") {
        ReportContent(check)
    }
    SectionGap()
}
