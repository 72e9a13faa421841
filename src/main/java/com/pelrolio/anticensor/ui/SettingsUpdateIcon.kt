/*
 * Draws the trailing content of the update row: the caller's status text in small type, then a
 * right arrow, both tinted white30.
 */
package com.pelrolio.anticensor.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelrolio.anticensor.ui.theme.white30

/**
 * As a RowScope extension, both elements are laid out side by side in the calling row.
 */
@Composable
internal fun RowScope.SettingsUpdateIcon(
    updateStateText: String
) {
    Text(text = updateStateText, color = white30, style = MaterialTheme.typography.labelSmall)
    // The null contentDescription marks the arrow as decorative.
    Icon(
        imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = white30
    )
}
