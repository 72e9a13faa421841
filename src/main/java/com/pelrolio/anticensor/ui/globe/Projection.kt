/*
 * Maps unit-sphere points to screen pixels for one camera. setup must run first to fix the radius,
 * centre and rotation terms. Each project call then overwrites sx, sy, depth and visible, so read
 * them before projecting the next point.
 */
package com.pelrolio.anticensor.ui.globe

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * 正交投影：先绕极轴按摄像机经度旋转，再按纬度倾斜。
 */
internal class Projection {
    var r: Float = 1f
    var cx: Float = 0f
    var cy: Float = 0f
    private var cosLon0: Float = 1f
    private var sinLon0: Float = 0f
    private var cosLat: Float = 1f
    private var sinLat: Float = 0f
    var sx: Float = 0f
    var sy: Float = 0f
    var depth: Float = 0f  // 越高表示越靠近摄像机
    var visible: Boolean = false

    /** 由当前 [Camera]、容器尺寸及纵向偏移量重新计算投影常量。 */
    fun setup(cam: Camera, w: Float, h: Float, offsetY: Float) {
        // Radius is 40% of the shorter side times zoom, so a 1000 by 2000 view at zoom 1 gives
        // 400.
        r = min(w, h) * 0.4f * cam.zoom
        cx = w / 2f
        cy = h / 2f + offsetY
        val lon0 = (cam.lon + cam.swayLon) * PI.toFloat() / 180f
        val lat = cam.lat * PI.toFloat() / 180f
        cosLon0 = cos(lon0)
        sinLon0 = sin(lon0)
        cosLat = cos(lat)
        sinLat = sin(lat)
    }

    /** 将单位球上的 (x,y,z) 投射至 [sx] / [sy] / [depth]。 */
    fun project(x: Float, y: Float, z: Float) {
        val x1 = x * cosLon0 + y * sinLon0
        val y1 = -x * sinLon0 + y * cosLon0
        val z2 = x1 * cosLat + z * sinLat
        val y2 = -x1 * sinLat + z * cosLat
        depth = z2
        sx = cx + y1 * r
        sy = cy - r * y2
        // With both camera angles at zero, (1,0,0) lands at the centre with depth 1, while (0,1,0)
        // lands on the right rim with depth 0 and is not visible.
        visible = z2 > 0f || y1 * y1 + y2 * y2 > 1f
    }

    fun project(lat: Double, lon: Double) {
        val (x, y, z) = toVec(lat, lon)
        project(x, y, z)
    }
}
