/*
 * Runs a one-time multi-hop tutorial: a first-run prompt dialog, then a full-screen animated
 * player. A shared stage value in MultiHopTutorial decides whether MultiHopTutorialHost shows the
 * prompt, the player or nothing. The player owns one float clock in seconds, from 0 to TOTAL,
 * which moves forward each frame or jumps when the seek bar sets it. Every painter and caption is
 * a pure function of that clock. drawFilm scales a 360×330 design canvas into the window and calls
 * the intro, diagram, app-mock and meter painters, and each painter gates itself on its own time
 * windows. SCENES supplies captions keyed to the same clock.
 */
package com.pelrolio.anticensor.ui.tutorial

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import android.graphics.PathMeasure
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.FloatState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.asComposePath
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.pelrolio.anticensor.ui.theme.black
import com.pelrolio.anticensor.ui.theme.statusError
import com.pelrolio.anticensor.ui.theme.statusSuccess
import com.pelrolio.anticensor.ui.theme.statusWarning
import com.pelrolio.anticensor.ui.theme.white
import com.pelrolio.anticensor.ui.theme.white30
import com.pelrolio.anticensor.ui.theme.white60
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sign
import kotlin.math.sin

/**
 * Because stage is Compose snapshot state, any composition that reads it, such as
 * MultiHopTutorialHost, recomposes when it changes.
 */
object MultiHopTutorial {
    private const val PREFS = "ninan_anti_censor_ui"
    /**
     * Changing this key makes every install see the prompt again, because the old key is no longer
     * read and the new one defaults to false.
     */
    private const val KEY_SEEN = "multihop_tutorial_seen_v1"

    var stage by mutableStateOf(MultiHopTutorialStage.NONE)

    /**
     * The seen flag is written before the stage changes, so skipping the prompt or leaving
     * mid-tutorial still counts as seen. apply() updates the in-memory preferences at once, so a
     * second call in the same process returns early.
     */
    fun promptIfFirstRun(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getBoolean(KEY_SEEN, false)) return
        prefs.edit().putBoolean(KEY_SEEN, true).apply()
        stage = MultiHopTutorialStage.PROMPT
    }
}

/**
 * 根据 [MultiHopTutorial.stage] 显示引导弹窗或教程播放器。
 */
@Composable
fun MultiHopTutorialHost() {
    when (MultiHopTutorial.stage) {
        MultiHopTutorialStage.NONE -> Unit
        // Skipping goes to NONE and starting goes to PLAYER. Closing the player also returns to
        // NONE, so this flow never shows the prompt twice.
        MultiHopTutorialStage.PROMPT -> TutorialPrompt(
            onSkip = { MultiHopTutorial.stage = MultiHopTutorialStage.NONE },
            onStart = { MultiHopTutorial.stage = MultiHopTutorialStage.PLAYER },
        )
        MultiHopTutorialStage.PLAYER -> TutorialPlayer(
            onClose = { MultiHopTutorial.stage = MultiHopTutorialStage.NONE },
        )
    }
}

@Composable
private fun TutorialPrompt(onSkip: () -> Unit, onStart: () -> Unit) {
    // 低频光环：在主按钮外侧反复扩散消失
    val cta = rememberInfiniteTransition(label = "tutorial_cta")
    // ring runs linearly from 0 to 1 every 1800 ms and then restarts from 0.
    val ring by cta.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1800, easing = LinearEasing), RepeatMode.Restart),
        label = "tutorial_cta_ring",
    )

    AlertDialog(
        onDismissRequest = onSkip,
        confirmButton = {
            Button(
                onClick = onStart,
                // 光环沿按钮圆角边框向外扩散并淡出
                modifier = Modifier.drawBehind {
                    // The ring expands fast and then slows, while its alpha falls linearly. At
                    // ring = 0.5 it sits 7·0.875 ≈ 6.1 dp outside the button with alpha 0.35.
                    val pop = easeOut(ring)
                    val expand = 7.dp.toPx() * pop
                    // The negative topLeft lets the ring extend beyond the button bounds. The
                    // corner radius grows by the same amount, so the ring stays parallel to the 12
                    // dp button shape.
                    drawRoundRect(
                        color = white.copy(alpha = (1 - ring) * 0.7f),
                        topLeft = Offset(-expand, -expand),
                        size = Size(size.width + expand * 2, size.height + expand * 2),
                        cornerRadius = CornerRadius(12.dp.toPx() + expand),
                        style = Stroke(1.dp.toPx()),
                    )
                },
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = white,
                    contentColor = black,
                ),
            ) { Text(Strings.MULTI_HOP_WELCOME_CONFIRM) }
        },
        dismissButton = {
            TextButton(onClick = onSkip) { Text(Strings.MULTI_HOP_WELCOME_DISMISS) }
        },
        title = { Text(Strings.MULTI_HOP_WELCOME_TITLE) },
        text = { Text(Strings.MULTI_HOP_WELCOME_BODY) },
        containerColor = black,
        titleContentColor = white,
        textContentColor = white60,
        tonalElevation = 0.dp,
    )
}

// ── 动画工具 ──

/** 将 [t] 映射到给定阶段内的归一化进度（0→1，阶段外夹紧）。 */
internal fun seg(t: Float, a: Float, b: Float): Float = ((t - a) / (b - a)).coerceIn(0f, 1f)

/** 对称的三次缓入缓出。 */
internal fun easeInOut(x: Float): Float = if (x < 0.5f) 4 * x * x * x else 1 - (-2 * x + 2).pow(3) / 2

/** 三次缓出。 */
internal fun easeOut(x: Float): Float = 1 - (1 - x).pow(3)

