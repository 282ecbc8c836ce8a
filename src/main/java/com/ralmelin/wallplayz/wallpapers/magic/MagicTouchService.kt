/*
 * Runs a GPU fluid simulation as an animated live wallpaper. Four drifting jets and touch input
 * inject velocity and colored dye into ping-pong framebuffers. Each frame a shader pipeline
 * advects the flow and makes it nearly incompressible, then a display shader draws the dye with
 * rings, a press glow and sparkles. Settings are read from a preference store into engine fields,
 * and framebuffers are rebuilt at those resolutions on every resize. The touch handlers and the
 * frame loop share the pointer map, the press state and the ring buffer. Programs must exist and
 * formats must be chosen before framebuffers are created, and drawing and touch are ignored until
 * fbReady is set.
 */
package com.ralmelin.wallplayz.wallpapers.magic

import android.graphics.Color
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
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

class MagicTouchService : GLWallpaperService() {

    /**
     * Supplies PREFS as the preference name to the base class.
     */
    override fun prefsName() = PREFS
    override fun onCreateEngine(): WallpaperService.Engine = MagicEngine()

    /**
     * Engine that holds all GL objects and simulation state; the base class is asked for 60 frames
     * per second, and onDrawFrame clamps the frame time further.
     */
    private inner class MagicEngine : GLEngine(defaultFps = 60) {

        // --- programs -----------------------------------------------------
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

        // --- framebuffers -------------------------------------------------
        private var texInternalFormat = GLES30.GL_RGBA16F
        private var texType = GLES30.GL_HALF_FLOAT
        private lateinit var dye: GlDoubleFbo
        private lateinit var velocity: GlDoubleFbo
        private lateinit var divergence: GlFbo
        private lateinit var curlFbo: GlFbo
        private lateinit var pressure: GlDoubleFbo
        // Set only after all framebuffers exist; onDrawFrame and onGlTouch return early while it
        // is false, and deleteFramebuffers clears it.
        private var fbReady = false

        // --- state --------------------------------------------------------
        private val pointers = HashMap<Int, FloatArray>() // id -> {u, v} 0..1
        // Simulation clock built from clamped frame times, so it lags wall time when frames are
        // slow; ring ages, jet sway and sparkle twinkle are all measured against it.
        private var time = 0f
        // Time of the last ring spawned for the held press; onDrawFrame spawns another once more
        // than 0.55 has passed on the simulation clock.
        private var lastHoldRing = 0f

        // shock rings: origins, x&y packed, age channel via birth time
        private val ringPos = FloatArray(MAX_RINGS * 2)     // 4 rings (x0,y0,x1,y1,...)
        // A birth far in the past gives an age well beyond the display shader's 0.9 lifetime, so
        // unused slots draw nothing.
        private val ringBirth = FloatArray(MAX_RINGS) { -100000f }
        // Slot the next ring overwrites; it wraps, so a fifth ring replaces the oldest.
        private var nextRing = 0

        // Drives the glow under the finger; it is held at 1 while pressing and multiplied by 0.9
        // per frame after release, leaving about 0.35 after ten frames.
        private var pressStrength = 0f
        private var pressing = false
        private var pressX = 0.5f
        private var pressY = 0.5f

        // --- settings -----------------------------------------------------
        private var simResolution = 128
        private var dyeResolution = 512
        private var pressureIterations = 20
        private var warmColor = DEF_WARM
        private var coolColor = DEF_COOL
        private var brightness = 1.1f
        private var saturation = 1.25f
        private var streamStrength = 1f
        private var swirl = 35f
        private var densityDissipation = 0.7f
        private var splatForce = 6000f
        private var sparkles = true

        // Compiles every program against the shared vertex shader, which derives the four
        // neighbour coordinates from texelSize. Blending is off because the splat shader adds to
        // its target itself. chooseFormats must run before initFramebuffers, which reads the
        // chosen format.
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
            GLES30.glDisable(GLES30.GL_BLEND)
            chooseFormats()
            loadSettings()
        }

