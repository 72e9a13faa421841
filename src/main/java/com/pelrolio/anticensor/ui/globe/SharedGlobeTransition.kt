/*
 * Lets screens mark a globe as a shared element without passing scopes through parameters. A host
 * provides both scopes through the composition locals, and sharedGlobe ties every globe to one
 * fixed key so the globes on two destinations match. aboveSharedGlobe lifts other content over the
 * globe during the transition. Missing scopes turn both modifiers into no-ops.
 */
@file:OptIn(ExperimentalSharedTransitionApi::class)

package com.pelrolio.anticensor.ui.globe

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.BoundsTransform
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import com.pelrolio.anticensor.ui.components.Motion

// ════════════════════════════════════════════════════════════════
//  共享地球过渡——复用的 key + composition locals。
//
//  调用处无需围绕共享元素传递 [SharedTransitionScope]；改为通过此处的
//  composition locals 提供，随后对共享地球调用 [sharedGlobe]。
//  当 locals 为 null 时，[sharedGlobe] 原样返回传入的 [Modifier]——
//  界面保持正常渲染，只是不做动画。
// ════════════════════════════════════════════════════════════════

private const val SHARED_GLOBE_KEY = "connection_globe"

/** 当前的 SharedTransitionScope；为 null 时不做共享过渡。 */
val LocalSharedTransitionScope =
    staticCompositionLocalOf<SharedTransitionScope?> {
        // This is a static local, so changing the provided value recomposes the whole subtree
        // instead of tracking individual readers.
        null
    }

/** 当前导航目的地的 AnimatedVisibilityScope；为 null 时不做共享过渡。 */
val LocalRootVisibilityScope =
    staticCompositionLocalOf<AnimatedVisibilityScope?> {
        null
    }

/**
 * 以固定的共享 key 把地球联结到过渡的两端。
 * 两个 locals 均可用时应用 `sharedElement`，否则原样返回。
 */
@Composable
fun Modifier.sharedGlobe(): Modifier {
    val sharedScope = LocalSharedTransitionScope.current ?: return this
    val visibilityScope = LocalRootVisibilityScope.current ?: return this
    // The key is a constant, so any two destinations that apply sharedGlobe are matched to each
    // other.
    val sharedContentState = sharedScope.rememberSharedContentState(key = SHARED_GLOBE_KEY)
    // Remembered so that recompositions pass the same transform; it ignores the start and end
    // bounds and always uses Motion.gentle().
    val boundsTransform = remember { BoundsTransform { _, _ -> Motion.gentle() } }
    return with(sharedScope) {
        this@sharedGlobe.sharedElement(
            state = sharedContentState,
            animatedVisibilityScope = visibilityScope,
            boundsTransform = boundsTransform,
        )
    }
}

/**
 * 在过渡期间把此元素渲染到共享过渡覆盖层中（zIndex 为 1），使其位于共享地球之上。
 * SharedTransitionScope 不可用时原样返回。
 */
@Composable
fun Modifier.aboveSharedGlobe(): Modifier {
    // Needs only the shared scope, unlike sharedGlobe, which also requires a visibility scope.
    val sharedScope = LocalSharedTransitionScope.current ?: return this
    return with(sharedScope) { this@aboveSharedGlobe.renderInSharedTransitionScopeOverlay(zIndexInOverlay = 1f) }
}
