/*
 * Paints a clock wallpaper on a Canvas every frame, as either an analog face or digital text,
 * placed in one of nine screen cells. Settings are copied from the store into fields whenever the
 * wallpaper becomes visible. onSurfaceReady also rebuilds the background gradient for the new
 * surface size. Each frame fills the gradient, sets the shared Calendar to the current time, then
 * calls drawAnalog or drawDigital. Those two reuse the same Paint objects and StringBuilder from
 * frame to frame.
 */
package com.ralmelin.wallplayz.wallpapers.clock

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import android.service.wallpaper.WallpaperService
import com.ralmelin.wallplayz.engine.CanvasWallpaperService
import java.util.Calendar
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class ClockWallpaperService : CanvasWallpaperService() {
    override fun prefsName() = "wp_clock"
    override fun onCreateEngine(): WallpaperService.Engine = ClockEngine()

    private inner class ClockEngine : CanvasEngine(defaultFps = 60) {
        // One Calendar is reused across frames. onDrawFrame sets its time before any draw method
        // reads fields from it.
        private val cal = Calendar.getInstance()

        private var analog = true
        private var accent = 0xFF00E5FF.toInt()
        private var sizeFrac = 0.62f
        private var showSeconds = true
        private var is24h = true
        private var showDate = true
        // A grid index from 0 to 8. The default 4 is the middle cell.
        private var position = 4
        // When true, the seconds hand sweeps using milliseconds. When false, it jumps once per
        // second.
        private var smoothSecond = true

        private val bgPaint = Paint()
        private val facePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
        private val tickPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
        private val hourHand = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
        private val minHand = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
        private val secHand = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
        private val hubPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val timePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER; typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
        }
        private val datePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER; typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        }
        // Reused for both the time and the date strings. drawText accepts the CharSequence
        // directly, so no String is built per frame.
        private val sb = StringBuilder(8)
        private val days = arrayOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")
        private val months = arrayOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

        override fun onBecameVisible() {
            // A stored mode of 0 selects analog, and any other value selects digital.
            analog = store().int("mode", 0) == 0
            accent = store().int("accent", 0xFF00E5FF.toInt())
            sizeFrac = store().float("size", 0.62f)
            showSeconds = store().bool("show_seconds", true)
            is24h = store().bool("is_24h", true)
            showDate = store().bool("show_date", true)
            // Clamps stored values into the 3x3 grid, so 11 becomes 8 and -1 becomes 0.
            position = store().int("position", 4).coerceIn(0, 8)
            smoothSecond = store().bool("smooth_second", true)
        }

        override fun onSurfaceReady(width: Int, height: Int) {
            // Reloads settings so a new surface starts with the stored values, then stretches the
            // gradient along the full surface diagonal.
            onBecameVisible()
            // Deep navy gradient background
            bgPaint.shader = LinearGradient(
                0f, 0f, width.toFloat(), height.toFloat(),
                intArrayOf(Color.parseColor("#0B1024"), Color.parseColor("#05070F")),
                null, Shader.TileMode.CLAMP
            )
        }

        override fun accentColor(): Int = accent

        // position is a 3x3 grid index: column = position % 3, row = position / 3
        private fun centerX(): Float = width * (0.25f + 0.25f * (position % 3))
        // For example, position 5 gives column 2 and row 1, so the centre is at width*0.75,
        // height*0.50. Rows 0 and 2 map to 0.28 and 0.72 of the height.
        private fun centerY(): Float = height * (0.28f + 0.22f * (position / 3))

        override fun onDrawFrame(canvas: Canvas) {
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), bgPaint)
            // The time is sampled once per frame, so every hand and text field reads the same
            // instant.
            cal.timeInMillis = System.currentTimeMillis()

            val cx = centerX()
            val cy = centerY()

            if (analog) drawAnalog(canvas, cx, cy) else drawDigital(canvas, cx, cy)
        }

        private fun drawAnalog(canvas: Canvas, cx: Float, cy: Float) {
            // r is half of sizeFrac times the shorter side. A 1080x2400 surface at 0.62 gives r =
            // 334.8.
            val r = min(width, height) * sizeFrac * 0.5f
            val ms = cal.get(Calendar.MILLISECOND)
            // Each unit adds the finer unit as a fraction, so the hands move continuously. At
            // 15:30:00, min is 30 and hr is 3.5, because HOUR_OF_DAY % 12 turns 15 into 3.
            val sec = if (smoothSecond) cal.get(Calendar.SECOND) + ms / 1000f else cal.get(Calendar.SECOND).toFloat()
            val min = cal.get(Calendar.MINUTE) + sec / 60f
            val hr = (cal.get(Calendar.HOUR_OF_DAY) % 12) + min / 60f

            // Face ring
            facePaint.color = withAlpha(accent, 60)
            facePaint.strokeWidth = r * 0.02f
            canvas.drawCircle(cx, cy, r, facePaint)

            // Hour ticks
            for (i in 0 until 12) {
                // Tick i sits i*30 degrees clockwise from 12. When i % 3 == 0 (12, 3, 6 and 9),
                // the tick is longer and thicker and uses the accent color.
                val a = Math.toRadians(i * 30.0)
                val outer = r * 0.94f
                val inner = if (i % 3 == 0) r * 0.80f else r * 0.87f
                tickPaint.color = if (i % 3 == 0) accent else withAlpha(Color.WHITE, 120)
                tickPaint.strokeWidth = if (i % 3 == 0) r * 0.03f else r * 0.015f
                canvas.drawLine(
                    cx + (inner * sin(a)).toFloat(), cy - (inner * cos(a)).toFloat(),
                    cx + (outer * sin(a)).toFloat(), cy - (outer * cos(a)).toFloat(), tickPaint
                )
            }

            hourHand.color = Color.WHITE; hourHand.strokeWidth = r * 0.045f
            hand(canvas, cx, cy, hr / 12f, r * 0.50f, hourHand)
            minHand.color = Color.WHITE; minHand.strokeWidth = r * 0.032f
            hand(canvas, cx, cy, min / 60f, r * 0.75f, minHand)
            if (showSeconds) {
                secHand.color = accent; secHand.strokeWidth = r * 0.016f
                hand(canvas, cx, cy, sec / 60f, r * 0.86f, secHand)
            }

            hubPaint.color = accent
            canvas.drawCircle(cx, cy, r * 0.04f, hubPaint)
            hubPaint.color = Color.WHITE
            canvas.drawCircle(cx, cy, r * 0.02f, hubPaint)
        }

        // Draws a hand from a short tail behind the center to its tip
        private fun hand(canvas: Canvas, cx: Float, cy: Float, frac: Float, len: Float, paint: Paint) {
            // For example, frac 0.25 gives a = π/2, which puts the tip at (cx+len, cy), the 3
            // o'clock position. The tail runs 18% of len in the opposite direction.
            val a = frac * 2.0 * Math.PI
            val ex = cx + (len * sin(a)).toFloat()
            val ey = cy - (len * cos(a)).toFloat()
            val bx = cx - (sin(a) * len * 0.18f).toFloat()
            val by = cy + (cos(a) * len * 0.18f).toFloat()
            canvas.drawLine(bx, by, ex, ey, paint)
        }

        private fun drawDigital(canvas: Canvas, cx: Float, cy: Float) {
            val base = min(width, height) * sizeFrac
            timePaint.textSize = base * 0.42f
            timePaint.color = Color.WHITE

            // Calendar.HOUR runs 0 to 11, so noon and midnight read 0, and the next line shows
            // them as 12.
            var h = if (is24h) cal.get(Calendar.HOUR_OF_DAY) else cal.get(Calendar.HOUR)
            if (!is24h && h == 0) h = 12
            val m = cal.get(Calendar.MINUTE)
            val sc = cal.get(Calendar.SECOND)

            sb.setLength(0)
            two(sb, h); sb.append(':'); two(sb, m)
            if (showSeconds) { sb.append(':'); two(sb, sc) }
            // Shifts the baseline down by 0.35 of the text size, which roughly centres the digits
            // vertically on cy.
            canvas.drawText(sb, 0, sb.length, cx, cy + timePaint.textSize * 0.35f, timePaint)

            // Accent underline
            facePaint.color = accent
            facePaint.strokeWidth = base * 0.02f
            canvas.drawLine(
                cx - base * 0.28f, cy + timePaint.textSize * 0.7f,
                cx + base * 0.28f, cy + timePaint.textSize * 0.7f, facePaint
            )

            if (showDate) {
                datePaint.textSize = base * 0.11f
                datePaint.color = withAlpha(Color.WHITE, 200)
                sb.setLength(0)
                // DAY_OF_WEEK runs from 1 (Sunday) to 7, hence the -1. MONTH is already 0-based.
                sb.append(days[cal.get(Calendar.DAY_OF_WEEK) - 1]).append(", ")
                sb.append(months[cal.get(Calendar.MONTH)]).append(' ')
                sb.append(cal.get(Calendar.DAY_OF_MONTH))
                canvas.drawText(sb, 0, sb.length, cx, cy + timePaint.textSize * 1.15f, datePaint)
            }
        }

        // Pads to two digits, so 7 becomes "07" while 10 and above are appended unchanged.
        private fun two(sb: StringBuilder, v: Int) { if (v < 10) sb.append('0'); sb.append(v) }

        // Replaces the alpha byte and keeps the RGB bits. For example, withAlpha(Color.WHITE, 120)
        // gives 0x78FFFFFF.
        private fun withAlpha(color: Int, a: Int): Int =
            (color and 0x00FFFFFF) or (a shl 24)
    }
}
