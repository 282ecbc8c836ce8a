/*
 * Runs a GPU fluid simulation as a live wallpaper and draws its ink to the screen. Each frame,
 * onDrawFrame advances the clock and lets emitCurrents inject force and colour through splat. It
 * then runs step (curl, vorticity confinement, divergence, Jacobi pressure, gradient subtraction,
 * advection) and draws the dye texture with the DISPLAY shader. Touches reach the same splat path
 * through onGlTouch and strokeSegment. onGlReady must compile the programs and pick texture
 * formats before onResize builds the buffers, and fbReady blocks drawing and touch until it has.
 */
package com.ralmelin.wallplayz.wallpapers.silk

import android.graphics.Color
import android.opengl.GLES20
import android.opengl.GLES30
import android.service.wallpaper.WallpaperService
import android.util.Log
import android.view.MotionEvent
import com.ralmelin.wallplayz.engine.GLWallpaperService
import com.ralmelin.wallplayz.util.GlDoubleFbo
import com.ralmelin.wallplayz.util.GlFbo
import com.ralmelin.wallplayz.util.GlProgram
import com.ralmelin.wallplayz.util.GlUtils
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Silk Flow — fluid ink simulation (Navier-Stokes).
 *
 * Semi-Lagrangian advection, vorticity confinement, Jacobi pressure and
 * divergence-free projection. For live wallpapers we run it *self-driven*:
 * ambient currents drift ink with time, and touch deposits more colour —
 * the solve runs continuously rather than only while fingers are down.
 */
class SilkFlowService : GLWallpaperService() {
    override fun prefsName() = PREFS

    override fun onCreateEngine(): WallpaperService.Engine = SilkEngine()

