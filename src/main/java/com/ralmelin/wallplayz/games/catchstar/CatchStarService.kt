/*
 * A live wallpaper game in which stars fall from the top and the player drags a basket along the
 * bottom to catch them. The service creates one inner engine that keeps each star in a slot of
 * parallel fixed-size arrays, with sAlive marking the slots in use. onSurfaceReady must run before
 * play, because it sizes the basket, text and star path from the surface and resets or clears the
 * round. After that, onUpdate moves the timers, basket and stars, and onDrawFrame paints the same
 * state. Touch only moves the basket target or restarts after game over, and the best score is
 * kept through store() under "star_best".
 */
package com.ralmelin.wallplayz.games.catchstar

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.graphics.Typeface
import android.view.MotionEvent
import com.ralmelin.wallplayz.engine.CanvasWallpaperService
import com.ralmelin.wallplayz.games.theme.GameThemeManager
import kotlin.math.abs
import kotlin.random.Random

/**
 * Caps how many stars can be alive at once; spawn() does nothing while every slot is busy.
 */
private const val MAX_STARS = 12
private const val GOLD = 0xFFFFD24A.toInt()
/**
 * Both the starting life count and the number of life icons drawn in the HUD.
 */
private const val LIVES = 3

/**
 * Catch the Star — themed falling-star catcher.
 *
 * The player drags a star "basket" along the bottom edge to catch falling
 * five-pointed stars. Every 7th star is gold and worth 3 points. Miss 3
 * stars and it's game over. Survive the speeding-up drop, chase the best.
 *
 * Difficulty and auto-restart come from the current game theme.
 */
class CatchStarService : CanvasWallpaperService() {

    override fun prefsName(): String = GameThemeManager.PREFS

    override fun onCreateEngine(): Engine = StarEngine()

