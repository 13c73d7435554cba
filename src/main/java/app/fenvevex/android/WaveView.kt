/*
 * Draws a row of rounded, colour-cycling bars whose heights follow the microphone level, an idle
 * ripple or a travelling pulse, depending on mode. A looping animator only forces a redraw each
 * frame while the view is attached. onDraw derives the motion from time elapsed since
 * construction, so frame rate does not change its speed. The exception is the easing of shown
 * toward the level that setLevel stores.
 */
package app.fenvevex.android

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * 15 rounded bars on the fluid palette drifting as aurora. ValueAnimator
 * triggers a redraw every frame while attached.
 */
class WaveView(context: Context) : View(context) {
    enum class Mode { Idle, Listening, Working }

    var mode: Mode = Mode.Idle
        set(v) { field = v; invalidate() }

    private var level = 0f
    private var shown = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private val fluid = intArrayOf(
        0x5EE6C2, 0x70B8FF, 0xB89CFF, 0xFF9EC7, 0xFFC48A
    )
    private val start = System.nanoTime()
    /**
     * The animated value is never read; the listener exists only to request a redraw every frame.
     */
    private val ticker = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 1000
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener { invalidate() }
    }

    /** rmsDb in roughly -2..10, mapped to 0..1. */
    fun setLevel(rmsDb: Float) {
        // Example: rmsDb 4 gives (4 + 2) / 12 = 0.5; values below -2 or above 10 clamp.
        level = ((rmsDb + 2f) / 12f).coerceIn(0f, 1f)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        ticker.start()
    }

    override fun onDetachedFromWindow() {
        ticker.cancel()
        super.onDetachedFromWindow()
    }

    /** Smoothstep blend between neighbouring palette colours, wrapping at 1. */
    private fun fluidAt(p: Float): Int {
        val r = p % 1f
        // Float % keeps the sign of p, so a negative input is shifted back into the 0..1 range.
        val t = if (r < 0f) r + 1f else r
        val x = t * fluid.size
        val i = x.toInt() % fluid.size
        val j = (i + 1) % fluid.size
        val f = x - x.toInt().toFloat()
        // Smoothstep: f = 0.5 gives s = 0.5, while f = 0.1 gives only 0.028, so the colour lingers
        // near each palette entry.
        val s = f * f * (3f - 2f * f)
        fun c(shift: Int): Int {
            val a = (fluid[i] shr shift) and 0xFF
            val b = (fluid[j] shr shift) and 0xFF
            return (a + (b - a) * s).toInt()
        }
        return Color.rgb(c(16), c(8), c(0))
    }

    override fun onDraw(canvas: Canvas) {
        val t = (System.nanoTime() - start) / 1_000_000_000f
        // Moves shown a quarter of the remaining distance toward the level each frame, or toward
        // zero outside Listening.
        shown += ((if (mode == Mode.Listening) level else 0f) - shown) * 0.25f
        val n = 15
        // n bars plus n - 1 gaps of the same size fill the width, so each bar and each gap is
        // width / 29.
        val w = width.toFloat() / (n * 2f - 1f)
        val h = height.toFloat()
        for (i in 0 until n) {
            val pos = i.toFloat() / (n - 1)
            // Gives 1 for the middle bar (i = 7) and falls to 0 at both ends.
            val edge = 1f - abs(i.toFloat() - (n - 1) / 2f) / ((n - 1) / 2f)
            val swell: Float
            val liveness: Float
            when (mode) {
                Mode.Working -> {
                    // The pulse centre runs from -0.2 to 1.2, entering and leaving beyond the end
                    // bars, and repeats every 1.4 / 0.9 ≈ 1.56 s.
                    val travel = (t * 0.9f) % 1.4f
                    val k = max(0f, 1f - abs(pos - (travel - 0.2f)) * 5f)
                    swell = 0.18f + k * 0.22f
                    liveness = 0.3f + k * 0.7f
                }
                else -> {
                    val caps = (0.25f + 0.75f * edge.pow(1.2f)) *
                        (0.72f + 0.28f * sin(4.2f * t + 0.9f * i) * cos(1.7f * t - 0.5f * i))
                    val speech = sin(2.2f * t - 0.45f * i) * 0.5f + 0.5f
                    val idle = 0.13f + 0.08f * speech
                    swell = max(idle,
                        min(1f, shown * caps * 1.9f))
                    liveness = 0.55f + 0.45f * min(1f, swell * 1.5f)
                }
            }
            // A bar is never shorter than its width, so at the least it draws as a circle.
            val barH = max(w, h * swell)
            paint.color = fluidAt(i.toFloat() / n * 0.45f + 0.085f * t)
            paint.alpha = (liveness * 255).toInt()
            val x = i * w * 2f
            rect.set(x, h / 2f - barH / 2f, x + w, h / 2f + barH / 2f)
            canvas.drawRoundRect(rect, w / 2f, w / 2f, paint)
        }
    }

    private fun Float.pow(p: Float): Float = Math.pow(toDouble(), p.toDouble()).toFloat()
}