    companion object {
        const val PREFS = "wp_silk"
        const val TAG = "SilkFlow"

        /** Ink palettes, in the order of [PALETTE_NAMES]. */
        val PALETTES = arrayOf(
            intArrayOf(0xFF1F6F78.toInt(), 0xFF7FBFB0.toInt(), 0xFF4A7A96.toInt(), 0xFFD9C7A7.toInt(), 0xFF22384F.toInt()), // Ocean
            intArrayOf(0xFF2E8B6E.toInt(), 0xFF6FC7A1.toInt(), 0xFF4E6FAE.toInt(), 0xFF8A7FBE.toInt(), 0xFF35505F.toInt()), // Aurora
            intArrayOf(0xFFC98A7D.toInt(), 0xFFD9A45B.toInt(), 0xFF9A6B8F.toInt(), 0xFFB65D4B.toInt(), 0xFF6E4A5E.toInt()), // Sunset Haze
            intArrayOf(0xFF6E8B5E.toInt(), 0xFFA3B58A.toInt(), 0xFF8A6F4D.toInt(), 0xFF3A5A40.toInt(), 0xFF4F7A55.toInt()), // Forest
            intArrayOf(0xFFB9C4CC.toInt(), 0xFFE8E2D5.toInt(), 0xFF93A6B5.toInt(), 0xFFA99F94.toInt(), 0xFF6E7B86.toInt()), // Pearl
        )
        // Must keep the same order and length as PALETTES, because the stored palette index is
        // clamped only against PALETTES.size.
        val PALETTE_NAMES = listOf("Ocean", "Aurora", "Sunset Haze", "Forest", "Pearl")

        // strokeSegment multiplies drag deltas, measured as screen fractions, by this value times
        // flow: a 0.05 move with flow 1 pushes 240 into the velocity field at each splat.
        const val SPLAT_FORCE = 4800.0f
        // ADVECT divides by 1 + dissipation·dt, so at dt = 1/60 the velocity shrinks by a factor
        // of about 1.0013 each frame.
        const val VELOCITY_DISSIPATION = 0.08f
        // Each frame the previous pressure is scaled by this factor before the Jacobi loop, so the
        // solve starts from last frame's result instead of from zero.
        const val PRESSURE = 0.8f

        // ---- Shaders ----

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

        // Scales every texel of uTexture by value; step uses it to fade the pressure field.
        private const val CLEAR = """precision mediump float; varying highp vec2 vUv; uniform sampler2D uTexture; uniform float value;
void main () { gl_FragColor = value * texture2D(uTexture, vUv); }"""

        // Adds a Gaussian blob to the target. At a point where dot(p,p) equals radius the weight
        // is e^-1 ≈ 0.37. Multiplying x by aspectRatio keeps the blob round on non-square screens.
        private const val SPLAT = """precision highp float; varying vec2 vUv;
uniform sampler2D uTarget; uniform float aspectRatio; uniform vec3 color; uniform vec2 point; uniform float radius;
void main () {
    vec2 p = vUv - point.xy; p.x *= aspectRatio;
    vec3 splat = exp(-dot(p, p) / radius) * color;
    gl_FragColor = vec4(texture2D(uTarget, vUv).xyz + splat, 1.0);
}"""

        // Semi-Lagrangian step: each texel traces back along its velocity, which is counted in
        // grid texels per second because it is multiplied by texelSize, and samples the source
        // there. The sample is then divided by 1 + dissipation·dt so it decays.
        private const val ADVECT = """precision highp float; varying vec2 vUv;
uniform sampler2D uVelocity; uniform sampler2D uSource; uniform vec2 texelSize; uniform float dt; uniform float dissipation;
void main () {
    vec2 coord = vUv - dt * texture2D(uVelocity, vUv).xy * texelSize;
    gl_FragColor = texture2D(uSource, coord) / (1.0 + dissipation * dt);
}"""

        // Central-difference divergence. A neighbour outside the unit square is replaced by the
        // negated centre velocity, so flow cannot pass through the borders.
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

        // Scalar vorticity (∂v/∂x − ∂u/∂y) by central differences, stored in the red channel.
        private const val CURL = """precision mediump float; varying highp vec2 vUv; varying highp vec2 vL; varying highp vec2 vR; varying highp vec2 vT; varying highp vec2 vB;
uniform sampler2D uVelocity;
void main () {
    float L = texture2D(uVelocity, vL).y; float R = texture2D(uVelocity, vR).y;
    float T = texture2D(uVelocity, vT).x; float B = texture2D(uVelocity, vB).x;
    gl_FragColor = vec4(0.5 * (R - L - T + B), 0.0, 0.0, 1.0);
}"""

        // Vorticity confinement: the gradient of |curl| is normalised, with +0.0001 keeping flat
        // areas from dividing by zero, and scaled by curl strength times local curl. The y sign
        // flip turns it perpendicular before it is added to the velocity over dt.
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

        // One Jacobi iteration of the pressure Poisson equation: the neighbours' sum minus the
        // local divergence, divided by four.
        private const val PRESSURE_SH = """precision mediump float; varying highp vec2 vUv; varying highp vec2 vL; varying highp vec2 vR; varying highp vec2 vT; varying highp vec2 vB;
uniform sampler2D uPressure; uniform sampler2D uDivergence;
void main () {
    float L = texture2D(uPressure, vL).x; float R = texture2D(uPressure, vR).x;
    float T = texture2D(uPressure, vT).x; float B = texture2D(uPressure, vB).x;
    float divergence = texture2D(uDivergence, vUv).x;
    gl_FragColor = vec4((L + R + B + T - divergence) * 0.25, 0.0, 0.0, 1.0);
}"""

        // Subtracts the pressure gradient from the velocity, which removes the divergent part left
        // after the Jacobi iterations.
        private const val GRADIENT = """precision mediump float; varying highp vec2 vUv; varying highp vec2 vL; varying highp vec2 vR; varying highp vec2 vT; varying highp vec2 vB;
uniform sampler2D uPressure; uniform sampler2D uVelocity;
void main () {
    float L = texture2D(uPressure, vL).x; float R = texture2D(uPressure, vR).x;
    float T = texture2D(uPressure, vT).x; float B = texture2D(uPressure, vB).x;
    vec2 velocity = texture2D(uVelocity, vUv).xy;
    velocity.xy -= vec2(R - L, T - B);
    gl_FragColor = vec4(velocity, 0.0, 1.0);
}"""

        // Treats ink luminance as a height field. uShade scales the normal's slope, so 0 gives a
        // flat normal and lighting barely varies. Diffuse light ranges from 0.72 to 1.0.
        // smoothstep limits the specular highlight to denser ink, so faint washes get no gloss.
        private const val DISPLAY = """precision highp float;
varying vec2 vUv; varying vec2 vL; varying vec2 vR; varying vec2 vT; varying vec2 vB;
uniform sampler2D uTexture;
uniform float uBrightness;
uniform float uShade;
uniform vec2 uRes;

float lum(vec3 c) { return dot(c, vec3(0.299, 0.587, 0.114)); }
float hash(vec2 p) { return fract(sin(dot(p, vec2(127.1, 311.7))) * 43758.5453); }

void main () {
    vec3 c = texture2D(uTexture, vUv).rgb;

    // Height field from ink density -> surface normal.
    float hL = lum(texture2D(uTexture, vL).rgb);
    float hR = lum(texture2D(uTexture, vR).rgb);
    float hT = lum(texture2D(uTexture, vT).rgb);
    float hB = lum(texture2D(uTexture, vB).rgb);
    vec3 n = normalize(vec3((hL - hR) * 6.0 * uShade, (hB - hT) * 6.0 * uShade, 1.0));

    vec3 lightDir = normalize(vec3(-0.45, 0.55, 0.75));
    float diff = 0.72 + 0.28 * max(dot(n, lightDir), 0.0);
    float spec = pow(max(dot(reflect(-lightDir, n), vec3(0.0, 0.0, 1.0)), 0.0), 28.0);
    float l = lum(c);

    c = c * uBrightness * diff
      + vec3(1.0, 0.99, 0.96) * spec * uShade * 0.35 * smoothstep(0.04, 0.35, l);

    // Warm charcoal base — never pure black, never glowing.
    c += vec3(0.016, 0.017, 0.020);

    // Soft vignette keeps the eye centred and hides edge clamping.
    vec2 q = vUv - 0.5;
    c *= 1.0 - 0.28 * dot(q, q) * 2.2;

    // Gentle tone map: rolls off highlights so nothing blows to white.
    float m = max(max(c.r, c.g), c.b);
    c = c / (1.0 + m * 0.45);

    // Fine dither kills banding in the slow gradients.
    c += (hash(gl_FragCoord.xy) - 0.5) * 0.006;

    gl_FragColor = vec4(c, 1.0);
}"""
    }