/** 带轻微回弹（"弹入"）的缓出。 */
private fun easeOutBack(x: Float): Float {
    // With c3 = c + 1 the curve gives 0 at x = 0 and exactly 1 at x = 1, and rises above 1 shortly
    // before the end, which gives the pop.
    val c = 1.70158f
    val c3 = c + 1
    return 1 + c3 * (x - 1).pow(3) + c * (x - 1).pow(2)
}

/** 元素在阶段 a..b 的淡入-停留-淡出不透明度，[f] 为淡入/淡出时长。 */
private fun window(t: Float, a: Float, b: Float, f: Float = 0.6f): Float =
    minOf(seg(t, a, a + f), 1f - seg(t, b - f, b))

/** 查找关键帧 [(t, 数值…)] 在 [t] 处的插值数值；首个 t 之前钉住起点，末个 t 之后钉住终点。 */
private fun track(t: Float, keys: Array<FloatArray>): FloatArray {
    // Each key is [time, values…], and the time column is dropped from the result. Keys must
    // therefore share one length and be in ascending time order, and an empty array throws here.
    val first = keys[0]
    if (t <= first[0]) return first.copyOfRange(1, first.size)
    for (i in 1 until keys.size) {
        val k1 = keys[i]
        if (t <= k1[0]) {
            val k0 = keys[i - 1]
            // Easing between neighbours makes values linger near each key. Two keys with equal
            // values, as in TOUCH, hold still for that span. For example, ZOOM at t = 1.75 gives u
            // = 0.5 and a scale of 1.02.
            val u = easeInOut(seg(t, k0[0], k1[0]))
            return FloatArray(k0.size - 1) { j -> mix(k0[j + 1], k1[j + 1], u) }
        }
    }
    val last = keys[keys.size - 1]
    return last.copyOfRange(1, last.size)
}

/** 按分段速度 [(t, 速率)] 累积到 [t] 为止的流动距离。 */
private fun flow(t: Float, speeds: Array<FloatArray>): Float {
    // Integrates a piecewise-constant speed. Each rate applies from its own start until the next
    // entry's start, and the last rate never stops. DIRECT_FLOW at t = 10 gives 55·2.2 + 7·1 =
    // 128. Before the first start the result is 0.
    var acc = 0f
    for (i in speeds.indices) {
        val t0 = speeds[i][0]
        if (t <= t0) break
        val t1 = speeds.getOrElse(i + 1) { floatArrayOf(Float.MAX_VALUE) }[0]
        acc += (minOf(t, t1) - t0) * speeds[i][1]
    }
    return acc
}

/**
 * The existing alpha is multiplied rather than replaced, so fading Soft by 0.5 leaves it half as
 * opaque as Soft.
 */
internal fun fade(color: Color, alpha: Float) = color.copy(alpha = color.alpha * alpha.coerceIn(0f, 1f))

/** 光标轨迹关键帧 [t, x, y]，y 相对应用卡片顶部。 */
private val TOUCH = arrayOf(
    floatArrayOf(38.2f, 300f, 250f), // 光标起点
    floatArrayOf(39.2f, 250f, 31f),  // 点「多跳」
    floatArrayOf(39.9f, 250f, 31f),
    floatArrayOf(40.9f, 107f, 83f),  // 选香港
    floatArrayOf(41.2f, 107f, 83f),
    floatArrayOf(42.2f, 253f, 113f), // 选大阪
    floatArrayOf(42.6f, 253f, 113f),
    floatArrayOf(43.5f, 180f, 190f), // 连接
)

/** 点按波纹的触发时刻。 */
private val TAPS = floatArrayOf(39.2f, 40.9f, 42.2f, 43.5f)

// ── 布局常量（设计画布坐标） ──

/** 连线在节点两侧留出的间距。 */
private const val PAD = 27f
/**
 * x positions of the four nodes in design units. Links start and stop PAD units away from a node
 * so its icon stays clear.
 */
private const val YOU_X = PAD + 13f
private const val ENTRY_X = PAD + 95f
private const val EXIT_X = PAD + 199f
private const val SITE_X = 316f
/**
 * Length of the timeline in seconds. The frame loop clamp, the seek mapping, the progress line and
 * the ended state all scale to it.
 */
internal const val TOTAL = 46f

/** 流动速度分段 [起始时刻, 速度]。 */
private val DIRECT_FLOW = arrayOf(floatArrayOf(6.8f, 55f), floatArrayOf(9f, 7f))
private val HOP_FLOW = arrayOf(floatArrayOf(18.7f, 125f), floatArrayOf(27f, 55f))
/**
 * The exit-to-site tail is shared by both routes, so its speed schedule is the direct one followed
 * by the hop one.
 */
private val TAIL_FLOW = arrayOf(
    floatArrayOf(6.9f, 55f), floatArrayOf(9f, 7f),
    floatArrayOf(18.7f, 125f), floatArrayOf(27f, 55f),
)
/**
 * A single open-ended entry, so the connected link keeps flowing at 80 units per second until the
 * clip ends.
 */
private val CONNECTED_FLOW = arrayOf(floatArrayOf(43.5f, 80f))

/**
 * Draws a mock of the app's connect screen. Every y is relative to cardTop, so the whole card
 * slides in as one piece.
 */
