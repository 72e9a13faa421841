package com.pelrolio.anticensor.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelrolio.anticensor.ui.theme.white
import com.pelrolio.anticensor.ui.theme.white60

// Large page title with a one-line subtitle under it.
@Composable
internal fun PageHeader(title: String, subtitle: String) {
    Column(
        Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(title, color = white, style = MaterialTheme.typography.headlineLarge)
        Text(subtitle, color = white60, style = MaterialTheme.typography.bodyMedium)
    }
}