    private inner class SilkEngine : GLEngine(60) {
        /**
         * These are sizes for the shorter screen side, passed to getResolution. loadSettings
         * overwrites them from the quality setting.
         */
        private var simResolution = 128
        private var dyeResolution = 512
        private var pressureIterations = 20

        private var paletteIndex = 0
        /**
         * Kept equal to PALETTES[paletteIndex] by loadSettings; paletteColor reads only this
         * array.
         */
        private var palette = PALETTES[0]
        /**
         * These defaults match loadSettings' fallbacks; loadSettings also clamps each value to its
         * range.
         */
        private var flow = 1f
        private var softness = 0.5f
        private var trail = 0.3f
        private var swirl = 18f
        private var shading = 0.65f
        private var brightness = 1f
        private var drift = 0.7f

        /**
         * All nine programs share the VERT shader and are built once in onGlReady.
         */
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

        /**
         * Fields that a pass both reads and rewrites use a double buffer: a pass renders into
         * write and then calls swap, so later passes sample the result through read. Divergence
         * and curl are written once per step and only read afterwards, so one buffer each
         * suffices.
         */
        private lateinit var dye: GlDoubleFbo
        private lateinit var velocity: GlDoubleFbo
        private lateinit var divergence: GlFbo
        private lateinit var curlFbo: GlFbo
        private lateinit var pressure: GlDoubleFbo
        /**
         * True only between initFramebuffers and deleteFramebuffers. It guards every use of the
         * lateinit buffers.
         */
        private var fbReady = false

        /**
         * These are the initial values; chooseFormats replaces them with the best format the
         * device renders to.
         */
        private var texInternalFormat = GLES30.GL_RGBA16F
        private var texType = GLES30.GL_HALF_FLOAT

        /**
         * time drives the emitter paths. palettePhase grows 0.045 per second, so one trip through
         * five colours takes about 111 s, and strokes push it further.
         */
        private var time = 0f
        private var palettePhase = 0f
        /**
         * Holds each pointer's last position in normalised 0..1 coordinates, with y pointing up.
         */
        private val pointers = HashMap<Int, FloatArray>() // id -> {x, y}
        /**
         * A shared scratch colour; paletteColor fills it just before each splat that uses it.
         */
        private val inkColor = FloatArray(3)

        /**
         * Blending stays off because SPLAT adds to the target inside the shader. chooseFormats
         * must run before any framebuffer is created.
         */
        override fun onGlReady() {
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

        override fun onBecameVisible() {
            loadSettings() // pick up tuning changes made in Settings
        }

        /**
         * Settings load first so that the quality tier sets the buffer sizes. The rebuild discards
         * the old simulation, and warmStart refills the empty canvas.
         */
        override fun onResize(width: Int, height: Int) {
            loadSettings()
            initFramebuffers()
            warmStart()
        }

        /**
         * Buffers exist only if initFramebuffers ran, so deletion is skipped otherwise.
         */
        override fun onReleaseGl() { if (fbReady) deleteFramebuffers() }

        private fun loadSettings() {
            val s = store()
            // Quality 0 and 2 select the low and high tiers; any other stored value uses the
            // middle tier.
            when (s.int("quality", 1)) {
                0 -> { simResolution = 96; dyeResolution = 384; pressureIterations = 12 }
                2 -> { simResolution = 160; dyeResolution = 768; pressureIterations = 28 }
                else -> { simResolution = 128; dyeResolution = 512; pressureIterations = 20 }
            }
            paletteIndex = s.int("palette", 0).coerceIn(0, PALETTES.size - 1)
            palette = PALETTES[paletteIndex]
            flow = s.float("flow", 1f).coerceIn(0.3f, 2.0f)
            softness = s.float("softness", 0.5f).coerceIn(0.15f, 1.2f)
            trail = s.float("trail", 0.3f).coerceIn(0.05f, 1.5f)
            swirl = s.float("swirl", 18f).coerceIn(0f, 40f)
            shading = s.float("shading", 0.65f).coerceIn(0f, 1f)
            brightness = s.float("brightness", 1f).coerceIn(0.5f, 1.5f)
            drift = s.float("drift", 0.7f).coerceIn(0f, 1.5f)
        }

        /**
         * dt is capped at 1/60 s, so a long frame gap cannot produce a huge backtrace or jump in
         * force. idle is not used. The display pass samples the dye texture and draws to the
         * screen through blit(null).
         */
        override fun onDrawFrame(dt: Float, idle: Boolean) {
            if (!fbReady) return
            val fdt = dt.coerceAtMost(0.016666f)
            time += fdt
            palettePhase += fdt * 0.045f
            if (drift > 0f) emitCurrents(fdt)
            step(fdt)
            GLES20.glDisable(GLES20.GL_BLEND)
            displayP.use()
            displayP.u2f("texelSize", dye.read.texelX, dye.read.texelY)
            displayP.u1i("uTexture", dye.read.attach(0))
            displayP.u1f("uBrightness", brightness)
            displayP.u1f("uShade", shading)
            displayP.u2f("uRes", width.toFloat(), height.toFloat())
            blit(null)
        }

        /** Ambient currents: slow wandering emitters so the canvas stays alive. */
        private fun emitCurrents(dt: Float) {
            // Three emitters, each following a sine path of amplitude 0.36 around the centre, so
            // they stay within 0.14..0.86 of each axis.
            for (i in 0 until 3) {
                val phaseX = i * 2.1f
                val phaseY = i * 3.7f + 1.3f
                val speedX = i * 0.014f + 0.09f
                val speedY = i * 0.011f + 0.07f
                val ox = sin(time * speedX + phaseX) * 0.36f + 0.5f
                val oy = sin(time * speedY + phaseY) * 0.36f + 0.5f
                // Velocity is the path's own tangent, so the ink streaks *along*
                // the wander.
                val dx = speedX * 0.36f * cos(time * speedX + phaseX)
                // This is the derivative of the y path, built the same way as dx. For i = 0, peak
                // dx is 0.09·0.36 = 0.0324, and 0.0324·5200·0.7 ≈ 118 at the default drift.
                val dy = 0.36f * speedY * cos(time * speedY + phaseY)
                // An offset of 0.37 per emitter gives each one a different blend of the palette.
                paletteColor(palettePhase + i * 0.37f, inkColor)
                // The ink amount scales with dt: with drift 0.7 at 60 fps each emitter deposits
                // about 0.0064 per frame.
                splat(ox, oy, dx * 5200f * drift, dy * 5200f * drift, inkColor, 0.55f * drift * dt, 2.2f)
            }
        }

        override fun onGlTouch(event: MotionEvent) {
            // Width and height divide the coordinates below, so zero sizes return early, as does
            // the case with no buffers yet.
            if (width == 0 || height == 0 || !fbReady) return
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                    val idx = event.actionIndex
                    val id = event.getPointerId(idx)
                    val x = event.getX(idx) / width
                    // y is flipped because touch coordinates start at the top while texture
                    // coordinates start at the bottom.
                    val y = 1f - event.getY(idx) / height
                    pointers[id] = floatArrayOf(x, y)
                    paletteColor(palettePhase, inkColor)
                    // A press has zero velocity, so it deposits colour without pushing the fluid.
                    splat(x, y, 0f, 0f, inkColor, 0.22f, 1.6f)
                }
                MotionEvent.ACTION_MOVE -> {
                    for (i in 0 until event.pointerCount) {
                        val id = event.getPointerId(i)
                        val x = event.getX(i) / width
                        val y = 1f - event.getY(i) / height
                        // A pointer missing from the map is registered here without a stroke; the
                        // next move draws from this point.
                        val prev = pointers[id]
                        if (prev != null) {
                            strokeSegment(prev[0], prev[1], x, y)
                            prev[0] = x; prev[1] = y
                        } else {
                            pointers[id] = floatArrayOf(x, y)
                        }
                    }
                }
                // A full release or cancel forgets every pointer, not just the one in the event.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> pointers.clear()
                // Only the lifted pointer is removed, so other fingers keep their stroke
                // continuity.
                MotionEvent.ACTION_POINTER_UP -> pointers.remove(event.getPointerId(event.actionIndex))
            }
        }

