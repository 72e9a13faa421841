/*
 * Shows the inviter's name in white60 body text; as a RowScope extension, it must be placed inside
 * the caller's Row.
 */
package com.pelrolio.anticensor.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.pelrolio.anticensor.ui.theme.white60

/** 邀请人一行中的名称文字。 */
class InviterText(private val inviter: String) {
    @Composable
    fun RowScope.Content() {
        Text(
            inviter,
            color = white60,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