private fun DrawScope.drawAppMock(s: Stage, t: Float) {
    // Fades in over 37.3–38.1 s and never fades out, so the card stays up until TOTAL.
    val alpha = seg(t, 37.3f, 38.1f)
    if (alpha <= 0f) return

    // 入场时轻微上滑的卡片
    val cardTop = s.gy - 112f + (1 - easeOut(seg(t, 37.3f, 38.3f))) * 10f

    // The pick and connect switches fire at the same times as the TAPS entries, so each state
    // change lands with a ripple.
    val listReveal = easeOut(seg(t, 39.3f, 39.9f))
    val entryPicked = t >= 40.9f
    val exitPicked = t >= 42.2f
    val connected = t >= 43.5f

    // 容器
    s.box(24f, cardTop, 312f, 226f, 12f, fade(Soft, alpha), fade(black, alpha))

    // 分段开关
    val toggle = easeInOut(seg(t, 39.2f, 39.5f))
    s.box(40f, cardTop + 16f, 280f, 30f, 9f, fade(Faint, alpha))
    // The highlight slides from x = 42 to x = 181 over 39.2–39.5 s while the two labels cross-fade
    // between alpha 1 and 0.45.
    s.box(mix(42f, 181f, toggle), cardTop + 18f, 137f, 26f, 7f, fill = fade(white, 0.12f * alpha))
    s.text("普通", 110f, cardTop + 31f, 11f, fade(white, mix(1f, 0.45f, toggle) * alpha), FontWeight.SemiBold)
    s.text("多跳", 250f, cardTop + 31f, 11f, fade(white, mix(0.45f, 1f, toggle) * alpha), FontWeight.SemiBold)

    // 占位行，在节点列表出现前显示
    if (listReveal < 1f) repeat(3) { r ->
        s.box(40f, cardTop + 70f + r * 30f, 280f, 26f, 6f,
            fill = fade(white, 0.07f * alpha * (1 - listReveal)))
    }

    // 入口 / 出口选择
    if (listReveal > 0f) {
        val pick = alpha * listReveal
        val names = arrayOf("香港", "大阪", "洛杉矶")
        val pings = arrayOf("18 ms", "62 ms", "148 ms")
        for (col in 0..1) {
            // Two columns 146 units apart, entry first. Each has three 26-unit rows spaced 30
            // apart.
            val cx = col * 146f + 40f
            s.text(if (col == 0) "入口" else "出口", cx + 2f, cardTop + 59f, 9f, fade(Soft, pick), anchor = 0f)
            for (row in 0..2) {
                // Only row 0 of the entry column and row 1 of the exit column ever become
                // selected, matching the names shown in the connected bar.
                val selected = (col == 0 && row == 0 && entryPicked) || (col == 1 && row == 1 && exitPicked)
                val ry = cardTop + 70f + row * 30f
                s.box(cx, ry, 134f, 26f, 6f, fade(if (selected) white else Faint, pick),
                    if (selected) fade(white, 0.08f * pick) else null)
                s.text(names[row], cx + 9f, ry + 13f, 11f, fade(white, pick), FontWeight.SemiBold, 0f)
                s.text(if (selected) "已选" else pings[row], cx + 126f, ry + 13f, 8.5f,
                    fade(Soft, pick), anchor = 1f, mono = !selected)
            }
        }
    }

    // 连接按钮 → 已连接状态
    if (connected) {
        s.box(40f, cardTop + 172f, 280f, 36f, 9f, fade(Green, alpha), fade(Green, 0.14f * alpha))
        val hy = cardTop + 190f
        s.text("已连接", 86f, hy, 11.5f, fade(Green, alpha), FontWeight.Bold)
        s.text("香港", 150f, hy, 11f, fade(Green, alpha), FontWeight.SemiBold)
        s.text("大阪", 290f, hy, 11f, fade(Green, alpha), FontWeight.SemiBold)
        // Phase grows from 0 at 43.5 s, so this link animates only after the connect tap.
        s.link(s.hline(170f, 270f, hy), 1f, Green, alpha, phase = flow(t, CONNECTED_FLOW))
    } else {
        s.box(40f, cardTop + 172f, 280f, 36f, 9f, fill = fade(white, alpha))
        s.text("连接", 180f, cardTop + 190f, 12f, fade(black, alpha), FontWeight.Bold)
    }

    // 触摸波纹 + 光标
    val cur = track(t, TOUCH)
    // The cursor follows TOUCH, and its y is offset by cardTop so it rides along with the sliding
    // card.
    val p = s.pt(cur[0], cardTop + cur[1])
    // Each ripple lasts 0.5 s after its tap. Its radius grows from 9 to 25 design units as its
    // opacity falls, and the open bounds skip it both before and after that window.
    for (tap in TAPS) seg(t, tap, tap + 0.5f).let { a ->
        if (a > 0f && a < 1f) {
            drawCircle(fade(white, 1 - a), (easeOut(a) * 16f + 9f) * s.u, p, style = Stroke(s.u * 1.2f))
        }
    }
    // The cursor appears 0.8 s after the card starts fading in, so it never floats over an empty
    // screen.
    val curAlpha = seg(t, 38.1f, 38.6f) * alpha
    if (curAlpha > 0f) {
        drawCircle(fade(white, 0.22f * curAlpha), s.u * 9f, p)
        drawCircle(fade(white, curAlpha * 0.85f), s.u * 9f, p, style = Stroke(s.u * 1.2f))
    }
}

/**
 * Draws two bar-meter rows under the diagram and is not affected by the zoom. The latency pair
 * shows first, then the traffic pair in the same rows.
 */
