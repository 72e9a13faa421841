package com.pelrolio.anticensor.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.pelrolio.anticensor.ui.components.ChoiceBar
import com.pelrolio.anticensor.ui.theme.white60

// A titled setting with its choices on the right; the selection comes from the caller.
@Composable
internal fun <T> SegmentedToggle(
    title: String,
    options: List<Pair<String, T>>,
    selected: T,
    onSelected: (T) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = white60, style = MaterialTheme.typography.bodyMedium)
        ChoiceBar(options = options, selected = selected, onSelected = onSelected)
    }
}