        // Colors and strengths apply at once, but new quality resolutions only take effect when
        // onResize rebuilds the framebuffers.
        override fun onBecameVisible() { loadSettings() }

        // Rebuilding every buffer at the new size drops the current flow, so rings are reset and
        // warmStart seeds fresh dye and velocity; loadSettings runs first so the rebuild uses the
        // current quality.
        override fun onResize(width: Int, height: Int) {
            loadSettings()
            initFramebuffers()
            ringBirth.fill(-100000f)
            warmStart()
        }

        // Frees framebuffers only when they exist, since the lateinit fields are unset before the
        // first resize.
        override fun onReleaseGl() {
            if (fbReady) deleteFramebuffers()
        }

        // Quality 0 and 2 select the low and high presets; 1 and any other stored value fall back
        // to medium. Float settings are clamped, so a stored brightness of 3 becomes 2.0 and a
        // swirl of -5 becomes 0.
        private fun loadSettings() {
            val s = store()
            when (s.int("quality", 1)) {
                0 -> { simResolution = 96; dyeResolution = 384; pressureIterations = 12 }
                2 -> { simResolution = 160; dyeResolution = 768; pressureIterations = 28 }
                else -> { simResolution = 128; dyeResolution = 512; pressureIterations = 20 }
            }
            warmColor = s.int("warm_color", DEF_WARM)
            coolColor = s.int("cool_color", DEF_COOL)
            brightness = s.float("brightness", 1.1f).coerceIn(0.4f, 2.0f)
            saturation = s.float("saturation", 1.25f).coerceIn(0.6f, 1.8f)
            streamStrength = s.float("stream", 1f).coerceIn(0.2f, 2.0f)
            swirl = s.float("swirl", 35f).coerceIn(0f, 50f)
            densityDissipation = s.float("trail", 0.7f).coerceIn(0.1f, 3.0f)
            splatForce = s.float("splat_force", 6000f)
            sparkles = s.bool("sparkles", true)
        }

        // ------------------------------------------------------------------
        // frame
        // ------------------------------------------------------------------
        override fun onDrawFrame(dt: Float, idle: Boolean) {
            // Frame time is capped at one sixtieth of a second; at 30 fps a step of 0.033 becomes
            // 0.0167, which slows the simulation instead of making its steps larger.
            if (!fbReady) return
            val fdt = min(dt, 0.016666f)
            time += fdt

            emitStreams(fdt)

            // decay press strength, keep spawning rings while held
            pressStrength *= 0.90f
            // The decay above is undone while a finger is down, so the glow stays full for the
            // whole hold.
            if (pressing) {
                pressStrength = 1f
                // With a 0.55 interval and a 0.9 display lifetime, at most two hold rings are
                // visible at once.
                if (time - lastHoldRing > 0.55f) {
                    lastHoldRing = time
                    spawnRing(pressX, pressY)
                }
            }
            // collapse ring ages to a packed array for the shader
            for (i in 0 until MAX_RINGS) ageScratch[i] = time - ringBirth[i]

            // Sources were already splatted by emitStreams above, so this step advects them in the
            // same frame.
            step(fdt)

            // display to the screen
            GLES30.glDisable(GLES30.GL_BLEND)
            displayP.use()
            // Draws the dye texture straight to the screen; blit(null) targets the default
            // framebuffer.
            displayP.u1i("uTexture", dye.read.attach(0))
            displayP.u1f("uBrightness", brightness)
            displayP.u1f("uSaturation", saturation)
            displayP.u1f("uSparkle", if (sparkles) 1f else 0f)
            displayP.u1f("uTime", time)
            displayP.u2f("uRes", width.toFloat(), height.toFloat())
            // The z component is the press strength; the shader adds a glow of strength times
            // 0.015 over the squared distance plus 0.004, which peaks at 3.75 times strength right
            // under the finger.
            displayP.u3f("uPress", pressX, pressY, pressStrength)
            // Both ring uniforms are four-element arrays in the shader. Ages below zero or at
            // least 0.9 are skipped, and a live ring's radius grows from 0.03 to 0.37 as it ages.
            displayP.u2fv("uRingPos", ringPos)
            displayP.u1fv("uRingAge", ageScratch)
            blit(null)
        }

