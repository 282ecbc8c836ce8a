/*
 * Runs a GPU fluid simulation as a live wallpaper: touches and timed random splats inject velocity
 * and coloured dye into ping-pong framebuffers, step advances the field through a
 * pressure-projection pipeline each frame, and the dye texture is then drawn over a background
 * colour. Settings are reread from the preference store on GL setup, on becoming visible and on
 * resize, while texture formats are chosen once by chooseFormats. Framebuffers exist only between
 * initFramebuffers and deleteFramebuffers, and fbReady is checked by the frame, touch and seeding
 * paths before any of them touch the textures.
 */
package com.ralmelin.wallplayz.wallpapers.fluid

import android.graphics.Color
import android.opengl.GLES20
import android.opengl.GLES30
import android.util.Log
import android.view.MotionEvent

import com.ralmelin.wallplayz.engine.GLWallpaperService
import com.ralmelin.wallplayz.util.GlDoubleFbo
import com.ralmelin.wallplayz.util.GlFbo
import com.ralmelin.wallplayz.util.GlProgram
import com.ralmelin.wallplayz.util.GlUtils

import kotlin.math.min
import kotlin.random.Random

/**
 * GPU fluid simulation (GLES2 + half-float FBOs). Each frame:
 *
 *   curl → vorticity → divergence → pressure Jacobi → gradient-subtract →
 *   advect velocity → advect dye → brightness-scaled display to screen.
 *
 * The dyes are tinted from the user's palette (or a random colour in "random" mode).
 */
class FluidSimulationService : GLWallpaperService() {

    /**
     * Supplies the PREFS name to the base wallpaper service.
     */
    override fun prefsName() = PREFS

    override fun onCreateEngine(): Engine = FluidEngine()