        /**
         * Paints a drag between two motion samples as one continuous stroke.
         * Splats are spaced along the segment by distance travelled, each with a
         * low deposit and the same force, so neighbours blend into a ribbon
         * instead of stamping as discrete blobs.
         */
        private fun strokeSegment(x0: Float, y0: Float, x1: Float, y1: Float) {
            val dx = x1 - x0
            val dy = y1 - y0
            val dist = sqrt(dx * dx + dy * dy) // distance as a fraction of screen
            // A move with no distance adds nothing.
            if (dist <= 0f) return

            // ~one splat per 2% of screen travelled, capped so fast swipes
            // stay bounded.
            val steps = (dist / 0.020f).toInt().coerceIn(1, 12)
            val force = SPLAT_FORCE * flow
            // The palette phase advances with distance, so colour shifts slowly
            // along the stroke and from one swipe to the next.
            palettePhase += dist * 0.35f
            // Example: a move of 0.1 gives steps = 5 and ink = min(0.45 + 0.06, 0.30) = 0.30, so
            // each of the five splats deposits 0.06.
            val ink = (dist * 4.5f + 0.06f).coerceAtMost(0.30f)
            for (s in 1..steps) {
                val t = s / steps.toFloat()
                // palettePhase is already advanced by the whole stroke here, so each splat's
                // colour runs further ahead along the segment.
                paletteColor(palettePhase + t * dist * 0.35f, inkColor)
                splat(x0 + dx * t, y0 + dy * t, dx * force, dy * force, inkColor, ink / steps, 1.0f)
            }
        }

