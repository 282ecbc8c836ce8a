/*
 * Spawns, moves and draws touch particles on a Canvas from a fixed pool of MAX preallocated
 * Particle objects, with a stack of free indices. Touch input from onDown and onMove goes through
 * emit, which picks ring, sparkle or burst spawning from settings.type; each spawn pops a free
 * index, and kill pushes it back. update(dt) ages, moves and slows live particles and frees
 * expired ones, so particles are only recycled when update runs. draw just reads particle state
 * and fades each particle by its remaining life. When the stack is empty, new particles are
 * dropped without error.
 */
package com.ralmelin.wallplayz.touch

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode

import com.ralmelin.wallplayz.settings.ColorMode
import com.ralmelin.wallplayz.settings.TouchSettings

import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.random.Random

/**
 * 2D touch effects: Ripple, Magic Touch, Colorful, Magic Fluid.
 */
class TouchEffectEngine {

    /** Live settings snapshot. */
    var settings: TouchSettings = TouchSettings()

    /** Accent color used for [ColorMode.MATCH]. */
    var accent: Int = 0xFF00E5FF.toInt()

    /**
     * True once at least one slot has been popped from freeStack and not yet returned.
     */
    fun hasActive(): Boolean = freeTop < MAX

    // ---- Object pool (all storage pre-allocated; no per-frame allocation) ----
    private class Particle {
        var alive = false
        var kind = 0
        var x = 0f; var y = 0f
        var vx = 0f; var vy = 0f     // physics velocity (dot motion)
        var color = 0
        var size = 0f                // dot radius / ring radius
        var baseSize = 0f
        var ringGrowth = 0f          // extra radius added by life progress (ring)
        var maxLife = 1f
        var life = 0f
        var startAlpha = 1f
        /**
         * Pool index of this particle, so kill can push it back onto freeStack.
         */
        var slot = 0
        fun reset(kind: Int, x: Float, y: Float, vx: Float, vy: Float, color: Int) {
            this.kind = kind; this.x = x; this.y = y; this.vx = vx; this.vy = vy
            this.color = color; life = 0f
        }
    }

    companion object {
        private const val MAX = 512
        private const val DOT = 0
        private const val RING = 1
    }

    private val pool = Array(MAX) { Particle() }
    // LIFO free-list: free-index stack (no per-frame list allocation).
    private val freeStack = IntArray(MAX) { it }
    /**
     * Entries freeStack[0 until freeTop] are the free indices; the count starts full at MAX.
     */
    private var freeTop = MAX

