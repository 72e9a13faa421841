/*
 * Maps a press or drag on the seek bar to the tutorial clock, in proportion to the horizontal
 * position.
 */
package com.pelrolio.anticensor.ui.tutorial

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

// 按下或拖动时，按横向位置把播放时钟定位到 0..46 秒
internal suspend fun PointerInputScope.tutorialPlayerGestures(
    clock: MutableFloatState
) {
    awaitEachGesture {
        val down = awaitFirstDown()
        down.consume()
        // Consuming the down event stops other handlers from reacting to it. The middle of the bar
        // gives 23 s.
        clock.floatValue = (down.position.x / size.width).coerceIn(0f, 1f) * TOTAL

        drag(down.id) { change ->
            change.consume()
            // Positions outside the bar clamp to 0 or TOTAL.
            clock.floatValue = (change.position.x / size.width).coerceIn(0f, 1f) * TOTAL
        }
    }
}