private fun DrawScope.drawMeters(s: Stage, t: Float) {
    val vis = seg(t, 3.4f, 4.2f) * (1f - seg(t, 36.3f, 37.1f))
    if (vis <= 0f) return

    val top1 = s.gy + 92f
    val top2 = s.gy + 132f

    // 延迟对比
    val reveal = (1f - seg(t, 26.5f, 27.1f)) * vis
    if (reveal > 0f) {
        // Direct latency counts from 45 to 320 ms, and dividing by 320 fills its bar at the end.
        // Multi-hop counts up to 80, and 80/320 is the 75% drop in the label.
        val direct = (easeOut(seg(t, 9f, 13.2f)) * 275f + 45f).roundToInt()
        val multi = (easeOut(seg(t, 19.8f, 21.2f)) * 80f).roundToInt()
        s.meter(top1, "直连延迟", "$direct ms", direct / 320f,
            if (t >= 9f) Red else Line, easeOut(seg(t, 7f, 7.7f)) * reveal)
        s.meter(top2, "多跳延迟", "$multi ms", multi / 320f, Green, easeOut(seg(t, 19.6f, 20.3f)) * reveal)
        s.text("延迟 ↓ 75%", 336f, top2 + 30f, 10f, fade(Green, easeOut(seg(t, 21.6f, 22.3f)) * reveal),
            FontWeight.SemiBold, 1f)
    }

    // 流量对比：多跳按经过的节点数从 1× 涨到 2×
    val trafficAlpha = window(t, 27.6f, 36.9f) * vis
    if (trafficAlpha > 0f) {
        // The hop count steps at 30 and 31.8 s, the same moments the pill crosses the entry and
        // exit nodes in drawDiagram. Each step adds half a bar, so multi-hop ends at twice the
        // direct bar.
        val hops = if (t < 30f) 0 else if (t < 31.8f) 1 else 2
        s.meter(top1, "直连流量", "1×", easeOut(seg(t, 28f, 28.8f)) * 0.5f, Line, trafficAlpha)
        val multiFrac = easeOut(seg(t, 30f, 30.7f)) * 0.5f + easeOut(seg(t, 31.8f, 32.5f)) * 0.5f
        s.meter(top2, "多跳流量", "${hops}×", multiFrac, Yellow, trafficAlpha)
    }
}

/**
 * 场景编号、标签、标题与段落，随时间轴依次浮现；「上手」场景中高亮当前步骤。
 * [fixed] 为 true 时场景结束也不淡出。
 */
@Composable
internal fun Caption(scene: Scene, fixed: Boolean, state: FloatState, modifier: Modifier = Modifier) {
    Column(modifier) {
        Row(
            Modifier.graphicsLayer {
                val t = state.floatValue
                // Reading the clock inside graphicsLayer updates only this layer each frame,
                // without recomposing Caption. The header fades in 0.1–0.8 s after the scene
                // starts.
                alpha = easeOut(seg(t, scene.start + 0.1f, scene.start + 0.8f)) * sceneFadeOut(fixed, scene, t)
            },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                scene.no,
                color = white,
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 2.sp,
            )
            Box(Modifier.width(26.dp).height(1.dp).background(white30))
            Text(scene.label, color = white60, fontSize = 11.sp, letterSpacing = 2.sp)
        }
        Spacer(Modifier.height(10.dp))
        Text(
            scene.title,
            color = white,
            fontSize = 26.sp,
            fontWeight = FontWeight.ExtraBold,
            lineHeight = 32.sp,
            letterSpacing = (-0.8).sp,
            modifier = Modifier.graphicsLayer {
                val t = state.floatValue
                // The title fades in 0.22–1.0 s after the scene starts and rises 10 dp into place.
                val k = easeOut(seg(t, scene.start + 0.22f, scene.start + 1.0f))
                alpha = sceneFadeOut(fixed, scene, t) * k
                translationY = 10.dp.toPx() * (1 - k)
            },
        )
        Spacer(Modifier.height(12.dp))
        for (para in scene.paragraphs) {
            Text(
                para.text,
                color = Color(0xB8FFFFFF),
                fontSize = 15.sp,
                lineHeight = 23.sp,
                modifier = Modifier
                    .padding(bottom = 6.dp)
                    .graphicsLayer {
                        val t = state.floatValue
                        val k = easeOut(seg(t, para.at, para.at + 0.65f))
                        // 在「上手」期间，变亮当前步骤
                        val step = if (t < 39.9f) 1 else if (t < 42.6f) 2 else 3
                        val stepAlpha = if (para.step == 0 || para.step == step) 1f else 0.38f
                        alpha = sceneFadeOut(fixed, scene, t) * k * stepAlpha
                        translationY = 8.dp.toPx() * (1 - k)
                    }
                    .drawBehind { para.mark?.let { drawRect(it, Offset(-11.dp.toPx(), 4.dp.toPx()), Size(2.dp.toPx(), size.height - 8.dp.toPx())) } },
            )
        }
    }
}

/** 场景在结束前淡出；[fixed] 时始终可见。 */
private fun sceneFadeOut(fixed: Boolean, scene: Scene, t: Float): Float =
    if (fixed) 1f else 1f - seg(t, scene.end - 0.45f, scene.end)

// ── 播放器 ──

