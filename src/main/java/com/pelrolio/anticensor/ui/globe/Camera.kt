/*
 * Moves a globe camera's longitude, latitude and zoom toward a target with eased interpolation,
 * and keeps a slow sinusoidal longitude sway apart in swayLon. flyTo records the start values and
 * deltas; step must then run each frame with the current time and elapsed dt. Reduce motion
 * shrinks flights to 1 ms and turns the sway off.
 */
package com.pelrolio.anticensor.ui.globe

import com.pelrolio.anticensor.ui.tutorial.easeInOut
import kotlin.math.sin

// Eased flyTo + a slow idle longitude drift.
internal class Camera(private val reduceMotion: Boolean) {
    var lon = 100f; var lat = 15f; var zoom = 0.9f
    var swayLon = 0f
        private set

    private var fromLon = 0f; private var fromLat = 0f; private var fromZoom = 0f
    private var dLon = 0f; private var dLat = 0f; private var dZoom = 0f
    private var t0 = 0L; private var duration = 1L
    private var active = false

    fun flyTo(targetLon: Float, targetLat: Float, targetZoom: Float, durationMs: Long, now: Long) {
        fromLon = lon; fromLat = lat; fromZoom = zoom
        // Wraps the difference into -180..180 for the shorter way round: from 170 to -170 gives
        // -340, then 200, then 20, so it moves 20 degrees east.
        dLon = (((targetLon - fromLon) % 360f) + 540f) % 360f - 180f
        dLat = targetLat - fromLat
        dZoom = targetZoom - fromZoom
        t0 = now
        duration = if (reduceMotion) 1L else durationMs
        active = true
    }

    fun cancel() { active = false }

    fun step(now: Long, dt: Long, drift: Boolean) {
        if (active) {
            // A start time of 0 or below is replaced by the first step's time.
            if (t0 <= 0L) t0 = now
            val k = ((now - t0).toFloat() / duration.toFloat()).coerceIn(0f, 1f)
            val e = easeInOut(k)
            lon = fromLon + dLon * e
            lat = fromLat + dLat * e
            zoom = fromZoom + dZoom * e
            if (k >= 1f) active = false
        }
        val sway = if (drift && !reduceMotion) (sin(now / 3800.0) * 5.0).toFloat() else 0f
        // Eases toward the target sway; a dt of 600 ms or more jumps straight to it.
        swayLon += (sway - swayLon) * minOf(1f, dt / 600f)
    }
}
