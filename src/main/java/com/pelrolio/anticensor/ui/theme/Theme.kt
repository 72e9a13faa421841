/*
 * Builds one fixed dark Material 3 colour scheme from the palette and applies it, together with
 * the shared Typography, to the composed content. Every surface and container role maps to Black,
 * so Material components that pick a tonal container still draw on pure black.
 */
package com.pelrolio.anticensor.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme

/**
 * surfaceTint is Black too, so tonal elevation adds no visible tint over the black surfaces.
 */
private val Scheme = darkColorScheme(
    primary = White,
    onPrimary = Black,
    secondary = White60,
    onSecondary = Black,
    tertiary = StatusWarning,
    onTertiary = Black,
    background = Black,
    onBackground = White,
    surface = Black,
    onSurface = White,
    surfaceVariant = Black,
    onSurfaceVariant = White60,
    surfaceTint = Black,
    error = StatusError,
    onError = White,
    outline = White10,
    outlineVariant = White08,
    // 收敛所有 M3 容器层级到纯黑
    surfaceBright = Black,
    surfaceDim = Black,
    surfaceContainer = Black,
    surfaceContainerHigh = Black,
    surfaceContainerHighest = Black,
    surfaceContainerLow = Black,
    surfaceContainerLowest = Black
)

@Composable
fun NinanAntiCensorTheme(
    darkTheme: Boolean = true,
    content: @Composable () -> Unit
) {
    // 单一深色主题，不跟随系统
    MaterialTheme(
        colorScheme = Scheme,
        typography = Typography,
        content = content
    )
}