@Composable
private fun TutorialPlayer(onClose: () -> Unit) {
    // Turning off the platform default width lets the player fill the whole screen.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The clock is in seconds. active is the last scene whose start has been reached, clamped
        // to 0, so t = 20 selects scene index 2.
        val state = remember { mutableFloatStateOf(0f) }
        val playing = remember { mutableStateOf(true) }
        val ended = remember { derivedStateOf { state.floatValue >= TOTAL } }
        val active = remember { derivedStateOf { SCENES.indexOfLast { state.floatValue >= it.start }.coerceAtLeast(0) } }

        // Keeps up to 96 text layouts cached between frames, since every label is measured again
        // on each redraw.
        val measurer = rememberTextMeasurer(96)

        // 播放时按帧推进时间轴，到达 TOTAL 停止；拖回结尾之前时重新开始推进
        LaunchedEffect(playing.value, ended.value) {
            if (!playing.value) return@LaunchedEffect
            var last = withFrameNanos { it }
            // The clock is read anew each frame, so a seek during playback continues from the new
            // position.
            while (state.floatValue < TOTAL) {
                val now = withFrameNanos { it }
                state.floatValue = min(TOTAL, state.floatValue + (now - last) / 1_000_000_000f)
                last = now
            }
        }

        // indication = null, so tapping the film shows no ripple.
        val source = remember { MutableInteractionSource() }

        BoxWithConstraints(
            Modifier
                .fillMaxSize()
                .background(black)
                .clickable(interactionSource = source, indication = null) {
                    // A tap at the end rewinds to 0 and plays. Any other tap toggles pause.
                    if (ended.value) {
                        state.floatValue = 0f; playing.value = true
                    } else {
                        playing.value = !playing.value
                    }
                },
        ) {
            Canvas(Modifier.fillMaxSize()) {
                drawFilm(state.floatValue, measurer)
            }
            // The last scene is fixed, so its caption stays visible after playback ends.
            Caption(
                SCENES[active.value],
                fixed = active.value == SCENES.lastIndex,
                state = state,
                modifier = Modifier.align(Alignment.BottomStart).padding(start = 32.dp, end = 32.dp, bottom = 48.dp),
            )
            if (ended.value || !playing.value) {
                Icon(Icons.Filled.PlayArrow, contentDescription = null, tint = white60, modifier = Modifier.align(Alignment.Center).size(48.dp))
            }
            // Seek bar along the bottom edge: pressing or dragging moves the clock to that point.
            Box(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(24.dp)
                    .pointerInput(Unit) { tutorialPlayerGestures(state) }
                    .drawBehind {
                        val y = size.height / 2f
                        drawLine(Faint, Offset(0f, y), Offset(size.width, y), 2.dp.toPx())
                        // The bright part of the line spans the clock's fraction of TOTAL. At 23 s
                        // it covers half the width.
                        drawLine(white60, Offset(0f, y), Offset(size.width * state.floatValue / TOTAL, y), 2.dp.toPx())
                    },
            )
            IconButton(onClose, Modifier.align(Alignment.TopEnd).padding(6.dp)) {
                Icon(Icons.Filled.Close, contentDescription = Strings.MULTI_HOP_WELCOME_DISMISS, tint = white, modifier = Modifier.size(18.dp))
            }
        }
    }
}

/** 镜头缩放关键帧 [t, 倍率]。 */
private val ZOOM = arrayOf(
    floatArrayOf(0f, 1.04f), floatArrayOf(3.5f, 1f), floatArrayOf(9f, 1f),
    floatArrayOf(11f, 1.05f), floatArrayOf(14.6f, 1.07f), floatArrayOf(16.6f, 1f),
    floatArrayOf(26.8f, 1.02f), floatArrayOf(28f, 1f), floatArrayOf(36.4f, 1.03f),
    floatArrayOf(37.4f, 1f), floatArrayOf(46f, 1.03f),
)

// ── 画布（绘制区） ────────────────────────────────────────────

/** 截取 [path] 各轮廓从起点开始的 [fraction] 部分。 */
internal fun partial(path: Path, fraction: Float): Path {
    // The do-while measures the first contour before nextContour moves on. Passing true to
    // getSegment starts each piece with a moveTo, so separate contours are not joined.
    val out = android.graphics.Path()
    val measure = PathMeasure(path.asAndroidPath(), false)
    do {
        measure.getSegment(0f, measure.length * fraction, out, true)
    } while (measure.nextContour())
    return out.asComposePath()
}

/**
 * 在 360 × 330 的设计画布上绘制整段动画，按窗口等比缩放并水平居中。
 */
internal fun DrawScope.drawFilm(t: Float, measurer: TextMeasurer) {
    // u is the pixel size of one design unit, chosen so the full 360×330 design fits both
    // dimensions.
    val u = minOf(
        size.width / 360f,
        size.height / 330f,
    )
    // heightUnits is the canvas height in design units, and ox centres the 360-wide design
    // horizontally. For example, 1080×2340 px gives u = 3, heightUnits = 780 and ox = 0, so
    // gy = max(436.8, 340) = 436.8.
    val heightUnits = size.height / u
    val ox = (size.width / u - 360f) / 2f
    val gy = if (heightUnits >= 560f) maxOf(heightUnits * 0.56f, 340f) else heightUnits * 0.42f
    val st = Stage(this, measurer, u, ox, gy)

    // 背景光晕与缓慢漂移的点阵
    drawCircle(Brush.radialGradient(listOf(Color(0x12FFFFFF), Color.Transparent), st.pt(180f, gy + 20f), 260f * u), 260f * u, st.pt(180f, gy + 20f))
    // Dots sit 24 design units apart. drift keeps the modulo result in [0, gp), so the grid slides
    // left at 0.9 units per second and wraps every 24 units.
    val gp = u * 24f
    val ga = 0.9f * t * u % gp
    val drift = if (ga == 0f || sign(ga) == sign(gp)) ga else ga + gp
    var y = gp / 2f
    while (y < size.height) {
        var x = gp / 2f - drift
        while (x < size.width) {
            drawCircle(Color(0x16FFFFFF), 0.6f * u, Offset(x, y)); x += gp
        }
        y += gp
    }

    // The zoom pivots on design point (150, gy) and applies to the intro, diagram and app mock
    // together.
    val z = track(t, ZOOM)[0]
    withTransform({
        scale(z, z, st.pt(150f, gy))
    }) {
        drawIntro(st, t)
        drawDiagram(st, t)
        drawAppMock(st, t)
    }
    // 仪表不随镜头缩放
    drawMeters(st, t)
}

