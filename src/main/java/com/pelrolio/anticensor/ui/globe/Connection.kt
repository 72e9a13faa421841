/*
 * Animates one drawn path through phases: DRAWING grows progress, FAILING fades it out, RETRACTING
 * shrinks progress, and DONE stops. step runs each frame and acts only on the current phase. fail
 * acts only while drawing, while retract ends a failing path at once.
 */
package com.pelrolio.anticensor.ui.globe

internal class Connection(
    val segments: List<FloatArray>,
    val endPoint: Pair<Double, Double>,
    var startAt: Long,
    var connected: Boolean,
    private val reduceMotion: Boolean,
) {
    var progress = 0f
    var phase = Phase.DRAWING
    var arrivedAt = -1L
    var failAt = -1L
    var fade = 1f

    fun fail(now: Long) { if (phase == Phase.DRAWING) { phase = Phase.FAILING; failAt = now } }
    fun retract() { if (phase == Phase.DRAWING) phase = Phase.RETRACTING else if (phase == Phase.FAILING) phase = Phase.DONE }

    fun step(now: Long, dt: Long) {
        val segCount = segments.size.coerceAtLeast(1)
        when (phase) {
            Phase.DRAWING -> {
                // An unset start time is replaced with a 600 ms delay from the first step.
                if (startAt <= 0L) startAt = now + 600
                if (now < startAt) return
                if (reduceMotion) {
                    progress = if (connected) 1f else 0.9f
                } else {
                    // With 2 segments base is 1/3200 per ms, so a full draw takes about 3.2 s.
                    val base = 1f / (segCount * 1600f)            // 1.6s per segment at base rate
                    val rate = when {
                        // The rate shrinks as progress nears 0.95, so an unconnected path creeps
                        // toward it without reaching it.
                        !connected && progress >= 0.85f -> (0.95f - progress) / 4000f // stall near end
                        connected && progress >= 0.85f -> base * 2.0f // speed up once connected
                        else -> base
                    }
                    progress = minOf(1f, progress + dt * rate)
                }
                if (connected && progress >= 1f && arrivedAt < 0L) arrivedAt = now
            }
            Phase.FAILING -> {
                // Fade reaches zero 900 ms after failAt.
                fade = 1f - (now - failAt) / 900f
                if (fade <= 0f) phase = Phase.DONE
            }
            Phase.RETRACTING -> {
                progress -= if (reduceMotion) 1f else (dt / 700f)
                if (progress <= 0f) phase = Phase.DONE
            }
            Phase.DONE -> {}
        }
    }
}
