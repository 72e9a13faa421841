/*
 * Draws an animated tutorial diagram through a Compose DrawScope, using scene coordinates that pt
 * turns into pixels with the unit scale u and the horizontal offset ox. box and text are the basic
 * helpers: tag and meter are built from them, and icon draws its labels with text. link strokes
 * paths, such as those from hline, and can add a moving dash pattern. Draw-progress and alpha
 * arguments let the caller animate each element, and most helpers return early when there would be
 * nothing to see. gy is the shared vertical position where every node icon sits.
 */
package com.pelrolio.anticensor.ui.tutorial

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.pelrolio.anticensor.ui.theme.black
import com.pelrolio.anticensor.ui.theme.white
import kotlin.math.sign

// ─── 舞台：朝内容原点（场景坐标）的绘制助手 ──────────────────────────────
internal class Stage(
    val scope: DrawScope,
    val measurer: TextMeasurer,
    val u: Float,
    val ox: Float,
    val gy: Float
) {
    /**
     * ox shifts only x, and y is only scaled. For example, with ox=5 and u=2, the point (10, 3)
     * becomes (30, 6).
     */
    fun pt(x: Float, y: Float) = Offset((x + ox) * u, y * u)

    /**
     * anchor sets the horizontal alignment: 0 puts the left edge at x, 0.5 centres the text and 1
     * puts the right edge at x. Vertically, the text is always centred on y.
     */
    fun text(value: String, x: Float, y: Float, px: Float, color: Color,
             weight: FontWeight = FontWeight.Medium, anchor: Float = 0.5f, mono: Boolean = false) {
        if (color.alpha <= 0.01f) return
        // px is given in scene units, so the font size grows with u like every other shape.
        val style = TextStyle(
            fontSize = with(scope) { (u * px).toSp() }, fontWeight = weight,
            fontFamily = if (mono) FontFamily.Monospace else FontFamily.Default
        )
        val layout = measurer.measure(value, style, maxLines = 1)
        val p = pt(x, y)
        scope.drawText(layout, color, Offset(p.x - layout.size.width * anchor, p.y - layout.size.height / 2f))
    }

    fun box(x: Float, y: Float, w: Float, h: Float, r: Float,
            stroke: Color? = null, fill: Color? = null, width: Float = 1.2f) {
        // The fill is drawn before the stroke, so the outline stays on top.
        if (fill != null) {
            scope.drawRoundRect(fill, pt(x, y), Size(w * u, h * u), CornerRadius(r * u))
        }
        if (stroke != null) {
            scope.drawRoundRect(stroke, pt(x, y), Size(w * u, h * u), CornerRadius(r * u),
                Stroke(width = width * u))
        }
    }

    // 一条水平路径（场景坐标）
    fun hline(x1: Float, x2: Float, y: Float): Path = Path().apply {
        val a = pt(x1, y); val b = pt(x2, y); moveTo(a.x, a.y); lineTo(b.x, b.y)
    }

    // 一条链路：底线（可为虚线）+ 流动光点
    fun link(path: Path, draw: Float, color: Color, alpha: Float = 1f, dashed: Boolean = false,
             phase: Float? = null, flowAlpha: Float = 1f) {
        // draw is the reveal progress. Below 1 the eased partial path is shown, and the dash and
        // flow effects appear only once draw reaches 1.
        if (draw <= 0f || alpha <= 0f) return
        val complete = draw >= 1f
        val toDraw = if (complete) path else partial(path, easeInOut(draw))
        scope.drawPath(
            toDraw, fade(color, 0.5f * alpha),
            style = Stroke(
                width = 1.3f * u, cap = StrokeCap.Round,
                pathEffect = if (dashed && complete) PathEffect.dashPathEffect(
                    floatArrayOf(1.5f * u, 5f * u)) else null
            )
        )
        if (complete && phase != null) {
            val period = 39f * u
            val fx = phase * u
            val dashIntervals = floatArrayOf(9f * u, 30f * u)
            // This is a floor-mod of the phase into the range [0, 39u), subtracted from the
            // period. With u=1, a phase of 50 gives 11 and a dashPhase of 28. A phase of -10 is
            // wrapped to 29, which gives a dashPhase of 10.
            val dashPhase = period - ((fx % period).let { if (it != 0f && sign(it) != sign(period)) it + period else it })
            // Two passes share the same dashes: first a wide, faint glow, then a thin, bright
            // core.
            scope.drawPath(path, fade(color, 0.16f * alpha * flowAlpha),
                style = Stroke(width = 5f * u, cap = StrokeCap.Round, pathEffect = PathEffect.dashPathEffect(dashIntervals, dashPhase)))
            scope.drawPath(path, fade(color, alpha * flowAlpha),
                style = Stroke(width = 1.9f * u, cap = StrokeCap.Round, pathEffect = PathEffect.dashPathEffect(dashIntervals, dashPhase)))
        }
    }

    // 节点图标 + 标签
    fun icon(kind: IconKind, x: Float, draw: Float, alpha: Float,
             color: Color, led: Color, name: String, sub: String) {
        if (draw <= 0f) return
        val glyph = when (kind) {
            IconKind.LAPTOP -> laptopPath
            IconKind.SERVER -> serverPath
            IconKind.GLOBE -> globePath
        }
        // Labels and LEDs use this alpha, so they fade in only during the last part of draw, from
        // 0.6 to 1.
        val ga = easeOut(seg(draw, 0.6f, 1f)) * alpha
        val gp = pt(x, gy)
        val drawContext = scope.drawContext
        val size = drawContext.size
        drawContext.canvas.save()
        try {
            // After the translate and scale, the glyph is drawn in its own units around (x, gy),
            // so the stroke width of 1.35 scales with u.
            drawContext.transform.translate(gp.x, gp.y)
            drawContext.transform.scale(u, u, Offset.Zero)
            // A solid black fill goes down first and hides whatever lies under the icon outline.
            scope.drawPath(glyph, black)
            val partialPath = if (draw >= 1f) glyph else partial(glyph, easeInOut(draw))
            scope.drawPath(partialPath, fade(color, alpha),
                style = Stroke(width = 1.35f, cap = StrokeCap.Round, join = StrokeJoin.Round))
            if (kind == IconKind.SERVER) {
                for (cy in floatArrayOf(-17f, -5f, 7f)) {
                    // The three LEDs sit at local y -12, 0 and 12, all at x -11.5.
                    scope.drawCircle(fade(led, ga), 1.5f, Offset(-11.5f, cy + 5f))
                }
            }
        } finally {
            drawContext.canvas.restore()
            // The saved size is assigned back after the canvas is restored.
            drawContext.size = size
        }
        text(name, x, gy + 33f, 12f, fade(white, ga), FontWeight.Bold)
        text(sub, x, gy + 48f, 9.5f, fade(Soft, ga))
    }

    // 徽章胶囊（场景坐标）
    fun tag(x: Float, y: Float, value: String, color: Color, alpha: Float, width: Float, scale: Float = 1f) {
        if (alpha <= 0.01f || scale <= 0.01f) return
        val ww = width * scale; val hh = 17f * scale
        // The corner radius is half the height, which gives fully round pill ends.
        box(x - ww / 2, y - hh / 2, ww, hh, hh / 2,
            stroke = fade(color, alpha), fill = fade(black, alpha), width = 1f)
        text(value, x, y, 9.5f * scale, fade(color, alpha), FontWeight.SemiBold)
    }

    // 扩散脉冲环
    fun ring(t: Float, at: Float, x: Float, y: Float, color: Color) {
        val rt = seg(t, at, at + 1.3f)
        // The ring is drawn only while rt is strictly between 0 and 1. Its radius starts at 10
        // units and grows by up to 26, while its alpha fades from 0.7 as rt rises.
        if (rt <= 0f || rt >= 1f) return
        val r = (10f + 26f * easeOut(rt)) * u
        scope.drawCircle(fade(color, 0.7f * (1f - rt)), r, pt(x, y),
            style = Stroke(width = 1f * u))
    }

    // 度量读数：标签、数值与进度条
    fun meter(y: Float, label: String, value: String, fraction: Float, color: Color, alpha: Float) {
        if (alpha <= 0.01f) return
        // As alpha falls, the whole meter slides down by up to 5 units.
        val drop = (1f - alpha) * 5f
        text(label, 24f, y + drop, 10f, fade(Soft, alpha), anchor = 0f)
        // With anchor 1, the value is right-aligned at 336, the end of the 312-unit track that
        // starts at 24.
        text(value, 336f, y + drop - 2f, 18f, fade(color, alpha), FontWeight.Bold, 1f, mono = true)
        scope.drawRect(fade(Faint, alpha), pt(24f, y + drop + 13f), Size(312f * u, 1f * u))
        val f = fraction.coerceIn(0f, 1f)
        // The 2.5-unit bar and the 1-unit track share the centre line y+13.5. A fraction of 0.5
        // fills 156 units, and values outside 0..1 are clamped.
        scope.drawRect(fade(color, alpha), pt(24f, y + drop + 12.25f), Size(312f * f * u, 2.5f * u))
    }
}