/**
 * Draws the opening line and nodes and fades them out over 3–3.6 s, as the diagram fades in.
 */
private fun DrawScope.drawIntro(s: Stage, t: Float) {
    val vis = 1f - seg(t, 3f, 3.6f)
    if (vis <= 0f) return
    // 从你到目标网站画出一条线，节点依次弹出
    val draw = easeInOut(seg(t, 0.5f, 2.3f))
    if (draw > 0f) drawLine(fade(Soft, vis), s.pt(YOU_X, s.gy), s.pt(mix(YOU_X, SITE_X, draw), s.gy), s.u * 1.3f, StrokeCap.Round)
    listOf(YOU_X, ENTRY_X, EXIT_X, SITE_X).forEach { x ->
        val f = (x - YOU_X) / (SITE_X - YOU_X)
        // Each node pops when the drawn line reaches its share of the route. ENTRY_X sits at
        // (122−40)/276 ≈ 0.30, so it pops while the line is between about 0.28 and 0.40 of its
        // length. Radii below 0.05 of full size are skipped.
        val a = easeOutBack(seg(draw, f - 0.02f, f + 0.1f))
        if (a > 0.05f) {
            drawCircle(fade(black, vis), a * 4f * s.u, s.pt(x, s.gy))
            drawCircle(fade(white, vis), a * 4f * s.u, s.pt(x, s.gy), style = Stroke(s.u * 1.3f))
        }
    }
}

/**
 * Draws the route diagram. Its timeline runs: direct route at about 5.6 s, throttling at 9 s, the
 * hop route from 15 s, and traffic counting over 28–33.5 s.
 */