        // Reused every frame to pass ring ages without allocating.
        private val ageScratch = FloatArray(MAX_RINGS)

        // ------------------------------------------------------------------
        // constant jets
        // ------------------------------------------------------------------
        private val tmpRgb = FloatArray(3)

        // Adds four constant jets per frame, in uv space where y=0 is the bottom: two warm jets
        // rise from just above the bottom edge and two cool ones fall from just below the top.
        // Each jitteredColor call fills the shared tmpRgb that emit reads next, so the two calls
        // must stay paired. At default strength and a dt of 1/60, each jet pushes about 4.33 along
        // its axis and adds 0.07 of its color.
        private fun emitStreams(dt: Float) {
            val v = 260f * streamStrength
            val dyeAmt = 4.2f * streamStrength * dt
            // warm jets from bottom edge
            for (i in 0 until 2) {
                // The warm jet centres sway ±0.10 around 0.18 and 0.40, and the cool ones around
                // 0.60 and 0.82. The sideways push wob swings up to 0.35 of the vertical one, and
                // distinct rates and phases keep the jets out of step.
                val ph = time * 0.31f + i * 2.4f
                val x = 0.18f + i * 0.22f + sin(ph) * 0.10f
                val wob = sin(time * 0.73f + i * 1.7f) * 0.35f
                jitteredColor(warmColor, tmpRgb)
                emit(x, 0.02f, v * wob * dt, v * dt, dyeAmt)
            }
            // cool jets from top edge
            for (i in 0 until 2) {
                val ph = time * 0.27f + i * 2.9f
                val x = 0.60f + i * 0.22f + sin(ph) * 0.10f
                val wob = sin(time * 0.67f + i * 2.2f) * 0.35f
                jitteredColor(coolColor, tmpRgb)
                emit(x, 0.98f, v * wob * dt, -v * dt, dyeAmt)
            }
        }

        // Splats one jet as a velocity impulse and then dye at the same point. Each splat reads
        // the current buffer and writes the other, so the swap after every blit is needed; without
        // it the next pass would read the old data.
        private fun emit(x: Float, y: Float, fx: Float, fy: Float, dyeAmt: Float) {
            splatP.use()
            splatP.u1f("aspectRatio", width.toFloat() / height)
            splatP.u2f("point", x, y)
            splatP.u1f("radius", correctRadius(0.0045f))
            splatP.u1i("uTarget", velocity.read.attach(0))
            splatP.u3f("color", fx, fy, 0f)
            blit(velocity.write); velocity.swap()
            splatP.u1i("uTarget", dye.read.attach(0))
            splatP.u3f("color", tmpRgb[0] * dyeAmt, tmpRgb[1] * dyeAmt, tmpRgb[2] * dyeAmt)
            blit(dye.write); dye.swap()
        }

        // base color with hue and saturation jitter at full value, as 0..1 RGB
        private val hsvScratch = FloatArray(3)

        // Fills out with base's hue shifted by up to ±35 degrees and its saturation scaled by 0.85
        // to 1.0, at full value. Adding 360 before the modulo keeps the hue positive: a hue of 10
        // with the largest negative shift gives 335.
        private fun jitteredColor(base: Int, out: FloatArray) {
            val hsv = hsvScratch
            Color.colorToHSV(base, hsv)
            hsv[0] = (hsv[0] + (Random.nextFloat() - 0.5f) * 70f + 360f) % 360f
            hsv[1] = (hsv[1] * (0.85f + Random.nextFloat() * 0.15f)).coerceIn(0f, 1f)
            hsv[2] = 1f
            val packed = Color.HSVToColor(hsv)
            out[0] = Color.red(packed) / 255f
            out[1] = Color.green(packed) / 255f
            out[2] = Color.blue(packed) / 255f
        }

