/*
 * Decodes the land point asset into x, y, z float triples once, then returns that cached array on
 * every later call.
 */
package com.pelrolio.anticensor.ui.globe

import android.content.Context
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 从 `assets/land_dots.bin` 加载陆地点云：每个点为两个小端 short（纬度、经度，单位 0.1°），
 * 展开为单位球上的坐标后缓存，在每帧之间复用。
 */
internal object LandDots {
    @Volatile var cached: FloatArray? = null
        private set

    fun load(context: Context): FloatArray {
        cached?.let { return it }
        val bytes = context.assets.open("land_dots.bin").use { it.readBytes() }
        val shorts = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        // Each point uses two shorts, so an odd trailing short is dropped: 7 shorts give 3 points
        // and 9 floats.
        val n = shorts.remaining() / 2
        val out = FloatArray(n * 3)
        for (i in 0 until n) {
            val lat = shorts.get(i * 2) / 10.0
            val lon = shorts.get(i * 2 + 1) / 10.0
            val (x, y, z) = toVec(lat, lon)
            out[i * 3] = x; out[i * 3 + 1] = y; out[i * 3 + 2] = z
        }
        cached = out
        return out
    }
}