private fun DrawScope.drawDiagram(s: Stage, t: Float) {
    val vis = seg(t, 3.4f, 4.2f) * (1f - seg(t, 36.3f, 37.1f))
    if (vis <= 0f) return
    val gy = s.gy
    val hit = t >= 9f
    val arc = easeInOut(seg(t, 15f, 16.4f))

    // 直连线路在多跳阶段变暗
    val dFade = (1f - seg(t, 15f, 16.4f) * 0.6f) * (1f - seg(t, 27f, 28f)) * vis

    // 直连线路：你 → 出口；多跳阶段抬成弧线
    val direct = Path()
    // The curve uses 29 samples, lifted by 220·arc·u(1−u). Its peak at u = 0.5 is 55·arc above gy,
    // which equals hy, and its midpoint x of 133 is where the warning sign sits.
    for (i in 0..28) {
        val u = i / 28f
        val p = s.pt(mix(YOU_X + PAD, EXIT_X - PAD, u), gy - 220f * arc * u * (1 - u))
        if (i == 0) direct.moveTo(p.x, p.y) else direct.lineTo(p.x, p.y)
    }
    // 限速后流动变慢并抖动
    val dFlow = flow(t, DIRECT_FLOW) + (if (hit) sin(t * 9f) * 1.6f else 0f)

    val hy = gy - 55f * arc
    val jam = seg(t, 9f, 9.5f)
    // The entry node stays lit for the hop phase only, from 16.2 s until 27 s.
    val entryLit = t >= 16.2f && t < 27f
    val hColor = if (t < 27f) Green else Line
    val hFlow = flow(t, HOP_FLOW)
    // The flow dims by up to 65% during 28.2–33.6 s, while the counting pill travels.
    val tailFade = 1f - window(t, 28.2f, 33.6f, 0.4f) * 0.65f
    val visitor = window(t, 21.2f, 24.6f, 0.5f)

    // 流量计数阶段沿线路移动的数据块
    val pill = when {
        // The pill moves eased between nodes and crosses each node linearly in 0.3 s. It reaches
        // SITE_X − PAD at 33.1 s.
        t < 30f -> mix(YOU_X + PAD, ENTRY_X - PAD, easeInOut(seg(t, 28.4f, 30f)))
        t < 30.3f -> mix(ENTRY_X - PAD, ENTRY_X + PAD, seg(t, 30f, 30.3f))
        t < 31.8f -> mix(ENTRY_X + PAD, EXIT_X - PAD, easeInOut(seg(t, 30.3f, 31.8f)))
        t < 32.1f -> mix(EXIT_X - PAD, EXIT_X + PAD, seg(t, 31.8f, 32.1f))
        else -> mix(EXIT_X + PAD, SITE_X - PAD, easeInOut(seg(t, 32.1f, 33.1f)))
    }
    val pOp = seg(t, 28.3f, 28.6f) * (1f - seg(t, 33.1f, 33.5f)) * vis
    // These spans bracket the pill's node crossings at 30 and 31.8 s, and they drive the yellow
    // icon highlights.
    val entryHit = t >= 29.9f && t < 30.8f
    val exitHit = t >= 31.7f && t < 32.6f
    val twice = seg(t, 32.5f, 33.5f)

    // The direct link draws in over 5.6–6.8 s and gets a flow phase only once it is fully drawn.
    s.link(direct, seg(t, 5.6f, 6.8f), if (hit) Red else Line, dFade, hit, if (t >= 6.8f) dFlow else null)
    s.link(s.hline(EXIT_X + PAD, SITE_X - PAD, gy), seg(t, 6f, 6.9f), Line, vis,
        phase = if (t >= 6.9f) flow(t, TAIL_FLOW) else null, flowAlpha = tailFade)

    // 限速警示
    if (jam > 0f && dFade > 0f) {
        // Adding 0.25 keeps the warning readable after the direct line dims. With dFade = 0.4 the
        // warning alpha is 0.65·vis.
        val a = minOf(1f, dFade + 0.25f) * vis
        for (at in floatArrayOf(9f, 10.6f, 12.2f)) {
            s.ring(t, at, 133f, hy, fade(Red, a))
        }
        // The sign pops in with overshoot and shrinks by 20% once the route has lifted into an
        // arc.
        val k = easeOutBack(jam) * (1f - arc * 0.2f)
        val tri = Path()
        val top = s.pt(133f, hy - 10f * k)
        val right = s.pt(133f + 10f * k, 7.5f * k + hy)
        val left = s.pt(133f - 10f * k, 7.5f * k + hy)
        tri.moveTo(top.x, top.y)
        tri.lineTo(right.x, right.y)
        tri.lineTo(left.x, left.y)
        tri.close()
        drawPath(tri, fade(black, a))
        drawPath(tri, fade(Red, a), style = Stroke(s.u * 1.5f, join = StrokeJoin.Round))
        drawLine(fade(Red, a), s.pt(133f, hy - 3.5f * k), s.pt(133f, k * 1.5f + hy), s.u * 1.5f, StrokeCap.Round)
        drawCircle(fade(Red, a), 0.9f * k * s.u, s.pt(133f, k * 4.6f + hy))
        s.text("限速", 133f, hy - 19f, 10f,
            fade(Red, a * seg(t, 9.3f, 9.8f) * (1f - seg(t, 26.4f, 27f))), FontWeight.SemiBold)
    }

    // 多跳链：你 → 入口 → 出口
    s.link(s.hline(YOU_X + PAD, ENTRY_X - PAD, gy), seg(t, 17.4f, 18.1f), hColor, vis,
        phase = if (t >= 18.7f) hFlow else null, flowAlpha = tailFade)
    // A phase offset of 14 keeps the second hop's dashes from lining up with the first hop's.
    s.link(s.hline(ENTRY_X + PAD, EXIT_X - PAD, gy), seg(t, 18f, 18.7f), hColor, vis,
        phase = if (t >= 18.7f) hFlow + 14f else null, flowAlpha = tailFade)

    // 各段延迟
    val latencyY = gy - 19f
    // The two hop tags count up to 20 and 60 ms, which add up to the multi-hop meter's final 80
    // ms.
    s.tag(81f, latencyY, "${(easeOut(seg(t, 18.8f, 19.6f)) * 20f).roundToInt()} ms", Green,
        window(t, 18.8f, 27f, 0.5f) * vis, 40f)
    s.tag(174f, latencyY, "${(easeOut(seg(t, 19.3f, 20.1f)) * 60f).roundToInt()} ms", Green,
        window(t, 19.3f, 27f, 0.5f) * vis, 40f)

    if (pOp > 0f) {
        drawLine(fade(Yellow, 0.45f * pOp), s.pt(pill - 20f, gy), s.pt(pill - 6f, gy), s.u * 1.2f,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(s.u * 2f, s.u * 3f)))
        s.box(pill - 5.5f, gy - 5.5f, 11f, 11f, 2.5f, fade(Yellow, pOp), fade(Yellow, 0.2f * pOp))
    }

    // ── 节点波纹 ──
    s.ring(t, 16.5f, ENTRY_X, gy, fade(Green, vis))
    // These rings fire at the pill's node crossings, the same times the traffic meter's hop count
    // steps.
    s.ring(t, 30f, ENTRY_X, gy, fade(Yellow, vis))
    s.ring(t, 31.8f, EXIT_X, gy, fade(Yellow, vis))

    // ── 图标 ──
    s.icon(IconKind.LAPTOP, YOU_X, seg(t, 3.9f, 5f), vis, Line, Line, "你", "本机")
    s.icon(IconKind.SERVER, ENTRY_X, seg(t, 16.2f, 17.4f), vis,
        if (entryHit) Yellow else if (entryLit) Green else Line,
        if (entryHit) Yellow else Green, "入口节点", "香港 · 离你近")
    // The exit accent is red from the throttle at 9 s until hop flow starts at 18.7 s, and green
    // outside that span.
    s.icon(IconKind.SERVER, EXIT_X, seg(t, 4.3f, 5.4f), vis,
        if (exitHit) Yellow else Line,
        if (exitHit) Yellow else if (hit && t < 18.7f) Red else Green, "出口节点", "日本")
    s.icon(IconKind.GLOBE, SITE_X, seg(t, 4.7f, 5.8f), vis, Line, Line, "目标网站", "只认出口")

    // ── 标签 ──
    val tagY = gy - 35f
    // The visitor tag grows by up to 6% during 21.2–24.6 s, and turns green while visitor is above
    // 0.5. That span matches the paragraph at 21.2 s.
    s.tag(308f, tagY, "访客来自 日本", if (visitor > 0.5f) Green else Soft,
        easeOut(seg(t, 7.2f, 7.9f)) * vis, 80f, visitor * 0.06f + 1f)
    // 每经过一个节点计一次流量
    s.tag(ENTRY_X, tagY, "计 1 次", Yellow, seg(t, 30f, 30.2f) * vis, 46f, easeOutBack(seg(t, 30f, 30.5f)))
    s.tag(EXIT_X, tagY, "计 1 次", Yellow, seg(t, 31.8f, 32f) * vis, 46f, easeOutBack(seg(t, 31.8f, 32.3f)))

    // ── 入口与出口之间的括线：同一份数据计两次 ──
    if (twice > 0f) {
        val bracket = Path()
        val p0 = s.pt(ENTRY_X, gy - 48f)
        val p1 = s.pt(ENTRY_X, gy - 55f)
        val p2 = s.pt(EXIT_X, gy - 55f)
        val p3 = s.pt(EXIT_X, gy - 48f)
        bracket.moveTo(p0.x, p0.y)
        bracket.lineTo(p1.x, p1.y)
        bracket.lineTo(p2.x, p2.y)
        bracket.lineTo(p3.x, p3.y)
        // Once fully drawn, the bracket is passed whole instead of being measured again by
        // partial.
        drawPath(if (twice >= 1f) bracket else partial(bracket, easeInOut(twice)), fade(Yellow, vis),
            style = Stroke(s.u * 1f, cap = StrokeCap.Round, join = StrokeJoin.Round))
        // The label fades in during the second half of the bracket's draw.
        s.text("同一份数据 · 计 2 次流量", (ENTRY_X + EXIT_X) / 2f, gy - 66f, 10f,
            fade(Yellow, easeOut(seg(twice, 0.5f, 1f)) * vis), FontWeight.SemiBold)
    }
}