    // Reusable paint — reconfigured per particle, never allocated per frame.
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // ADD blending makes overlapping particles brighten rather than cover each other.
        xfermode = PorterDuffXfermode(PorterDuff.Mode.ADD); style = Paint.Style.FILL
    }
    private val corePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.ADD); style = Paint.Style.FILL
    }
    private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.ADD); style = Paint.Style.STROKE
    }

    private val palette = intArrayOf(
        0xFFFF2E97.toInt(), 0xFF00E5FF.toInt(), 0xFF7C4DFF.toInt(),
        0xFF22C55E.toInt(), 0xFFF97316.toInt(), 0xFFFFE066.toInt()
    )

    // ----------------------------- input -----------------------------

    fun onDown(x: Float, y: Float) = emit(x, y, 0f, 0f, interpolate = true)

    fun onMove(fromX: Float, fromY: Float, toX: Float, toY: Float) {
        if (settings.type == TouchEffectType.NONE) return
        val dist = hypot(toX - fromX, toY - fromY)
        // Smaller spacing at higher intensity -> denser, trailing effect. Bounded steps.
        val spacing = (14f - settings.intensity * 8f).coerceAtLeast(4f)
        // Example: intensity 0.5 gives spacing 14 - 4 = 10 px, so a 35 px move gives 3 emits; zero
        // distance still emits once, and long moves cap at 24.
        val steps = (dist / spacing).toInt().coerceIn(1, 24)
        val vx = toX - fromX; val vy = toY - fromY
        for (i in 1..steps) {
            val t = i / steps.toFloat()
            // Points run from t = 1/steps to 1, so the start point is not emitted again; the whole
            // move delta is passed as the velocity seed.
            emit(fromX + vx * t, fromY + vy * t, vx, vy, interpolate = false)
        }
    }

    /** Advance physics by [dt]. */
    fun update(dt: Float) {
        for (p in pool) {
            if (!p.alive) continue
            p.life += dt
            // An expired particle is freed before it is moved, so it is not drawn this frame.
            if (p.life >= p.maxLife) { kill(p); continue }
            p.x += p.vx * dt; p.y += p.vy * dt
            // Drag is applied once per call whatever dt is, so the slowdown depends on the update
            // rate.
            val drag = 0.92f
            p.vx *= drag; p.vy *= drag
            // Ring radius grows linearly from baseSize to baseSize + ringGrowth over its life.
            if (p.kind == RING) p.size = p.baseSize + (p.life / p.maxLife) * p.ringGrowth
        }
    }

    /** Draws all live particles onto [canvas]. */
    fun draw(canvas: Canvas) {
        for (p in pool) {
            if (!p.alive) continue
            // f falls from 1 at spawn to 0 at maxLife, so alpha fades linearly.
            val f = 1f - p.life / p.maxLife
            val a = (p.startAlpha * f).coerceIn(0f, 1f)
            if (p.kind == RING) {
                ringPaint.color = p.color; ringPaint.alpha = (a * 255).toInt()
                ringPaint.strokeWidth = 3f + settings.intensity * 4f
                canvas.drawCircle(p.x, p.y, p.size, ringPaint)
            } else {
                // Faint halo at 2.4 times the radius, drawn under a brighter core.
                glowPaint.color = p.color; glowPaint.alpha = (a * 90).toInt()
                canvas.drawCircle(p.x, p.y, p.size * 2.4f, glowPaint)
                corePaint.color = p.color; corePaint.alpha = (a * 220).toInt()
                canvas.drawCircle(p.x, p.y, p.size, corePaint)
            }
        }
    }

    fun reset() {
        for (p in pool) p.alive = false
        freeTop = MAX
        // Refills the stack with every index, so all slots are free again.
        for (i in 0 until MAX) freeStack[i] = i
    }

    // ----------------------------- spawning -----------------------------

    private fun emit(x: Float, y: Float, vx: Float, vy: Float, interpolate: Boolean) {
        when (settings.type) {
            TouchEffectType.NONE -> return
            TouchEffectType.RIPPLE -> spawnRing(x, y)
            // A press (interpolate true) spawns more particles than each interpolated move point.
            TouchEffectType.MAGIC -> spawnSparkles(x, y, vx, vy, if (interpolate) 6 else 2)
            TouchEffectType.COLORFUL, TouchEffectType.MAGIC_FLUID ->
                spawnBurst(x, y, vx, vy, if (interpolate) 14 else 4)
        }
    }

    private fun radiusBase(): Float = 3f + settings.size * 12f

    private fun spawnRing(x: Float, y: Float) {
        val p = spawn() ?: return
        p.reset(RING, x, y, 0f, 0f, color())
        p.baseSize = radiusBase()
        p.size = p.baseSize
        // Example: size 0.5 gives growth 200 px and a life of 1.0 s.
        p.ringGrowth = 90f + settings.size * 220f       // expand outward as it fades
        p.maxLife = 0.7f + settings.size * 0.6f
        p.startAlpha = 0.9f
    }

    private fun spawnSparkles(x: Float, y: Float, vx: Float, vy: Float, count: Int) {
        // Example: count 6 at intensity 0.5 gives 6 sparkles; at least 1 is always attempted.
        val n = (count * (0.5f + settings.intensity)).toInt().coerceAtLeast(1)
        repeat(n) {
            // The return leaves the whole function, so the remaining sparkles are skipped once the
            // pool is empty.
            val p = spawn() ?: return
            p.reset(DOT, x + (Random.nextFloat() - 0.5f) * 40f, y + (Random.nextFloat() - 0.5f) * 40f,
                vx * 0.2f + (Random.nextFloat() - 0.5f) * 60f, vy * 0.2f + (Random.nextFloat() - 0.5f) * 60f,
                color())
            p.baseSize = radiusBase() * (0.4f + Random.nextFloat() * 0.5f)
            p.size = p.baseSize
            p.maxLife = 0.4f + Random.nextFloat() * 0.5f
            p.startAlpha = 0.9f
        }
    }

    private fun spawnBurst(x: Float, y: Float, vx: Float, vy: Float, count: Int) {
        // At least 2 burst particles are attempted per emit.
        val n = (count * (0.5f + settings.intensity)).toInt().coerceAtLeast(2)
        repeat(n) {
            val p = spawn() ?: return
            // About 2π, so each particle flies in a random direction around the point.
            val ang = Random.nextFloat() * 6.2832f
            val speed = 60f + Random.nextFloat() * 220f * settings.intensity
            p.reset(DOT, x, y, vx * 0.3f + cos(ang) * speed, vy * 0.3f + sin(ang) * speed, color())
            p.baseSize = radiusBase() * (0.5f + Random.nextFloat() * 0.8f)
            p.size = p.baseSize
            p.maxLife = 0.5f + Random.nextFloat() * 0.7f
            p.startAlpha = 1f
        }
    }

    private fun color(): Int = when (settings.colorMode) {
        ColorMode.SINGLE -> settings.color
        // Random hue, with high saturation and full brightness.
        ColorMode.RAINBOW -> Color.HSVToColor(floatArrayOf(Random.nextFloat() * 360f, 0.9f, 1f))
        ColorMode.PALETTE -> palette[Random.nextInt(palette.size)]
        ColorMode.MATCH -> accent
    }

    // ----------------------------- pool internals -----------------------------

    private fun spawn(): Particle? {
        if (freeTop == 0) return null
        // LIFO pop: the most recently freed slot is reused first.
        val idx = freeStack[--freeTop]
        val p = pool[idx]; p.slot = idx; p.alive = true
        return p
    }

    private fun kill(p: Particle) {
        // Guards against pushing the same slot twice, which would let two spawns share one
        // particle.
        if (!p.alive) return
        p.alive = false
        freeStack[freeTop++] = p.slot
    }
}
