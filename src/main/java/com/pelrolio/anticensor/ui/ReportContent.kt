/*
 * Displays the snapshot's report text unchanged in small monospace type with the White60 colour;
 * an empty report renders an empty Text.
 */
package com.pelrolio.anticensor.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily

import com.pelrolio.anticensor.model.ConnectionCheckSnapshot
import com.pelrolio.anticensor.ui.theme.White60

@Composable
internal fun ReportContent(check: ConnectionCheckSnapshot) {
    Text(
        check.report,
        style = MaterialTheme.typography.bodySmall,
        fontFamily = FontFamily.Monospace,
        color = White60,
    )
}