    /**
     * Each engine instance owns its own programs, framebuffers and touch state, so nothing here is
     * shared between engines.
     */
    private inner class FluidEngine : GLEngine(60) {

        private lateinit var copyP: GlProgram
        private lateinit var clearP: GlProgram
        private lateinit var splatP: GlProgram
        private lateinit var advectP: GlProgram
        private lateinit var divergenceP: GlProgram
        private lateinit var curlP: GlProgram
        private lateinit var vorticityP: GlProgram
        private lateinit var pressureP: GlProgram
        private lateinit var gradientP: GlProgram
        private lateinit var displayP: GlProgram
        private var quad = 0

        // True only while every framebuffer below exists; set at the end of initFramebuffers and
        // cleared in deleteFramebuffers.
        private var fbReady = false
        // Dye is sized from dyeResolution, while velocity, divergence, curl and pressure all share
        // the smaller simResolution grid.
        private lateinit var dye: GlDoubleFbo
        private lateinit var velocity: GlDoubleFbo
        private lateinit var divergence: GlFbo
        private lateinit var curlFbo: GlFbo
        // Pressure is kept from frame to frame and only scaled down by PRESSURE before each solve,
        // rather than being reset.
        private lateinit var pressure: GlDoubleFbo

        /** Render-target formats, chosen at GL setup by what the device supports. */
        private var texInternalFormat = GLES30.GL_RGBA16F
        private var texType = GLES30.GL_HALF_FLOAT

        /** Last position of each active touch point, for drag splats. */
        private val pointers = HashMap<Int, FloatArray>()
        // 1 picks a random palette entry, 2 always uses the first entry, and any other value uses
        // a random fully saturated hue.
        private var colorMode = 0
        private var idleEnabled = true
        // Seconds between automatic splats; idleTimer counts down towards the next one.
        private var idleInterval = 3.5f
        private var idleTimer = 0f

        // Defaults, refreshed in loadSettings.
        private var simResolution = 128
        private var dyeResolution = 512
        private var pressureIterations = 20
        private var velocityDissipation = 0.2f
        private var densityDissipation = 1.0f
        private var curlAmount = 30f
        private var splatRadius = 0.25f
        private var splatForce = 6000f
        private var brightness = 1.0f
        private var palette = DEF_PALETTE
        // Background colour channels in the range 0 to 1, added under the dye in the display pass.
        private var bgR = 0f; private var bgG = 0f; private var bgB = 0f

        // Compiles every shader against the shared vertex shader and picks render-target formats;
        // the framebuffers are sized later in onResize.
        override fun onGlReady() {
            copyP = GlProgram(VERT, COPY)
            clearP = GlProgram(VERT, CLEAR)
            splatP = GlProgram(VERT, SPLAT)
            advectP = GlProgram(VERT, ADVECT)
            divergenceP = GlProgram(VERT, DIVERGENCE)
            curlP = GlProgram(VERT, CURL)
            vorticityP = GlProgram(VERT, VORTICITY)
            pressureP = GlProgram(VERT, PRESSURE_SH)
            gradientP = GlProgram(VERT, GRADIENT)
            displayP = GlProgram(VERT, DISPLAY)
            quad = GlUtils.fullscreenQuad()
            GLES20.glDisable(GLES20.GL_BLEND)
            chooseFormats()
            loadSettings()
        }

        override fun onBecameVisible() { loadSettings() }

        // Settings are reloaded before allocation so a changed quality level takes effect in the
        // new texture sizes.
        override fun onResize(width: Int, height: Int) {
            loadSettings()
            initFramebuffers()
            // Restarts the idle countdown so the first automatic splat waits a full interval after
            // the seeding burst.
            idleTimer = idleInterval
            // Seed the fluid so the wallpaper is alive even with zero touch.
            multipleSplats(Random.nextInt(8) + 6)
        }

        // The lateinit framebuffers are only read when fbReady is set, so releasing before the
        // first resize does nothing.
        override fun onReleaseGl() { if (fbReady) deleteFramebuffers() }

        /** Read the (possibly changed) settings and size the resolutions. */
        private fun loadSettings() {
            // Every key has a default, so a missing preference leaves the matching field at the
            // value given here.
            val s = store()
            when (s.int("quality", 1)) {
                0 -> { simResolution = 96; dyeResolution = 384; pressureIterations = 12 }
                2 -> { simResolution = 160; dyeResolution = 768; pressureIterations = 28 }
                else -> { simResolution = 128; dyeResolution = 512; pressureIterations = 20 }
            }
            velocityDissipation = s.float("velocity_dissipation", 0.2f)
            densityDissipation = s.float("density_dissipation", 1.0f)
            curlAmount = s.float("curl", 30f)
            splatRadius = s.float("splat_radius", 0.25f)
            splatForce = s.float("splat_force", 6000f)
            brightness = s.float("brightness", 1.0f)
            colorMode = s.int("color_mode", 0)
            idleEnabled = s.bool("idle_enabled", true)
            idleInterval = s.float("idle_interval", 3.5f)

            // Clamped to 1..8 entries, so the palette is never empty; slots past the default list
            // fall back to the first default tint.
            val n = s.int("palette_count", DEF_PALETTE.size).coerceIn(1, 8)
            palette = IntArray(n) { i ->
                s.int("fluid_color_$i", if (i in DEF_PALETTE.indices) DEF_PALETTE[i] else DEF_PALETTE[0])
            }
            val bg = s.int("bg_color", Color.BLACK)
            // Color.red and friends give 0..255, so dividing by 255 maps each channel to 0..1 for
            // the shader.
            bgR = Color.red(bg) / 255f; bgG = Color.green(bg) / 255f; bgB = Color.blue(bg) / 255f
        }

        override fun onDrawFrame(dtSec: Float, idle: Boolean) {
            // Nothing is drawn until onResize has allocated the framebuffers.
            if (!fbReady) return
            // Caps the step at one 60 Hz frame: a 0.05 s stall still advances only 0.016666 s,
            // which keeps advection from jumping far.
            val dt = min(dtSec, 0.016666f) // clamp huge deltas.

            if (idleEnabled) {
                idleTimer -= dt
                if (idleTimer <= 0f) {
                    // The next idle splat comes after the interval plus up to two random seconds,
                    // e.g. 3.5 to 5.5 s with the default.
                    idleTimer = idleInterval + Random.nextFloat() * 2f
                    multipleSplats(1)
                }
            }

            // Simulation runs before display so the screen shows this frame's dye.
            step(dt)

            // Display pass: background plus brightness-scaled dye.
            GLES20.glDisable(GLES20.GL_BLEND)
            displayP.use()
            // After step swaps, dye.read holds the newest dye; attach's return value is passed as
            // the sampler unit.
            displayP.u1i("uTexture", dye.read.attach(0))
            displayP.u1f("brightness", brightness)
            displayP.u3f("bgColor", bgR, bgG, bgB)
            // A null target draws to the screen's default framebuffer.
            blit(null)
        }

        // ---- Touch input ----
        override fun onGlTouch(e: MotionEvent) {
            // Dividing by a zero size would give infinite coordinates, and splats need the
            // framebuffers.
            if (width == 0 || height == 0 || !fbReady) return
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                    val i = e.actionIndex
                    val id = e.getPointerId(i)
                    val x = e.getX(i) / width
                    // Touch y grows downward but texture v grows upward, so y is flipped to keep
                    // splats under the finger.
                    val y = 1f - e.getY(i) / height
                    // Stored by pointer id rather than index, because indices shift when other
                    // fingers lift.
                    pointers[id] = floatArrayOf(x, y)
                    // A press adds dye with zero velocity; only dragging pushes the fluid.
                    splat(x, y, 0f, 0f, generateColor())
                }
                MotionEvent.ACTION_MOVE -> {
                    for (i in 0 until e.pointerCount) {
                        val id = e.getPointerId(i)
                        val x = e.getX(i) / width
                        val y = 1f - e.getY(i) / height
                        val last = pointers[id]
                        if (last != null) {
                            // Movement in normalised units times splatForce: a drag of 1% of the
                            // width with the default 6000 gives dx = 60.
                            val dx = (x - last[0]) * splatForce
                            val dy = (y - last[1]) * splatForce
                            splat(x, y, dx, dy, generateColor())
                        }
                        // Stored even when no previous point existed, so a pointer first seen
                        // during a move begins pushing on the next move.
                        pointers[id] = floatArrayOf(x, y)
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_CANCEL -> {
                    // For every up variant, actionIndex names the pointer that left, so only that
                    // finger's last position is dropped.
                    pointers.remove(e.getPointerId(e.actionIndex))
                }
            }
        }

        // ---- Setup helpers ----

        private fun chooseFormats() {
            // Tries GLES3 half-float first, then the OES half-float extension, then plain bytes,
            // keeping the first format the probe accepts.
            if (GlUtils.probeFormat(GLES30.GL_RGBA16F, GLES30.GL_HALF_FLOAT)) {
                texInternalFormat = GLES30.GL_RGBA16F; texType = GLES30.GL_HALF_FLOAT
            } else if (GlUtils.probeFormat(GLES20.GL_RGBA, GlUtils.GL_HALF_FLOAT_OES)) {
                // ES2-style half-float (OES) render targets.
                texInternalFormat = GLES20.GL_RGBA; texType = GlUtils.GL_HALF_FLOAT_OES
                Log.w(TAG, "Using ES2-style half-float (OES) render targets.")
            } else {
                // Last resort: 8-bit targets, with degraded quality.
                texInternalFormat = GLES20.GL_RGBA; texType = GLES20.GL_UNSIGNED_BYTE
                Log.w(TAG, "Half-float unsupported; 8-bit fallback (degraded).")
            }
        }

        /** Correct texel resolution so pixels stay square across orientations. */
        private fun getResolution(resolution: Int): IntArray {
            // For 1080x2400 with 128: ar = 2.222, max = round(284.4) = 284, and portrait gives
            // 128x284.
            var ar = width.toFloat() / height
            if (ar < 1f) ar = 1f / ar
            val min = resolution
            val max = Math.round(resolution * ar)
            return if (width > height) intArrayOf(max, min) else intArrayOf(min, max)
        }

        private fun initFramebuffers() {
            // Reallocating on every resize frees the previous set first, so textures are not
            // leaked.
            if (fbReady) deleteFramebuffers()
            val sim = getResolution(simResolution)
            val dye = getResolution(dyeResolution)
            // this.dye is needed because the local val dye shadows the field.
            this.dye = GlUtils.createDoubleFbo(dye[0], dye[1], texInternalFormat, texType)
            velocity = GlUtils.createDoubleFbo(sim[0], sim[1], texInternalFormat, texType)
            divergence = GlUtils.createFbo(sim[0], sim[1], texInternalFormat, texType)
            curlFbo = GlUtils.createFbo(sim[0], sim[1], texInternalFormat, texType)
            pressure = GlUtils.createDoubleFbo(sim[0], sim[1], texInternalFormat, texType)
            fbReady = true
        }

        private fun deleteFramebuffers() {
            // Both halves of each double buffer are deleted, eight framebuffers and eight textures
            // in total.
            val fbos = intArrayOf(dye.read.fbo, dye.write.fbo, velocity.read.fbo, velocity.write.fbo,
                divergence.fbo, curlFbo.fbo, pressure.read.fbo, pressure.write.fbo)
            val texs = intArrayOf(dye.read.texture, dye.write.texture, velocity.read.texture,
                velocity.write.texture, divergence.texture, curlFbo.texture, pressure.read.texture,
                pressure.write.texture)
            GLES20.glDeleteFramebuffers(fbos.size, fbos, 0)
            GLES20.glDeleteTextures(texs.size, texs, 0)
            fbReady = false
        }

        /** Draw the shared quad into [target], or the screen when null. */
        private fun blit(target: GlFbo?) {
            // The screen case leaves viewport setup to bindDefaultFramebuffer; off-screen targets
            // get a viewport matching their own size.
            if (target == null) {
                bindDefaultFramebuffer()
            } else {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, target.fbo)
                GLES20.glViewport(0, 0, target.width, target.height)
            }
            GlUtils.drawQuad()
        }