        // Seeds 14 splats after each rebuild, alternating warm in the lower half and cool in the
        // upper half. Each has a random velocity up to ±400 on each axis and 0.4 of its jittered
        // color as dye.
        private fun warmStart() {
            // pre-seed splats so the screen isn't empty on open
            for (i in 0 until 14) {
                val warm = i % 2 == 0
                jitteredColor(if (warm) warmColor else coolColor, tmpRgb)
                val px = Random.nextFloat()
                val py = (if (warm) 0f else 0.5f) + Random.nextFloat() * 0.5f
                splatP.use()
                splatP.u1f("aspectRatio", width.toFloat() / height)
                splatP.u2f("point", px, py)
                splatP.u1f("radius", correctRadius(0.010f))
                splatP.u1i("uTarget", velocity.read.attach(0))
                splatP.u3f("color", (Random.nextFloat() - 0.5f) * 800f, (Random.nextFloat() - 0.5f) * 800f, 0f)
                blit(velocity.write); velocity.swap()
                splatP.u1i("uTarget", dye.read.attach(0))
                splatP.u3f("color", tmpRgb[0] * 0.40f, tmpRgb[1] * 0.40f, tmpRgb[2] * 0.40f)
                blit(dye.write); dye.swap()
            }
        }

        // ------------------------------------------------------------------
        // touch
        // ------------------------------------------------------------------
        override fun onGlTouch(event: MotionEvent) {
            // Coordinates are normalised to 0..1 with y flipped so that 0 is the bottom, matching
            // the texture uv the shaders use. Touches before the first resize are dropped because
            // the size and the buffers are not ready.
            if (width == 0 || height == 0 || !fbReady) return
            when (event.actionMasked) {
                // A new finger records its position, starts the press glow and the hold-ring
                // timer, spawns a ring and fires a burst splat.
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                    val idx = event.actionIndex
                    val id = event.getPointerId(idx)
                    val x = event.getX(idx) / width
                    val y = 1f - event.getY(idx) / height
                    pointers[id] = floatArrayOf(x, y)
                    pressing = true
                    pressX = x; pressY = y
                    lastHoldRing = time
                    spawnRing(x, y)
                    touchSplat(x, y, 0f, 0f, burst = true)
                }
                // The force is the uv movement times splatForce, so a move of 0.01 of the width at
                // the default 6000 gives an x impulse of 60. A pointer not yet in the map is only
                // recorded, so its first move adds nothing.
                MotionEvent.ACTION_MOVE -> {
                    for (i in 0 until event.pointerCount) {
                        val id = event.getPointerId(i)
                        val x = event.getX(i) / width
                        val y = 1f - event.getY(i) / height
                        val prev = pointers[id]
                        if (prev != null) {
                            val fxv = (x - prev[0]) * splatForce
                            val fyv = (y - prev[1]) * splatForce
                            touchSplat(x, y, fxv, fyv, burst = false)
                            prev[0] = x; prev[1] = y
                        } else {
                            pointers[id] = floatArrayOf(x, y)
                        }
                    }
                    // The glow follows the pointer at index 0, whichever finger that is.
                    pressX = event.getX(0) / width
                    pressY = 1f - event.getY(0) / height
                }
                // Only the lifted finger's entry is dropped; the glow and hold rings continue
                // until the last finger lifts.
                MotionEvent.ACTION_POINTER_UP -> pointers.remove(event.getPointerId(event.actionIndex))
                // Ending the gesture clears all pointers and stops hold rings; pressStrength then
                // decays in onDrawFrame.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    pointers.clear(); pressing = false
                }
            }
        }

        // Injects velocity and dye at a touch point, colored warm below the middle of the screen
        // and cool above it. A burst uses a larger radius and more dye than a drag.
        private fun touchSplat(x: Float, y: Float, fx: Float, fy: Float, burst: Boolean) {
            // colour by position: bottom half warm, top half cool
            val base = if (y < 0.5f) warmColor else coolColor
            jitteredColor(base, tmpRgb)
            val dyeAmt = if (burst) 0.60f else 0.22f
            splatP.use()
            splatP.u1f("aspectRatio", width.toFloat() / height)
            splatP.u2f("point", x, y)
            splatP.u1f("radius", correctRadius(if (burst) 0.0060f else 0.0035f))
            if (burst) {
                // radial shove on press
                for (k in 0 until 4) {
                    // Four impulses at quarter turns, offset by 0.4 radians, are each placed 0.015
                    // from the touch and push outward with magnitude 900, shoving fluid away from
                    // the finger on all sides.
                    val a = k * 1.5708f + 0.4f
                    splatP.u1i("uTarget", velocity.read.attach(0))
                    splatP.u2f("point", x + cos(a) * 0.015f, y + sin(a) * 0.015f)
                    splatP.u3f("color", cos(a) * 900f, sin(a) * 900f, 0f)
                    blit(velocity.write); velocity.swap()
                }
                // The loop moved the point, so it is reset to the touch centre for the dye splat.
                splatP.u2f("point", x, y)
            } else {
                splatP.u1i("uTarget", velocity.read.attach(0))
                splatP.u3f("color", fx, fy, 0f)
                blit(velocity.write); velocity.swap()
            }
            splatP.u1i("uTarget", dye.read.attach(0))
            splatP.u3f("color", tmpRgb[0] * dyeAmt, tmpRgb[1] * dyeAmt, tmpRgb[2] * dyeAmt)
            blit(dye.write); dye.swap()
        }

        // Writes into a four-slot ring buffer; onDrawFrame derives each ring's age from ringBirth
        // for the shader.
        private fun spawnRing(x: Float, y: Float) {
            ringPos[nextRing * 2] = x
            ringPos[nextRing * 2 + 1] = y
            ringBirth[nextRing] = time
            nextRing = (nextRing + 1) % MAX_RINGS
        }

        // ------------------------------------------------------------------
        // GPGPU pipeline
        // ------------------------------------------------------------------
        private fun correctRadius(radius: Float): Float {
            // The splat shader applies radius to squared distance, with x scaled by aspect. In
            // landscape the radius is multiplied by the aspect ratio, so 0.0045 becomes 0.01 at an
            // aspect of 2.22; portrait keeps it unchanged.
            val aspect = width.toFloat() / height
            return if (aspect > 1f) radius * aspect else radius
        }

        private fun chooseFormats() {
            // Tries 16-bit float targets first, then the OES half-float type, then 8-bit; the
            // result is used for every framebuffer.
            if (GlUtils.probeFormat(GLES30.GL_RGBA16F, GLES30.GL_HALF_FLOAT)) {
                texInternalFormat = GLES30.GL_RGBA16F
                texType = GLES30.GL_HALF_FLOAT
            } else if (GlUtils.probeFormat(GLES30.GL_RGBA, GlUtils.GL_HALF_FLOAT_OES)) {
                texInternalFormat = GLES30.GL_RGBA
                texType = GlUtils.GL_HALF_FLOAT_OES
                Log.w(TAG, "Using ES2-style half-float (OES) render targets.")
            } else {
                texInternalFormat = GLES30.GL_RGBA
                texType = GLES30.GL_UNSIGNED_BYTE
                Log.w(TAG, "Half-float unsupported; 8-bit fallback (degraded).")
            }
        }

        // Gives the shorter screen side resolution cells and the longer side resolution times the
        // aspect ratio, rounded, returned as width then height. A 1080x2400 portrait screen at 128
        // has an aspect of 2.22 and gets a 128 by 284 grid.
        private fun getResolution(resolution: Int): IntArray {
            var aspectRatio = width.toFloat() / height
            if (aspectRatio < 1f) aspectRatio = 1f / aspectRatio
            val min = resolution
            val max = Math.round(resolution * aspectRatio)
            return if (width > height) intArrayOf(max, min) else intArrayOf(min, max)
        }

        // Velocity, pressure, divergence and curl share the simulation grid so their texel sizes
        // agree; only dye uses the finer dye grid. Existing buffers are freed first.
        private fun initFramebuffers() {
            if (fbReady) deleteFramebuffers()
            val sim = getResolution(simResolution)
            val dyeRes = getResolution(dyeResolution)
            dye = GlUtils.createDoubleFbo(dyeRes[0], dyeRes[1], texInternalFormat, texType)
            velocity = GlUtils.createDoubleFbo(sim[0], sim[1], texInternalFormat, texType)
            divergence = GlUtils.createFbo(sim[0], sim[1], texInternalFormat, texType)
            curlFbo = GlUtils.createFbo(sim[0], sim[1], texInternalFormat, texType)
            pressure = GlUtils.createDoubleFbo(sim[0], sim[1], texInternalFormat, texType)
            fbReady = true
        }

        private fun deleteFramebuffers() {
            // Frees all eight framebuffers and their textures with one delete call per kind.
            val fbos = intArrayOf(dye.read.fbo, dye.write.fbo, velocity.read.fbo, velocity.write.fbo,
                divergence.fbo, curlFbo.fbo, pressure.read.fbo, pressure.write.fbo)
            val texs = intArrayOf(dye.read.texture, dye.write.texture, velocity.read.texture, velocity.write.texture,
                divergence.texture, curlFbo.texture, pressure.read.texture, pressure.write.texture)
            GLES30.glDeleteFramebuffers(fbos.size, fbos, 0)
            GLES30.glDeleteTextures(texs.size, texs, 0)
            fbReady = false
        }

        // The viewport must be set to the target's size because the simulation and dye buffers
        // differ in size from the screen and from each other; a null target draws to the screen
        // through the base engine.
        private fun blit(target: GlFbo?) {
            if (target == null) bindDefaultFramebuffer()
            else { GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, target.fbo); GLES30.glViewport(0, 0, target.width, target.height) }
            GlUtils.drawQuad()
        }

        // Runs one solver step in order: curl, vorticity force, divergence, pressure solve,
        // gradient subtraction, then advection of velocity and dye. Texel size comes from velocity
        // and stays valid after swaps, since both halves share one size.
        private fun step(dt: Float) {
            GLES30.glDisable(GLES30.GL_BLEND)
            val texelX = velocity.read.texelX
            val texelY = velocity.read.texelY

            curlP.use()
            curlP.u2f("texelSize", texelX, texelY)
            curlP.u1i("uVelocity", velocity.read.attach(0))
            // Curl feeds the vorticity pass, which pushes velocity along the curl gradient scaled
            // by swirl.
            blit(curlFbo)

            vorticityP.use()
            vorticityP.u2f("texelSize", texelX, texelY)
            vorticityP.u1i("uVelocity", velocity.read.attach(0))
            vorticityP.u1i("uCurl", curlFbo.attach(1))
            vorticityP.u1f("curl", swirl)
            vorticityP.u1f("dt", dt)
            blit(velocity.write); velocity.swap()

            divergenceP.use()
            divergenceP.u2f("texelSize", texelX, texelY)
            divergenceP.u1i("uVelocity", velocity.read.attach(0))
            blit(divergence)

            // Pressure is scaled by PRESSURE, 0.8, rather than zeroed, so the solve starts from
            // most of last frame's result.
            clearP.use()
            clearP.u1i("uTexture", pressure.read.attach(0))
            clearP.u1f("value", PRESSURE)
            blit(pressure.write); pressure.swap()

            pressureP.use()
            pressureP.u2f("texelSize", texelX, texelY)
            // Divergence stays bound on unit 0 for the whole loop, but pressure is rebound each
            // iteration because every swap changes which texture is read.
            pressureP.u1i("uDivergence", divergence.attach(0))
            for (i in 0 until pressureIterations) {
                pressureP.u1i("uPressure", pressure.read.attach(1))
                blit(pressure.write); pressure.swap()
            }

            // Subtracting the pressure gradient removes most of the divergence and leaves the flow
            // nearly incompressible; more iterations get closer to that.
            gradientP.use()
            gradientP.u2f("texelSize", texelX, texelY)
            gradientP.u1i("uPressure", pressure.read.attach(0))
            gradientP.u1i("uVelocity", velocity.read.attach(1))
            blit(velocity.write); velocity.swap()

            // Velocity advects itself, so the same texture serves as both the field and the
            // source.
            advectP.use()
            advectP.u2f("texelSize", texelX, texelY)
            advectP.u1i("uVelocity", velocity.read.attach(0))
            advectP.u1i("uSource", velocity.read.attach(0))
            advectP.u1f("dt", dt)
            advectP.u1f("dissipation", VELOCITY_DISSIPATION)
            blit(velocity.write); velocity.swap()

            // Dye reuses the advect program with dye as the source, and texelSize and dt stay set
            // from the pass above. At a trail of 0.7 and a dt of 1/60, dye is divided by about
            // 1.0117 each frame, which roughly halves it in one second.
            advectP.u1i("uVelocity", velocity.read.attach(0))
            advectP.u1i("uSource", dye.read.attach(1))
            advectP.u1f("dissipation", densityDissipation)
            blit(dye.write); dye.swap()
        }
    }

    /**
     * PREFS names the settings store; the two defaults are ARGB color ints used when no color is
     * stored.
     */
    companion object {
        const val PREFS = "wp_magic"
        const val DEF_WARM = 0xFFFF4E2E.toInt()
        const val DEF_COOL = 0xFF00C3FF.toInt()
        /**
         * Velocity fades by the same rule as dye: it is divided by 1 + 0.25 × dt each step, about
         * 0.4 percent per frame at 60 fps.
         */
        const val VELOCITY_DISSIPATION = 0.25f
        /**
         * Fraction of last frame's pressure kept as the starting guess for the Jacobi loop.
         */
        const val PRESSURE = 0.8f
        const val TAG = "MagicTouch"

        // ---------------------------------------------------------------
        // Fluid solver shaders.
        // ---------------------------------------------------------------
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

        /**
         * Scales every texel by value; step uses it to damp pressure.
         */
        private const val CLEAR = """precision mediump float; varying highp vec2 vUv; uniform sampler2D uTexture; uniform float value;
void main () { gl_FragColor = value * texture2D(uTexture, vUv); }"""

        /**
         * Adds a Gaussian of color to the target, with x distance scaled by aspectRatio and radius
         * dividing squared distance; alpha is forced to 1.
         */
        private const val SPLAT = """precision highp float; varying vec2 vUv;
uniform sampler2D uTarget; uniform float aspectRatio; uniform vec3 color; uniform vec2 point; uniform float radius;
void main () {
    vec2 p = vUv - point.xy; p.x *= aspectRatio;
    vec3 splat = exp(-dot(p, p) / radius) * color;
    gl_FragColor = vec4(texture2D(uTarget, vUv).xyz + splat, 1.0);
}"""

        /**
         * Each texel samples the source one step back along the velocity, where its content came
         * from, and then divides by 1 + dissipation × dt.
         */
        private const val ADVECT = """precision highp float; varying vec2 vUv;
uniform sampler2D uVelocity; uniform sampler2D uSource; uniform vec2 texelSize; uniform float dt; uniform float dissipation;
void main () {
    vec2 coord = vUv - dt * texture2D(uVelocity, vUv).xy * texelSize;
    gl_FragColor = texture2D(uSource, coord) / (1.0 + dissipation * dt);
}"""

        /**
         * Central-difference divergence; a neighbour outside the grid takes the negated centre
         * velocity, so flow into a wall counts as blocked.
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
         * Scalar curl of velocity from central differences of the neighbour components.
         */
        private const val CURL = """precision mediump float; varying highp vec2 vUv; varying highp vec2 vL; varying highp vec2 vR; varying highp vec2 vT; varying highp vec2 vB;
uniform sampler2D uVelocity;
void main () {
    float L = texture2D(uVelocity, vL).y; float R = texture2D(uVelocity, vR).y;
    float T = texture2D(uVelocity, vT).x; float B = texture2D(uVelocity, vB).x;
    gl_FragColor = vec4(0.5 * (R - L - T + B), 0.0, 0.0, 1.0);
}"""

        /**
         * Pushes velocity along the normalised gradient of absolute curl, scaled by the curl
         * uniform, the local curl and dt; the 0.0001 avoids a division by zero where curl is flat.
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
         * One Jacobi iteration of the pressure solve: the sum of the four neighbours minus
         * divergence, times 0.25.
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
         * Subtracts the neighbour pressure differences from velocity to remove its divergent part.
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

        // dye display + shock rings + sparkles. Negative dye is clamped.
        private const val DISPLAY = """precision highp float; varying vec2 vUv;
uniform sampler2D uTexture;
uniform float uBrightness;
uniform float uSaturation;
uniform float uSparkle;
uniform float uTime;
uniform vec2 uRes;
uniform vec3 uPress;
uniform vec2 uRingPos[4];
uniform float uRingAge[4];

float hash(vec2 p) { return fract(sin(dot(p, vec2(127.1, 311.7))) * 43758.5453); }

void main () {
    float aspect = uRes.x / uRes.y;
    vec3 c = texture2D(uTexture, vUv).rgb * uBrightness;

    // Saturation boost around luminance.
    float lum = dot(c, vec3(0.299, 0.587, 0.114));
    c = max(mix(vec3(lum), c, uSaturation), 0.0);

    // Twinkling sparkle specks, only where the smoke is bright.
    if (uSparkle > 0.5) {
        vec2 cellUv = vUv * vec2(aspect, 1.0) * 160.0;
        float h = hash(floor(cellUv));
        float star = step(0.992, h);
        float tw = 0.55 + 0.45 * sin(uTime * 4.0 + h * 40.0);
        c += vec3(1.0) * star * tw * smoothstep(0.12, 0.7, lum) * 0.9;
    }

    vec2 p = vec2(vUv.x * aspect, vUv.y);

    // Expanding concentric shock rings.
    for (int i = 0; i < 4; i++) {
        float age = uRingAge[i];
        if (age < 0.0 || age >= 0.9) continue;
        float t01 = age / 0.9;
        float fade = (1.0 - t01) * (1.0 - t01);
        vec2 rc = vec2(uRingPos[i].x * aspect, uRingPos[i].y);
        float d = distance(p, rc);
        float rad = 0.03 + t01 * 0.34;
        float ring = exp(-pow((d - rad) * 70.0, 2.0));
        ring += 0.6 * exp(-pow((d - rad * 0.66) * 85.0, 2.0));
        ring += 0.4 * exp(-pow((d - rad * 0.40) * 100.0, 2.0));
        c += vec3(0.75, 0.92, 1.0) * ring * fade * 1.4;
    }

    // Soft white-hot glow under the finger while held.
    vec2 pc = vec2(uPress.x * aspect, uPress.y);
    float pd = distance(p, pc);
    c += vec3(1.0, 0.98, 0.92) * uPress.z * 0.015 / (pd * pd + 0.004);

    // Deep space-blue base so black areas aren't dead.
    c += vec3(0.010, 0.010, 0.028);

    // Luminance tone map keeps hues from washing to white.
    float m = max(max(c.r, c.g), c.b);
    c = c / (1.0 + m * 0.55);
    gl_FragColor = vec4(c, 1.0);
}"""
    }
}

/**
 * Must stay 4 to match the uRingPos and uRingAge array sizes in the display shader.
 */
private const val MAX_RINGS = 4
private const val RING_LIFE = 0.9f