private val Red = statusError
private val Green = statusSuccess
private val Yellow = statusWarning
/**
 * Line, Soft and Faint are white at decreasing opacity, used for neutral strokes and text.
 */
private val Line = Color(0xE6FFFFFF)
internal val Soft = Color(0x73FFFFFF)
internal val Faint = Color(0x24FFFFFF)

/**
 * Each scene ends where the next begins, and the last one ends at TOTAL. The active lookup relies
 * on starts being ascending.
 */
internal val SCENES = listOf(
    Scene(0f, 3.5f, "00", "多跳线路", "多绕一站，反而更快？", listOf(
        Paragraph(0.9f, "45 秒，看懂多跳线路。"),
    )),
    Scene(3.5f, 15f, "01", "问题", "直连，有时会很慢", listOf(
        Paragraph(4.4f, "平时你直接连到出口节点，网站只认出口节点的位置。"),
        Paragraph(9.2f, "一旦这条线路被限速，延迟飙升，网页和视频都会卡。", Red),
    )),
    Scene(15f, 27f, "02", "办法", "中间加一站，绕开拥堵", listOf(
        Paragraph(15.8f, "先连到离你近、线路通畅的入口节点，再由它把数据转发到出口。"),
        Paragraph(21.2f, "出口没变，网站看到的位置也没变，延迟却大幅下降。", Green),
    )),
    Scene(27f, 37f, "03", "代价", "流量按跳数计算", listOf(
        Paragraph(27.8f, "数据每经过一个节点，就计一次流量。两跳约为直连的 2 倍。"),
        Paragraph(33.4f, "只在直连不理想时使用。", Yellow),
    )),
    Scene(37f, 46f, "04", "上手", "三步开始使用", listOf(
        Paragraph(37.8f, "1\u3000首页把代理模式切到「多跳」", step = 1),
        Paragraph(37.95f, "2\u3000选择入口节点和出口节点", step = 2),
        Paragraph(38.1f, "3\u3000点击连接", step = 3),
    )),
)

// 图标路径（以图标中心为原点），懒加载一次后每帧复用。
internal val laptopPath: Path by lazy {
    // Icon paths use the icon centre as their origin.
    Path().apply {
        // 屏幕
        addRoundRect(RoundRect(-16f, -15f, 16f, 7f, CornerRadius(3f)))
        // 底座（梯形）
        moveTo(-22f, 11f); lineTo(22f, 11f); lineTo(19f, 15f); lineTo(-19f, 15f); close()
        // 屏幕上的提示符（>_）
        moveTo(-9f, -8.5f); lineTo(-5f, -5f); lineTo(-9f, -1.5f)
        moveTo(-2f, -1.5f); lineTo(5f, -1.5f)
    }
}

internal val serverPath: Path by lazy {
    Path().apply {
        // 三层机箱，每层右侧一条指示线
        for (ry in floatArrayOf(-17f, -5f, 7f)) {
            // Three 10-unit-tall boxes stacked 12 units apart.
            addRoundRect(RoundRect(-17f, ry, 17f, ry + 10f, CornerRadius(2.5f)))
            moveTo(3f, ry + 5f); lineTo(11f, ry + 5f)
        }
    }
}

internal val globePath: Path by lazy {
    Path().apply {
        // 外圆 + 经线椭圆 + 赤道
        addOval(Rect(-17f, -17f, 17f, 17f))
        addOval(Rect(-7.5f, -17f, 7.5f, 17f))
        moveTo(-17f, 0f); lineTo(17f, 0f)
        // 上下两条纬线，用折线采样
        for (side in floatArrayOf(-1f, 1f)) {
            for (i in 0..12) {
                val u = i / 12f
                val x = mix(-14.5f, 14.5f, u)
                // The latitude lines bow toward the equator. At u = 0.5 each sits 4.5 units from
                // it, and 8.5 at the ends.
                val y = (8.5f - sin(u * PI.toFloat()) * 4f) * side
                if (i == 0) moveTo(x, y) else lineTo(x, y)
            }
        }
    }
}

/**
 * Linear interpolation with u unclamped; callers pass u already in 0..1.
 */
private fun mix(a: Float, b: Float, u: Float): Float = a + (b - a) * u