        // ---- The 8-step pipeline ----

        private fun step(dt: Float) {
            // Passes replace texels rather than blend, so blending must be off.
            GLES20.glDisable(GLES20.GL_BLEND)
            // Texel size of the simulation grid, used by every pass here including dye advection,
            // where it scales the velocity lookup.
            val tx = velocity.read.texelX
            val ty = velocity.read.texelY

            // 1. Curl
            curlP.use()
            curlP.u2f("texelSize", tx, ty)
            curlP.u1i("uVelocity", velocity.read.attach(0))
            // Curl is needed by the vorticity pass, so it must be written first.
            blit(curlFbo)

            // 2. Vorticity
            vorticityP.use()
            vorticityP.u2f("texelSize", tx, ty)
            vorticityP.u1i("uVelocity", velocity.read.attach(0))
            vorticityP.u1i("uCurl", curlFbo.attach(1))
            vorticityP.u1f("curl", curlAmount)
            vorticityP.u1f("dt", dt)
            // Each pass writes the spare half and swaps, so the next pass reads the result just
            // produced.
            blit(velocity.write); velocity.swap()

            // 3. Divergence
            divergenceP.use()
            divergenceP.u2f("texelSize", tx, ty)
            divergenceP.u1i("uVelocity", velocity.read.attach(0))
            // Divergence is measured after vorticity so the projection removes divergence added by
            // that force.
            blit(divergence)

            // 4. Decay the previous pressure
            clearP.use()
            clearP.u1i("uTexture", pressure.read.attach(0))
            clearP.u1f("value", PRESSURE)
            // Scales last frame's pressure by 0.8 as the starting guess for the solver instead of
            // starting from zero.
            blit(pressure.write); pressure.swap()

            // 5. Jacobi pressure solve
            pressureP.use()
            pressureP.u2f("texelSize", tx, ty)
            pressureP.u1i("uDivergence", divergence.attach(0))
            // Each iteration reads the previous estimate and writes a new one; the swap leaves the
            // latest estimate in pressure.read.
            for (i in 0 until pressureIterations) {
                pressureP.u1i("uPressure", pressure.read.attach(1))
                blit(pressure.write); pressure.swap()
            }

            // 6. Gradient subtract
            gradientP.use()
            gradientP.u2f("texelSize", tx, ty)
            gradientP.u1i("uPressure", pressure.read.attach(0))
            gradientP.u1i("uVelocity", velocity.read.attach(1))
            // Subtracting the pressure gradient makes the velocity field approximately
            // divergence-free before it moves anything.
            blit(velocity.write); velocity.swap()

            // 7. Advect velocity
            advectP.use()
            advectP.u2f("texelSize", tx, ty)
            advectP.u1i("uVelocity", velocity.read.attach(0))
            // Both samplers read the same texture on unit 0, so velocity carries itself along.
            advectP.u1i("uSource", velocity.read.attach(0))
            advectP.u1f("dt", dt)
            advectP.u1f("dissipation", velocityDissipation)
            blit(velocity.write); velocity.swap()

            // 8. Advect dye (by the fresh velocity)
            advectP.u1i("uVelocity", velocity.read.attach(0))
            advectP.u1i("uSource", dye.read.attach(1))
            advectP.u1f("dissipation", densityDissipation)
            // Dye is moved by the velocity produced in the previous pass, not the one from the
            // start of the frame.
            blit(dye.write); dye.swap()
        }

