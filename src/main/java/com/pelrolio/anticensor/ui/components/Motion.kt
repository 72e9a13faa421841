package com.pelrolio.anticensor.ui.components

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.spring

// Centralized motion design system.
object Motion {
    // Non-bouncy, medium stiffness.
    fun <T> standard(): FiniteAnimationSpec<T> =
        spring(dampingRatio = 1f, stiffness = 320f)

    // Slightly bouncy, stiff.
    fun <T> snappy(): FiniteAnimationSpec<T> =
        spring(dampingRatio = 0.82f, stiffness = 500f)

    // Non-bouncy, soft.
    fun <T> gentle(): FiniteAnimationSpec<T> =
        spring(dampingRatio = 1f, stiffness = 160f)

    // Default exit animation: a quick, non-bouncy spring.
    fun <T> exit(): FiniteAnimationSpec<T> =
        spring(dampingRatio = 1f, stiffness = 700f)
}