        private fun splat(x: Float, y: Float, dx: Float, dy: Float, color: FloatArray, amount: Float, radiusScale: Float) {
            // Example: softness 0.5 and radiusScale 1 give 0.002; on a landscape screen with
            // aspect 2, correctRadius doubles it to 0.004.
            val base = correctRadius(softness * 0.004f * radiusScale)
            splatP.use()
            splatP.u1f("aspectRatio", width.toFloat() / height)
            splatP.u2f("point", x, y)
            // The velocity splat uses a radius 2.6 times larger than the dye splat, so the push
            // covers a wider area than the visible ink.
            splatP.u1f("radius", base * 2.6f)
            splatP.u1i("uTarget", velocity.read.attach(0))
            // The SPLAT colour uniform carries the force here: the x and y components are added to
            // the velocity.
            splatP.u3f("color", dx, dy, 0f)
            blit(velocity.write); velocity.swap()
            splatP.u1f("radius", base)
            splatP.u1i("uTarget", dye.read.attach(0))
            // Dye gets the palette colour scaled by amount, so callers set how much ink each splat
            // adds.
            splatP.u3f("color", color[0] * amount, color[1] * amount, color[2] * amount)
            blit(dye.write); dye.swap()
        }

        // ---- Simulation ----

        private fun step(dt: Float) {
            // The order matters: curl is taken from the current velocity, confinement alters the
            // velocity, and divergence is measured after that. Pressure is solved and its gradient
            // removed before anything is advected. Every sim buffer has the velocity's size, so tx
            // and ty are valid for all passes.
            GLES20.glDisable(GLES20.GL_BLEND)
            val tx = velocity.read.texelX
            val ty = velocity.read.texelY
            // Curl
            curlP.use()
            curlP.u2f("texelSize", tx, ty)
            curlP.u1i("uVelocity", velocity.read.attach(0))
            blit(curlFbo)
            // Vorticity confinement
            vorticityP.use()
            vorticityP.u2f("texelSize", tx, ty)
            vorticityP.u1i("uVelocity", velocity.read.attach(0))
            vorticityP.u1i("uCurl", curlFbo.attach(1))
            vorticityP.u1f("curl", swirl)
            vorticityP.u1f("dt", dt)
            blit(velocity.write); velocity.swap()
            // Divergence
            divergenceP.use()
            divergenceP.u2f("texelSize", tx, ty)
            divergenceP.u1i("uVelocity", velocity.read.attach(0))
            blit(divergence)
            // Clear pressure
            clearP.use()
            clearP.u1i("uTexture", pressure.read.attach(0))
            clearP.u1f("value", PRESSURE)
            blit(pressure.write); pressure.swap()
            // Jacobi
            pressureP.use()
            pressureP.u2f("texelSize", tx, ty)
            // Divergence stays bound on unit 0 for the whole loop. Pressure is rebound on unit 1
            // every iteration because each swap changes which texture is read.
            pressureP.u1i("uDivergence", divergence.attach(0))
            for (i in 0 until pressureIterations) {
                pressureP.u1i("uPressure", pressure.read.attach(1))
                blit(pressure.write); pressure.swap()
            }
            // Gradient subtract
            gradientP.use()
            gradientP.u2f("texelSize", tx, ty)
            gradientP.u1i("uPressure", pressure.read.attach(0))
            gradientP.u1i("uVelocity", velocity.read.attach(1))
            blit(velocity.write); velocity.swap()
            // Advect velocity
            advectP.use()
            advectP.u2f("texelSize", tx, ty)
            advectP.u1i("uVelocity", velocity.read.attach(0))
            // The velocity field is both the flow and the source, so it carries itself along.
            advectP.u1i("uSource", velocity.read.attach(0))
            advectP.u1f("dt", dt)
            advectP.u1f("dissipation", VELOCITY_DISSIPATION)
            blit(velocity.write); velocity.swap()
            // Advect dye — trail controls how long marks persist
            advectP.u1i("uVelocity", velocity.read.attach(0))
            advectP.u1i("uSource", dye.read.attach(1))
            advectP.u1f("dissipation", trail)
            blit(dye.write); dye.swap()
        }

