package com.pelrolio.anticensor.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Vertical space between two sections of a page.
@Composable
internal fun SectionGap() {
    Spacer(Modifier.height(20.dp))
}