    private inner class StarEngine : CanvasEngine(defaultFps = 60) {

        private var theme = GameThemeManager.default()
        override val useTouchEffects: Boolean = false
        override fun accentColor(): Int = theme.palette.accent

        private var started = false
        private var best = 0
        // Counts spawns since the last reset; it drives the every-7th gold rule and hides the
        // opening hint after the first star.
        private var starsSpawned = 0

        // ── entities ─────────────────────────────────────────────────────
        private val sx = FloatArray(MAX_STARS)
        private val sy = FloatArray(MAX_STARS)
        // Set at spawn to between 0.85 and 1.25, so stars fall at slightly different speeds.
        private val svy = FloatArray(MAX_STARS)        // fall speed multiplier jitter
        private val srot = FloatArray(MAX_STARS)
        // Spin in degrees per second, between -110 and 110.
        private val svrot = FloatArray(MAX_STARS)
        private val ssize = FloatArray(MAX_STARS)
        private val sGold = BooleanArray(MAX_STARS)
        private val sAlive = BooleanArray(MAX_STARS)

        private var score = 0
        private var lives = LIVES
        private var gameOver = false
        // Seconds until the next spawn; a fresh game drops its first star after 0.8 s.
        private var spawnTimer = 0.8f
        private var restartTimer = 0f
        private var catchFlash = 0f
        private var flashX = 0f
        private var missFlash = 0f

        // basket, sized from the surface width
        private var basketX = 0f
        private var basketTargetX = 0f
        private var basketHalf = 90f      // computed on surface
        private var catchY = 0f           // y where stars are caught
        private val starPath = Path()

        private val bgPaint = Paint()
        private val starPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val basketPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
        }
        private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
        private val missPaint = Paint()
        private val scorePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }
        private val statusPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }
        private val lifePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val sb = StringBuilder(24)

        override fun onBecameVisible() {
            theme = GameThemeManager.load(this@CatchStarService)
            // Rebuilt here as well as on surface creation so a theme change takes effect when the
            // wallpaper is shown again.
            bgPaint.shader = LinearGradient(0f, 0f, 0f, height.toFloat(),
                intArrayOf(lighten(theme.palette.background), theme.palette.background), null, Shader.TileMode.CLAMP)
        }

        override fun onSurfaceReady(w: Int, h: Int) {
            theme = GameThemeManager.load(this@CatchStarService)
            best = store().int("star_best", 0)
            // For example, w = 1080 gives a half-width of 91.8 px and a stroke width of about 13
            // px.
            basketHalf = w * 0.085f
            catchY = h * 0.86f
            basketX = w / 2f; basketTargetX = basketX
            basketPaint.strokeWidth = w * 0.012f
            ringPaint.strokeWidth = w * 0.008f
            scorePaint.textSize = w * 0.09f
            statusPaint.textSize = w * 0.045f

            // five-point star, outer radius 1 (scaled per star via canvas scale)
            starPath.reset()
            val points = 5
            // Walks 10 vertices 36° apart from straight up, alternating outer radius 1 and inner
            // radius 0.42, which traces a unit five-point star centred on the origin.
            for (i in 0 until points * 2) {
                val r = if (i % 2 == 0) 1f else 0.42f
                val a = Math.toRadians(-90.0 + i * 180.0 / points)
                val px = (Math.cos(a) * r).toFloat()
                val py = (Math.sin(a) * r).toFloat()
                if (i == 0) starPath.moveTo(px, py) else starPath.lineTo(px, py)
            }
            starPath.close()

            bgPaint.shader = LinearGradient(
                0f, 0f, 0f, h.toFloat(),
                intArrayOf(lighten(theme.palette.background), theme.palette.background),
                null, Shader.TileMode.CLAMP
            )

            // Only the first surface starts a full game; later surface changes clear the falling
            // stars but keep the score and lives.
            if (!started) { started = true; reset() } else { sAlive.fill(false) }
            basketX = w / 2f; basketTargetX = basketX
        }

        private fun reset() {
            sAlive.fill(false)
            score = 0; lives = LIVES; gameOver = false
            starsSpawned = 0; spawnTimer = 0.8f; restartTimer = 0f
            catchFlash = 0f; missFlash = 0f
        }

        override fun onTouchInput(ev: MotionEvent) {
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // A tap during game over restarts the game and leaves the basket target where
                    // it was.
                    if (gameOver) reset() else basketTargetX = ev.x
                }
                MotionEvent.ACTION_MOVE -> basketTargetX = ev.x
            }
        }

        private fun difficultyMult(): Float = when (theme.difficulty) {
            // Difficulty 0 gives 0.7, 1 gives 1, and any other value gives 1.3. The multiplier
            // speeds up both spawning and falling.
            0 -> 0.7f; 1 -> 1f; else -> 1.3f
        }

        override fun onUpdate(dt: Float) {
            // Each flash starts at 1. The catch ring fades in 0.4 s and the miss strip in about
            // 0.56 s.
            catchFlash = (catchFlash - dt * 2.5f).coerceAtLeast(0f)
            missFlash = (missFlash - dt * 1.8f).coerceAtLeast(0f)

            // smooth basket chase
            val tx = basketTargetX.coerceIn(basketHalf, width - basketHalf)
            // Eases toward the clamped target. At 60 fps, 14·dt ≈ 0.23, so the basket closes about
            // 23% of the gap each frame. minOf caps the step at 1, so a long frame snaps to the
            // target instead of overshooting it.
            basketX += (tx - basketX) * minOf(1f, 14f * dt)

            // While the game is over, the basket and flashes still animate, but nothing spawns or
            // falls. Auto-restart fires once more than 4 s have passed.
            if (gameOver) {
                if (theme.autoRestart) {
                    restartTimer += dt
                    if (restartTimer > 4f) reset()
                }
                return
            }

            // spawn
            spawnTimer -= dt
            if (spawnTimer <= 0f) {
                spawn()
                // The base interval shrinks by 0.012 s per point down to 0.5 s, which it reaches
                // at score 55. It is then divided by difficulty and jittered by ±15%. At score 0
                // on normal, the next star comes in 0.98 to 1.32 s.
                val base = (1.15f - score * 0.012f).coerceAtLeast(0.5f)
                spawnTimer = base / difficultyMult() * (0.85f + Random.nextFloat() * 0.3f)
            }

            // Pixels per second. The height fraction grows by 0.0022 per point from 0.16 and is
            // capped at 0.34 before difficulty applies. With h = 2000, score 0 and normal
            // difficulty, stars fall at 320 px/s times their own jitter.
            val fall = height * (0.16f + score * 0.0022f).coerceAtMost(0.34f) * difficultyMult()
            for (i in 0 until MAX_STARS) {
                if (!sAlive[i]) continue
                sy[i] += fall * svy[i] * dt
                srot[i] += svrot[i] * dt
                // catch
                if (sy[i] >= catchY - ssize[i] && sy[i] <= catchY + ssize[i] * 1.5f &&
                    abs(sx[i] - basketX) <= basketHalf + ssize[i] * 0.4f
                ) {
                    // A catch means the centre lies between one size above catchY and 1.5 sizes
                    // below it, and horizontally within basketHalf plus 0.4 size. Gold scores 3
                    // and others score 1.
                    score += if (sGold[i]) 3 else 1
                    catchFlash = 1f; flashX = sx[i]; sAlive[i] = false
                    // Skips the miss test, so a caught star never costs a life.
                    continue
                }
                // missed
                if (sy[i] > height + ssize[i]) {
                    // A star counts as missed once its centre is more than its own size below the
                    // bottom edge. Best is saved only when the final score beats it.
                    sAlive[i] = false; lives--; missFlash = 1f
                    if (lives <= 0) {
                        gameOver = true
                        if (score > best) { best = score; store().put("star_best", best) }
                    }
                }
            }
        }

        private fun spawn() {
            // Takes the first free slot. If none is free, nothing spawns and starsSpawned does not
            // advance.
            for (i in 0 until MAX_STARS) if (!sAlive[i]) {
                sAlive[i] = true
                starsSpawned++
                sGold[i] = (starsSpawned % 7 == 0)
                // Gold stars use 0.04 of the width and others 0.028, each with ±15% jitter.
                ssize[i] = width * (if (sGold[i]) 0.04f else 0.028f) * (0.85f + Random.nextFloat() * 0.3f)
                // Uses the same x range the basket centre is clamped to, so every star can be
                // reached.
                sx[i] = basketHalf + Random.nextFloat() * (width - basketHalf * 2f)
                // Starts two sizes above the top so the star slides in from off-screen.
                sy[i] = -ssize[i] * 2f
                svy[i] = 0.85f + Random.nextFloat() * 0.4f
                srot[i] = Random.nextFloat() * 360f
                svrot[i] = (Random.nextFloat() - 0.5f) * 220f
                return
            }
        }

        override fun onDrawFrame(canvas: Canvas) {
            val p = theme.palette
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), bgPaint)

            // miss flash strip along the bottom
            if (missFlash > 0f) {
                // Alpha goes from 60 down to 0 as missFlash decays, over a fixed RGB colour.
                missPaint.color = (((missFlash * 60f).toInt().coerceIn(0, 255)) shl 24) or 0xFF5252
                canvas.drawRect(0f, height * 0.9f, width.toFloat(), height.toFloat(), missPaint)
            }

            // stars
            for (i in 0 until MAX_STARS) {
                if (!sAlive[i]) continue
                val accent = if (sGold[i]) GOLD else p.secondary
                canvas.save()
                canvas.translate(sx[i], sy[i])
                canvas.rotate(srot[i])
                // Scaling by the star size turns the unit path and the glow radius of 1.7 into
                // pixels. save and restore keep each star's transform separate.
                canvas.scale(ssize[i], ssize[i])
                glowPaint.color = accent; glowPaint.alpha = 70
                canvas.drawCircle(0f, 0f, 1.7f, glowPaint)
                starPaint.color = accent
                canvas.drawPath(starPath, starPaint)
                canvas.restore()
            }

            // catch flash ring
            if (catchFlash > 0f) {
                ringPaint.color = p.accent
                ringPaint.alpha = (catchFlash * 200f).toInt().coerceIn(0, 255)
                // The radius grows as the flash fades, from 0.28·basketHalf at 1 to
                // 1.68·basketHalf at 0.
                val r = (1.2f - catchFlash) * basketHalf * 1.4f
                canvas.drawCircle(flashX, catchY, r, ringPaint)
            }

            // basket
            basketPaint.color = p.primary
            // Android measures angles clockwise from 3 o'clock, so sweeping from 20° to 160° draws
            // the lower part of the oval as a cup around catchY.
            canvas.drawArc(
                basketX - basketHalf, catchY - basketHalf * 0.55f,
                basketX + basketHalf, catchY + basketHalf * 0.9f,
                20f, 140f, false, basketPaint
            )
            // basket rim dots
            lifePaint.color = p.primary
            // Dots sit at the oval's left and right edges to cap the cup.
            canvas.drawCircle(basketX - basketHalf, catchY + basketHalf * 0.17f, basketPaint.strokeWidth * 0.9f, lifePaint)
            canvas.drawCircle(basketX + basketHalf, catchY + basketHalf * 0.17f, basketPaint.strokeWidth * 0.9f, lifePaint)

            // HUD
            scorePaint.color = p.textPrimary
            // Reusing sb and drawing a CharSequence range avoids making a new String every frame.
            sb.setLength(0); sb.append(score)
            canvas.drawText(sb, 0, sb.length, width / 2f, height * 0.12f, scorePaint)

            // life stars
            val lr = width * 0.018f
            for (i in 0 until LIVES) {
                // Lives still held are drawn in gold; lost ones use the grid colour at alpha 160.
                lifePaint.color = if (i < lives) GOLD else withAlpha(p.grid, 160)
                canvas.save()
                // With 3 lives, the offsets i − 1 are −1, 0 and 1, times lr·3.2, which centres the
                // icons.
                canvas.translate(width / 2f + (i - (LIVES - 1) / 2f) * lr * 3.2f, height * 0.145f)
                canvas.scale(lr, lr)
                canvas.drawPath(starPath, lifePaint)
                canvas.restore()
            }

            statusPaint.color = p.textSecondary
            if (gameOver) {
                statusPaint.color = p.textPrimary
                sb.setLength(0); sb.append("Game over  ·  Score ").append(score)
                canvas.drawText(sb, 0, sb.length, width / 2f, height * 0.46f, statusPaint)
                sb.setLength(0); sb.append("Best ").append(best).append("  ·  Tap to play again")
                canvas.drawText(sb, 0, sb.length, width / 2f, height * 0.46f + statusPaint.textSize * 1.5f, statusPaint)
            } else if (score == 0 && starsSpawned <= 1) {
                // Shown only until a second star has spawned and while the score is still 0.
                canvas.drawText("Drag to catch the falling stars", width / 2f, height * 0.46f, statusPaint)
            } else {
                sb.setLength(0); sb.append("Best ").append(best)
                canvas.drawText(sb, 0, sb.length, width / 2f, height * 0.185f, statusPaint)
            }
        }

        // Replaces the alpha byte and keeps the RGB.
        private fun withAlpha(color: Int, a: Int) = (color and 0x00FFFFFF) or (a shl 24)

        // Brightens the gradient's top colour, raising blue a little more than red and green, with
        // each channel clamped at 255.
        private fun lighten(color: Int): Int {
            val r = (Color.red(color) + 18).coerceAtMost(255)
            val g = (Color.green(color) + 18).coerceAtMost(255)
            val b = (Color.blue(color) + 26).coerceAtMost(255)
            return Color.rgb(r, g, b)
        }
    }
}