        // ---- Splats (density blobs that disturb the velocity field) ----

        private fun splat(x: Float, y: Float, dx: Float, dy: Float, color: FloatArray) {
            splatP.use()

            // The velocity splat adds (dx, dy) into the red and green channels, which hold the x
            // and y velocity.
            splatP.u1i("uTarget", velocity.read.attach(0))
            splatP.u1f("aspectRatio", width.toFloat() / height)
            splatP.u2f("point", x, y)
            splatP.u3f("color", dx, dy, 0f)
            // Default 0.25 becomes 0.0025; on a landscape screen with aspect 2 it is doubled to
            // 0.005 to offset the x stretch in the shader.
            splatP.u1f("radius", correctRadius(splatRadius / 100f))
            blit(velocity.write); velocity.swap()

            // Point, radius and aspect stay set on the program, so only the target texture and
            // colour change for the dye splat.
            splatP.u1i("uTarget", dye.read.attach(0))
            splatP.u3f("color", color[0], color[1], color[2])
            blit(dye.write); dye.swap()
        }

        private fun multipleSplats(amount: Int) {
            if (!fbReady) return
            for (i in 0 until amount) {
                // Scales the dim base colour by ten, so a palette channel of 255 gives 0.15 times
                // 10, that is 1.5, for a bright seed.
                val color = generateColor().also {
                    it[0] *= 10f; it[1] *= 10f; it[2] *= 10f
                }
                // Random position over the whole texture and each velocity component in [-500,
                // 500).
                splat(Random.nextFloat(), Random.nextFloat(),
                    1000f * (Random.nextFloat() - 0.5f), 1000f * (Random.nextFloat() - 0.5f), color)
            }
        }