        private fun paletteColor(phase: Float, out: FloatArray) {
            val n = palette.size
            // Wraps any phase, including negative ones, into [0, n). Example: phase 6.3 with n = 5
            // gives p = 1.3, so the colour is 30% of the way from colour 1 to colour 2. The last
            // colour blends back toward the first.
            val p = ((phase % n) + n) % n
            val i = p.toInt()
            val f = p - i
            val a = palette[i]; val b = palette[(i + 1) % n]
            out[0] = (Color.red(a) + (Color.red(b) - Color.red(a)) * f) / 255f
            out[1] = (Color.green(a) + (Color.green(b) - Color.green(a)) * f) / 255f
            out[2] = (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * f) / 255f
        }

        private fun warmStart() {
            // Ten splats at random positions, each velocity component in ±350, with colours spread
            // 0.7 apart in phase.
            for (i in 0 until 10) {
                paletteColor(palettePhase + i * 0.7f, inkColor)
                splat(
                    Random.nextFloat(), Random.nextFloat(),
                    (Random.nextFloat() - 0.5f) * 700f,
                    (Random.nextFloat() - 0.5f) * 700f,
                    inkColor, 0.22f, 3.0f
                )
            }
        }

        private fun correctRadius(radius: Float): Float {
            // Only landscape screens widen the radius, by the width/height ratio; portrait radii
            // pass through unchanged.
            val aspect = width.toFloat() / height
            return if (aspect > 1f) radius * aspect else radius
        }

