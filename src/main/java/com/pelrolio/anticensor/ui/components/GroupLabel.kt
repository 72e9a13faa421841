package com.pelrolio.anticensor.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelrolio.anticensor.ui.theme.white30

/** Small dim label above a group of rows. */
@Composable
fun GroupLabel(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier = modifier, color = white30, style = MaterialTheme.typography.labelSmall)
}
