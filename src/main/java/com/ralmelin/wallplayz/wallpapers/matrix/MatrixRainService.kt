/*
 * Draws falling columns of glyphs on a Canvas: each column has a head position and speed that
 * onUpdate advances, and onDrawFrame draws a trail of glyphs ending at each head, fading away from
 * it, between a gradient background and a vignette overlay. onSurfaceReady sizes the grid and
 * creates the per-column arrays, shaders and glow sprite. The arrays are lateinit, so
 * onSurfaceReady must run before the first onUpdate or onDrawFrame. Glyph colour and speed
 * multiplier come from the settings store whenever the wallpaper becomes visible.
 */
package com.ralmelin.wallplayz.wallpapers.matrix

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.Typeface
import android.service.wallpaper.WallpaperService
import com.ralmelin.wallplayz.engine.CanvasWallpaperService
import kotlin.math.floor
import kotlin.random.Random

/**
 * "Matrix Rain" — classic green digital rain.
 */
class MatrixRainService : CanvasWallpaperService() {
    override fun prefsName() = "wp_matrix"
    override fun onCreateEngine(): WallpaperService.Engine = MatrixEngine()

    private inner class MatrixEngine : CanvasEngine(defaultFps = 60) {
        // Pool of glyphs; the initial fill and every later mutation pick uniformly from it.
        private val chars = "アイウエオカキクケコサシスセソタチツテトナニヌネノハヒフヘホマミムメモ0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray()

        private var cell = 24f
        private var cols = 0
        private var rows = 0
        // Measured in rows, not pixels; a negative value keeps the column above the screen until
        // it falls into view.
        private lateinit var headY: FloatArray          // float, in rows
        private lateinit var speed: FloatArray
        // One glyph per grid cell, indexed [column][row]; a passing trail shows whatever is stored
        // there, and onUpdate swaps random cells.
        private lateinit var glyph: Array<CharArray>
        // Number of rows drawn per column, head included.
        private var trail = 18

        private var glyphColor = 0xFF00FF66.toInt()   // green
        private var speedScale = 1f

        private val bgPaint = Paint()


        private val vignettePaint = Paint(Paint.ANTI_ALIAS_FLAG)

        private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.MONOSPACE }
        private val headPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.MONOSPACE; color = 0xFFEAFFF0.toInt() }
        private var glow: Bitmap? = null

        private val spritePaint = Paint(Paint.ANTI_ALIAS_FLAG)

        override fun onBecameVisible() {
            glyphColor = store().int("glyph_color", 0xFF00FF66.toInt())
            speedScale = store().float("speed_scale", 1f)
        }

        override fun onSurfaceReady(width: Int, height: Int) {
            // Loads settings here too, so the first frame after a resize uses the stored colour
            // and speed.
            onBecameVisible()
            // Example: width 1080 gives 41.5, clamped to 40; cols = 27 + 1 = 28, so a partial
            // column at the right edge is still covered.
            cell = (width / 26f).coerceIn(16f, 40f)
            cols = (width / cell).toInt() + 1
            // Example: height 2340 with cell 40 gives 58 + 2 = 60 rows.
            rows = (height / cell).toInt() + 2
            // detailScale 1 gives 18 rows; 0.3 gives 5, raised to 8.
            trail = (18 * config.detailScale).toInt().coerceIn(8, 22)
            textPaint.textSize = cell * 0.95f
            headPaint.textSize = cell * 0.95f
            // Heads start anywhere from one screen height above the top down to the top edge, so
            // columns enter at staggered times.
            headY = FloatArray(cols) { -Random.nextFloat() * rows }
            speed = FloatArray(cols) { 4f + Random.nextFloat() * 8f }  // rows/sec
            glyph = Array(cols) { CharArray(rows) { chars[Random.nextInt(chars.size)] } }

            bgPaint.shader = LinearGradient(
                0f, 0f, 0f, height.toFloat(),
                intArrayOf(Color.parseColor("#020603"), Color.parseColor("#04120A"), Color.parseColor("#010401")),
                floatArrayOf(0f, 0.5f, 1f),
                Shader.TileMode.CLAMP
            )
            vignettePaint.shader = RadialGradient(
                width / 2f, height / 2f, 0.75f * maxOf(width, height),
                intArrayOf(Color.TRANSPARENT, 0x88000000.toInt()),
                floatArrayOf(0.6f, 1f), Shader.TileMode.CLAMP
            )
            buildGlowSprite()
        }

        private fun buildGlowSprite() {
            // Sprite side is 2.6 cells, at least 8 px; a cell of 40 gives 104 px.
            val s = (cell * 2.6f).toInt().coerceAtLeast(8)
            val bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
            val c = Canvas(bmp)
            val p = Paint(Paint.ANTI_ALIAS_FLAG)
            p.shader = RadialGradient(
                s / 2f, s / 2f, s / 2f,
                intArrayOf(0xB0FFFFFF.toInt(), 0x3055FF88, Color.TRANSPARENT),
                floatArrayOf(0f, 0.4f, 1f), Shader.TileMode.CLAMP
            )
            c.drawCircle(s / 2f, s / 2f, s / 2f, p)
            glow = bmp
        }

        override fun onUpdate(dt: Float) {
            for (c in 0 until cols) {
                // Head moves speed × speedScale × dt rows; at speed 8, scale 1 and dt 1/60 that is
                // about 0.13 rows per update.
                headY[c] += speed[c] * speedScale * dt
                // Occasionally mutate a glyph.
                if (Random.nextFloat() < 0.5f) {
                    val r = Random.nextInt(rows)
                    glyph[c][r] = chars[Random.nextInt(chars.size)]
                }
                // Resets only after the last trail row has also passed below the grid, then
                // restarts up to half a screen above with a new 4–12 rows/sec speed.
                if (headY[c] - trail > rows) {
                    headY[c] = -Random.nextFloat() * rows * 0.5f
                    speed[c] = 4f + Random.nextFloat() * 8f
                }
            }
        }

        override fun onDrawFrame(canvas: Canvas) {
            // Dark background with a green-tinted vertical gradient.
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), bgPaint)

            val gR = Color.red(glyphColor); val gG = Color.green(glyphColor); val gB = Color.blue(glyphColor)

            for (cIdx in 0 until cols) {
                // Flooring snaps glyphs to whole rows: a head at 3.7 draws at row 3, and k counts
                // upward from there.
                val head = floor(headY[cIdx]).toInt()
                val x = cIdx * cell
                for (k in 0 until trail) {
                    val row = head - k
                    // Skips trail rows above the top while the head is still entering, and rows
                    // past the bottom.
                    if (row < 0 || row >= rows) continue
                    // The baseline sits at the bottom of the cell, so row 0 is drawn at y = cell.
                    val y = row * cell + cell
                    if (k == 0) {
                        // Bright head with glow sprite.
                        glow?.let {
                            // Half the sprite's width back from the glyph's centre puts the sprite
                            // centred on the glyph.
                            val spriteSize = it.width.toFloat()
                            spritePaint.alpha = 200
                            // Subtracting 0.35 cell from the baseline approximates the glyph's
                            // vertical centre.
                            canvas.drawBitmap(it, x + cell / 2f - spriteSize / 2f, y - cell * 0.35f - spriteSize / 2f, spritePaint)
                        }
                        // The head uses the fixed pale headPaint colour, not glyphColor.
                        canvas.drawText(glyph[cIdx], row, 1, x, y, headPaint)
                    } else {
                        // Fading green trail, linear alpha falloff.
                        val t = 1f - (k.toFloat() / trail)
                        val a = (255f * t).toInt().coerceIn(20, 255)
                        textPaint.color = Color.rgb(
                            (gR * t * 0.6f).toInt().coerceIn(0, 255),
                            (gG * t).toInt().coerceIn(0, 255),
                            (gB * t * 0.6f).toInt().coerceIn(0, 255)
                        )
                        textPaint.alpha = a
                        canvas.drawText(glyph[cIdx], row, 1, x, y, textPaint)
                    }
                }
            }

            // Edge vignette.
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), vignettePaint)
        }
    }
}