        private fun correctRadius(radius: Float): Float {
            val aspectRatio = width.toFloat() / height
            // Portrait screens keep the radius unchanged.
            return if (aspectRatio > 1f) radius * aspectRatio else radius
        }

        // ---- Colour ----

        private fun generateColor(): FloatArray = when (colorMode) {
            // A palette entry is picked uniformly at random.
            1 -> scaledRgb(palette[Random.nextInt(palette.size)])
            2 -> scaledRgb(if (palette.isNotEmpty()) palette[0] else DEF_PALETTE[0])
            else -> hsvToRgb(Random.nextFloat(), 1f, 1f).also { c ->
                c[0] *= 0.15f; c[1] *= 0.15f; c[2] *= 0.15f // dim base
            }
        }

        // Every channel is scaled to at most 0.15, so a full 255 channel gives 0.15; repeated
        // splats build up brighter dye.
        private fun scaledRgb(argb: Int): FloatArray {
            val s = 0.15f
            return floatArrayOf(Color.red(argb) / 255f * s, Color.green(argb) / 255f * s,
                Color.blue(argb) / 255f * s)
        }

        // h in [0, 1) is split into six sectors; for h = 0.5, s = v = 1: i = 3, f = 0, p = 0, q =
        // 1, giving (0, 1, 1).
        private fun hsvToRgb(h: Float, s: Float, v: Float): FloatArray {
            val i = (h * 6).toInt()
            val f = h * 6 - i
            val p = v * (1 - s)
            val q = v * (1 - f * s)
            val t = v * (1 - (1 - f) * s)
            // The modulo keeps h = 1 in sector 0 instead of falling into the last case.
            return when (i % 6) {
                0 -> floatArrayOf(v, t, p)
                1 -> floatArrayOf(q, v, p)
                2 -> floatArrayOf(p, v, t)
                3 -> floatArrayOf(p, q, v)
                4 -> floatArrayOf(t, p, v)
                else -> floatArrayOf(v, p, q)
            }
        }

    }

    companion object {
        /**
         * Preference file name, also returned by prefsName.
         */
        const val PREFS = "wp_fluid"
        const val TAG = "FluidSim"

        /** Per-frame decay factor applied to the previous pressure field. */
        const val PRESSURE = 0.8f

        /** Default dye tints. */
        val DEF_PALETTE = intArrayOf(
            0xFFFF2E97.toInt(), 0xFF00E5FF.toInt(), 0xFF7C4DFF.toInt(),
            0xFF22C55E.toInt(), 0xFFF97316.toInt(),
        )

        /**
         * Passes the centre coordinate plus the four neighbour coordinates one texel away to every
         * fragment shader; texelSize is a shared uniform name.
         */
        private const val VERT = """precision highp float;
attribute vec2 aPosition;
varying vec2 vUv; varying vec2 vL; varying vec2 vR; varying vec2 vT; varying vec2 vB;
uniform vec2 texelSize;
void main () {
    vUv = aPosition * 0.5 + 0.5;
    vL = vUv - vec2(texelSize.x, 0.0);
    vR = vUv + vec2(texelSize.x, 0.0);
    vT = vUv + vec2(0.0, texelSize.y);
    vB = vUv - vec2(0.0, texelSize.y);
    gl_Position = vec4(aPosition, 0.0, 1.0);
}"""

        private const val COPY = """precision mediump float; varying highp vec2 vUv; uniform sampler2D uTexture;
void main () { gl_FragColor = texture2D(uTexture, vUv); }"""

        /**
         * Multiplies the input by value; with PRESSURE this decays the old pressure.
         */
        private const val CLEAR = """precision mediump float; varying highp vec2 vUv; uniform sampler2D uTexture; uniform float value;
void main () { gl_FragColor = value * texture2D(uTexture, vUv); }"""

        /**
         * Adds a Gaussian blob, exp(-d²/radius) times colour, to the target; at d² equal to the
         * radius the added amount falls to about 37%.
         */
        private const val SPLAT = """precision highp float; varying vec2 vUv;
uniform sampler2D uTarget; uniform float aspectRatio; uniform vec3 color; uniform vec2 point; uniform float radius;
void main () {
    vec2 p = vUv - point.xy; p.x *= aspectRatio;
    vec3 splat = exp(-dot(p, p) / radius) * color;
    gl_FragColor = vec4(texture2D(uTarget, vUv).xyz + splat, 1.0);
}"""

        /**
         * Traces each texel back along velocity and samples the source there; dividing by 1 +
         * dissipation * dt with density 1.0 at 60 Hz loses about 1.6% per frame.
         */
        private const val ADVECT = """precision highp float; varying vec2 vUv;
uniform sampler2D uVelocity; uniform sampler2D uSource; uniform vec2 texelSize; uniform float dt; uniform float dissipation;
void main () {
    vec2 coord = vUv - dt * texture2D(uVelocity, vUv).xy * texelSize;
    gl_FragColor = texture2D(uSource, coord) / (1.0 + dissipation * dt);
}"""

        /**
         * Texels outside the edge take the negated centre velocity, which approximates a solid
         * wall.
         */
        private const val DIVERGENCE = """precision mediump float; varying highp vec2 vUv; varying highp vec2 vL; varying highp vec2 vR; varying highp vec2 vT; varying highp vec2 vB;
uniform sampler2D uVelocity;
void main () {
    float L = texture2D(uVelocity, vL).x; float R = texture2D(uVelocity, vR).x;
    float T = texture2D(uVelocity, vT).y; float B = texture2D(uVelocity, vB).y;
    vec2 C = texture2D(uVelocity, vUv).xy;
    if (vL.x < 0.0) { L = -C.x; } if (vR.x > 1.0) { R = -C.x; }
    if (vT.y > 1.0) { T = -C.y; } if (vB.y < 0.0) { B = -C.y; }
    gl_FragColor = vec4(0.5 * (R - L + T - B), 0.0, 0.0, 1.0);
}"""

        /**
         * Finite-difference curl of the velocity, stored in the red channel.
         */
        private const val CURL = """precision mediump float; varying highp vec2 vUv; varying highp vec2 vL; varying highp vec2 vR; varying highp vec2 vT; varying highp vec2 vB;
uniform sampler2D uVelocity;
void main () {
    float L = texture2D(uVelocity, vL).y; float R = texture2D(uVelocity, vR).y;
    float T = texture2D(uVelocity, vT).x; float B = texture2D(uVelocity, vB).x;
    gl_FragColor = vec4(0.5 * (R - L - T + B), 0.0, 0.0, 1.0);
}"""

        /**
         * The force points along the gradient of curl magnitude, normalised with a small epsilon
         * against division by zero, and scaled by curl strength times local curl.
         */
        private const val VORTICITY = """precision highp float; varying vec2 vUv; varying vec2 vL; varying vec2 vR; varying vec2 vT; varying vec2 vB;
uniform sampler2D uVelocity; uniform sampler2D uCurl; uniform float curl; uniform float dt;
void main () {
    float L = texture2D(uCurl, vL).x; float R = texture2D(uCurl, vR).x;
    float T = texture2D(uCurl, vT).x; float B = texture2D(uCurl, vB).x;
    float C = texture2D(uCurl, vUv).x;
    vec2 force = 0.5 * vec2(abs(T) - abs(B), abs(R) - abs(L));
    force /= length(force) + 0.0001; force *= curl * C; force.y *= -1.0;
    vec2 vel = texture2D(uVelocity, vUv).xy;
    gl_FragColor = vec4(vel + force * dt, 0.0, 1.0);
}"""

        /**
         * One Jacobi iteration: the average of the four neighbours minus the divergence, divided
         * by four.
         */
        private const val PRESSURE_SH = """precision mediump float; varying highp vec2 vUv; varying highp vec2 vL; varying highp vec2 vR; varying highp vec2 vT; varying highp vec2 vB;
uniform sampler2D uPressure; uniform sampler2D uDivergence;
void main () {
    float L = texture2D(uPressure, vL).x; float R = texture2D(uPressure, vR).x;
    float T = texture2D(uPressure, vT).x; float B = texture2D(uPressure, vB).x;
    float divergence = texture2D(uDivergence, vUv).x;
    gl_FragColor = vec4((L + R + B + T - divergence) * 0.25, 0.0, 0.0, 1.0);
}"""

        /**
         * Subtracts the pressure differences from the velocity without the half factor used in
         * divergence.
         */
        private const val GRADIENT = """precision mediump float; varying highp vec2 vUv; varying highp vec2 vL; varying highp vec2 vR; varying highp vec2 vT; varying highp vec2 vB;
uniform sampler2D uPressure; uniform sampler2D uVelocity;
void main () {
    float L = texture2D(uPressure, vL).x; float R = texture2D(uPressure, vR).x;
    float T = texture2D(uPressure, vT).x; float B = texture2D(uPressure, vB).x;
    vec2 velocity = texture2D(uVelocity, vUv).xy;
    velocity.xy -= vec2(R - L, T - B);
    gl_FragColor = vec4(velocity, 0.0, 1.0);
}"""

        /**
         * Adds the brightness-scaled dye to the background colour.
         */
        private const val DISPLAY = """precision highp float; varying vec2 vUv; uniform sampler2D uTexture; uniform float brightness; uniform vec3 bgColor;
void main () {
    vec3 c = texture2D(uTexture, vUv).rgb;
    gl_FragColor = vec4(bgColor + c * brightness, 1.0);
}"""
    }
}
