/*
 * Renders the wallpaper in one full-screen shader pass: the engine keeps time, hue and touch state
 * and sends them as uniforms each frame, and the fragment shader computes every pixel's colour
 * from them. onGlReady must run first to build the program and quad buffer that onDrawFrame uses.
 * Settings are reread on GL setup and whenever the wallpaper becomes visible. A touch sets a
 * position and full strength, and each frame decays that strength toward zero.
 */
package com.ralmelin.wallplayz.wallpapers.neon

import android.opengl.GLES20
import android.service.wallpaper.WallpaperService
import android.view.MotionEvent
import com.ralmelin.wallplayz.engine.GLWallpaperService
import com.ralmelin.wallplayz.util.GlProgram
import com.ralmelin.wallplayz.util.GlUtils

/**
 * "Neon Waves" — glowing sine-wave ribbons.
 *
 * Full-screen fragment shader draws up to 5 sine bands with an
 * inverse-distance glow + tonemapping. Each wave's colour walks a
 * shared hue cycle. Touch adds a fading glow spot at your finger.
 */
class NeonWavesService : GLWallpaperService() {
    override fun prefsName() = "wp_neon"
    override fun onCreateEngine(): WallpaperService.Engine = NeonEngine()

    private inner class NeonEngine : GLEngine(defaultFps = 60) {
        private lateinit var program: GlProgram
        private var quad = 0
        private var time = 0f
        // Touch position in 0..1 coordinates, with y increasing upward to match the shader's vUv.
        private var touchX = 0.5f
        private var touchY = 0.5f
        private var touchStrength = 0.0f

        private var amp = 1.0f
        private var glow = 1.0f
        private var speed = 1.0f
        private var count = 4
        private var hue = 0.55f      // base hue, 0..1
        private var hueDrift = true

        // Maps the quad's clip-space corners (-1..1) to vUv in 0..1.
        private val vsh = """
            attribute vec2 aPosition;
            varying vec2 vUv;
            void main() {
                vUv = aPosition * 0.5 + 0.5;
                gl_Position = vec4(aPosition, 0.0, 1.0);
            }
        """.trimIndent()

        // The loop has a constant bound with an early break because GLSL ES 1.0 loops need
        // constant limits. Band i sits around height 0.34 + 0.10·i, so five bands span 0.34 to
        // 0.74. Glow is uGlow·0.0022/(d + 0.0008): 2.75 on the band centre, about 0.11 at distance
        // 0.02. Touch distance scales x by the aspect ratio so the spot stays round. col/(col+1)
        // keeps each channel below 1.
        private val fsh = """
            precision highp float;
            varying vec2 vUv;
            uniform float uTime;
            uniform float uHue;
            uniform vec2 uRes;
            uniform vec3 uTouch;
            uniform float uAmp;
            uniform float uGlow;
            uniform float uSpeed;
            uniform int uCount;

            vec3 hsv(float h, float s, float v) {
                vec3 c = vec3(fract(h), s, v);
                vec4 K = vec4(1.0, 2.0/3.0, 1.0/3.0, 3.0);
                vec3 p = abs(fract(c.xxx + K.xyz) * 6.0 - K.www);
                return c.z * mix(K.xxx, clamp(p - K.xxx, 0.0, 1.0), c.y);
            }

            void main() {
                vec2 uv = vUv;
                float aspect = uRes.x / uRes.y;
                vec3 col = vec3(0.02, 0.01, 0.06) * (1.0 - uv.y * 0.4);
                const int MAX = 5;
                for (int i = 0; i < MAX; i++) {
                    if (i >= uCount) break;
                    float fi = float(i);
                    float base = 0.34 + fi * 0.10;
                    float a = uAmp * (0.045 + fi * 0.008);
                    float freq = 1.0 + fi * 0.4;
                    float sp = uSpeed * (0.55 - fi * 0.06);
                    float y = base + a * sin(uv.x * freq * 6.2831 + uTime * sp + fi);
                    y += a * 0.4 * sin(uv.x * freq * 2.3 * 6.2831 - uTime * sp * 1.3);
                    float d = abs(uv.y - y);
                    float line = uGlow * 0.0022 / (d + 0.0008);
                    col += hsv(uHue + fi * 0.12, 0.85, 1.0) * line;
                }
                vec2 tp = uTouch.xy;
                float td = distance(vec2(uv.x * aspect, uv.y), vec2(tp.x * aspect, tp.y));
                col += hsv(uHue + 0.5, 0.7, 1.0) * uTouch.z * 0.02 / (td * td + 0.0015);
                col = col / (col + vec3(1.0));   // tone map
                gl_FragColor = vec4(col, 1.0);
            }
        """.trimIndent()

        override fun onGlReady() {
            program = GlProgram(vsh, fsh)
            quad = GlUtils.fullscreenQuad()
            // Blending is not needed, since every pixel is overwritten with alpha 1.
            GLES20.glDisable(GLES20.GL_BLEND)
            loadSettings()
        }

        override fun onBecameVisible() { loadSettings() }

        private fun loadSettings() {
            amp = store().float("amp", 1.0f)
            glow = store().float("glow", 1.0f)
            speed = store().float("speed", 1.0f)
            // Clamped to 1..5 to match the shader's MAX loop bound.
            count = store().int("count", 4).coerceIn(1, 5)
            hueDrift = store().bool("hue_drift", true)
            hue = store().float("hue_base", 0.55f)
        }

        override fun onResize(width: Int, height: Int) { bindDefaultFramebuffer() }

        override fun onGlTouch(event: MotionEvent) {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                    touchX = (event.x / width).coerceIn(0f, 1f)
                    // Flipped because screen y grows downward while uv.y grows upward.
                    touchY = 1f - (event.y / height).coerceIn(0f, 1f)
                    touchStrength = 1f
                }
            }
        }

        override fun onDrawFrame(dt: Float, idle: Boolean) {
            time += dt
            // Hue advances 0.02 per second, a full cycle every 50 s; % 1 wraps it back into 0..1.
            if (hueDrift) hue = (hue + dt * 0.02f) % 1f
            // Decay is per frame: at 60 fps strength falls to about 0.024 after one second.
            touchStrength *= 0.94f
            bindDefaultFramebuffer()
            val p = program
            p.use()
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, quad)
            // Attribute 0 reads two floats per vertex from the quad buffer bound just above.
            GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 0, 0)
            GLES20.glEnableVertexAttribArray(0)
            p.u1f("uTime", time)
            p.u1f("uHue", hue)
            p.u2f("uRes", width.toFloat(), height.toFloat())
            p.u3f("uTouch", touchX, touchY, touchStrength)
            p.u1f("uAmp", amp)
            p.u1f("uGlow", glow)
            p.u1f("uSpeed", speed)
            // Uniforms are set after use(), since they apply to the currently active program.
            p.u1i("uCount", count)
            GlUtils.drawQuad()
        }
    }
}