        // ---- Framebuffers & fallback ----

        private fun chooseFormats() {
            // Probe 16F, then ES2-style half-float, then 8-bit as a degraded
            // last resort.
            if (GlUtils.probeFormat(GLES30.GL_RGBA16F, GLES30.GL_HALF_FLOAT)) {
                // Each probe is tried in turn; the first format that succeeds sets both the
                // internal format and the type for every buffer.
                texInternalFormat = GLES30.GL_RGBA16F; texType = GLES30.GL_HALF_FLOAT
            } else if (GlUtils.probeFormat(GLES20.GL_RGBA, GlUtils.GL_HALF_FLOAT_OES)) {
                texInternalFormat = GLES20.GL_RGBA; texType = GlUtils.GL_HALF_FLOAT_OES
                Log.w(TAG, "Using ES2-style half-float (OES) render targets.")
            } else {
                texInternalFormat = GLES20.GL_RGBA; texType = GLES20.GL_UNSIGNED_BYTE
                Log.w(TAG, "Half-float unsupported; 8-bit fallback (degraded).")
            }
        }

        private fun getResolution(resolution: Int): IntArray {
            // The shorter side gets the requested resolution and the longer side is scaled by the
            // aspect ratio. Example: 1080×2400 with 128 gives aspect ≈ 2.22 and returns [128,
            // 284].
            var aspect = width.toFloat() / height
            if (aspect < 1f) aspect = 1f / aspect
            val min = resolution
            val max = Math.round(resolution * aspect)
            return if (width > height) intArrayOf(max, min) else intArrayOf(min, max)
        }

        private fun initFramebuffers() {
            // Existing buffers are deleted first, so repeated resizes replace them rather than
            // adding to them.
            if (fbReady) deleteFramebuffers()
            val sim = getResolution(simResolution)
            val dyeRes = getResolution(dyeResolution)
            // Dye uses the higher resolution for detail; velocity, divergence, curl and pressure
            // share the coarser simulation size.
            dye = GlUtils.createDoubleFbo(dyeRes[0], dyeRes[1], texInternalFormat, texType)
            velocity = GlUtils.createDoubleFbo(sim[0], sim[1], texInternalFormat, texType)
            divergence = GlUtils.createFbo(sim[0], sim[1], texInternalFormat, texType)
            curlFbo = GlUtils.createFbo(sim[0], sim[1], texInternalFormat, texType)
            pressure = GlUtils.createDoubleFbo(sim[0], sim[1], texInternalFormat, texType)
            fbReady = true
        }

        private fun deleteFramebuffers() {
            // Reads every lateinit buffer, so it may only run while fbReady is true; both callers
            // check that first.
            val fbos = intArrayOf(dye.read.fbo, dye.write.fbo, velocity.read.fbo, velocity.write.fbo,
                divergence.fbo, curlFbo.fbo, pressure.read.fbo, pressure.write.fbo)
            val texs = intArrayOf(dye.read.texture, dye.write.texture, velocity.read.texture, velocity.write.texture,
                divergence.texture, curlFbo.texture, pressure.read.texture, pressure.write.texture)
            GLES20.glDeleteFramebuffers(fbos.size, fbos, 0)
            GLES20.glDeleteTextures(texs.size, texs, 0)
            fbReady = false
        }

        private fun blit(target: GlFbo?) {
            // A null target means the screen. Otherwise the viewport matches the target's size, so
            // the quad covers exactly that buffer.
            if (target == null) {
                bindDefaultFramebuffer()
            } else {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, target.fbo)
                GLES20.glViewport(0, 0, target.width, target.height)
            }
            GlUtils.drawQuad()
        }

    }
}
