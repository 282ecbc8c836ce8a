package com.ralmelin.wallplayz.engine

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.opengl.GLES20
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.service.wallpaper.WallpaperService
import android.util.Log
import android.view.MotionEvent
import android.view.SurfaceHolder
import com.ralmelin.wallplayz.settings.PowerState
import com.ralmelin.wallplayz.settings.SettingsStore
import com.ralmelin.wallplayz.settings.WallpaperSettings
import java.util.concurrent.CountDownLatch

/** EGL constant: request an OpenGL-ES 3.0-renderable EGLConfig. */
private const val EGL_OPENGL_ES3_BIT = 0x00000040

/**
 * Base for OpenGL-ES live wallpapers.
 *
 * Owns the surface / EGL lifecycle, surface-change handling and centralises
 * input.  GL work runs on a dedicated [HandlerThread] so rendering never blocks
 * the wallpaper service's main loop.
 *
 * Frame pacing is progressive: idle engines throttle their own effective frame
 * rate, visibility changes pause/resume rendering, and power-save forces a low,
 * steady cadence for battery protection.
 */
abstract class GLWallpaperService : WallpaperService() {

    /** SharedPreferences / store name.  Engines for different wallpapers use
     *  different names so settings are fully isolated. */
    protected abstract fun prefsName(): String

    abstract inner class GLEngine(private val defaultFps: Int = 60) : Engine() {

        /** Current resolved configuration; refreshed on surface-change/visibility. */
        protected var config: RenderConfig = RenderConfig.resolve(WallpaperSettings(), false)
            private set

        private val settingsStore: SettingsStore by lazy { SettingsStore(this@GLWallpaperService, prefsName()) }

        /** Live view of universal settings. */
        protected fun store(): SettingsStore = settingsStore

        /** Latest full settings snapshot (same source as [config]). */
        protected var settings: WallpaperSettings = WallpaperSettings()
            private set

        // ── Render thread ───────────────────────────────────────────────
        private val thread = HandlerThread("GL-${javaClass.simpleName}").apply { start() }

        /** Handler on the dedicated GL thread. */
        protected val handler = Handler(thread.looper)

        // ── EGL state (all touched only on render thread) ───────────────
        private var eglDisplay: EGLDisplay = EGL14.EGL_NO_DISPLAY
        private var eglContext: EGLContext = EGL14.EGL_NO_CONTEXT
        private var eglSurface: EGLSurface = EGL14.EGL_NO_SURFACE
        private var eglConfig: EGLConfig? = null
        private var glInitialised = false

        // ── Surface state ───────────────────────────────────────────────
        protected var width = 0
            private set
        protected var height = 0
            private set
        @Volatile
        private var visible = false
        private var surfaceSized = false

        // ── Frame timing ────────────────────────────────────────────────
        private var lastFrameNs = 0L
        private var lastTouchMs = 0L

        private val frameRunnable = object : Runnable {
            override fun run() {
                // Returning without a repost ends the frame chain. Only kickLoop starts it again.
                if (!visible || !surfaceSized || eglSurface == EGL14.EGL_NO_SURFACE) return
                val startMs = SystemClock.uptimeMillis()
                val nowNs = System.nanoTime()
                // The first frame after a reset uses the nominal step, e.g. 1/60 ≈ 0.0167 s,
                // instead of the time since the last frame.
                val dt = if (lastFrameNs > 0)
                    ((nowNs - lastFrameNs) / 1_000_000_000f) else 1f / config.maxFps
                lastFrameNs = nowNs
                // Caps a single step at 0.05 s (one 20 fps frame), so a stall or a long pause does
                // not make the animation jump ahead.
                val dtClamped = dt.coerceAtMost(0.05f)

                val idle = SystemClock.uptimeMillis() - lastTouchMs > idleThresholdMs()
                onDrawFrame(dtClamped, idle)
                EGL14.eglSwapBuffers(eglDisplay, eglSurface)

                // Progressive frame pacing: drop to a fixed idle rate when idle.
                val effFps = if (config.fpsAuto && idle) 45 else config.maxFps
                // Integer division, e.g. 1000 / 60 = 16 ms (about 62 fps) and 1000 / 45 = 22 ms.
                // The clamp also keeps the divisor above zero.
                val intervalMs = 1000L / effFps.coerceIn(15, 120)
                val spent = SystemClock.uptimeMillis() - startMs
                // Time spent drawing is taken off the wait. A frame slower than the interval is
                // reposted with no delay.
                handler.postDelayed(this, (intervalMs - spent).coerceAtLeast(0))
            }
        }

        /** How long without touch input before the engine enters idle pacing. */
        protected fun idleThresholdMs(): Long = 2_500L

        // ═════════ Provided by subclass ══════════════════════════════════
        /** GL context available – allocate shaders / buffers here. */
        protected abstract fun onGlReady()
        /** Surface resized. */
        protected abstract fun onResize(width: Int, height: Int)
        /** One frame.  [dt] in seconds, [idle] when idle-paced. */
        protected abstract fun onDrawFrame(dt: Float, idle: Boolean)
        /** Touch events on the GL thread; default ignores. */
        protected open fun onGlTouch(event: MotionEvent) = Unit
        /** Visible again and a fresh settings snapshot is loaded. */
        protected open fun onBecameVisible() = Unit
        /** Release native/GL detail before the GL context is destroyed. */
        protected open fun onReleaseGl() = Unit

        // ═════════ Engine lifecycle ══════════════════════════════════════
        override fun onCreate(surfaceHolder: SurfaceHolder) {
            super.onCreate(surfaceHolder)
            setTouchEventsEnabled(true)
        }

        override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, w: Int, h: Int) {
            super.onSurfaceChanged(holder, format, w, h)
            handler.post {
                try {
                    reloadSettings()
                    ensureContext(holder)
                    width = w; height = h
                    // onGlReady runs once per EGL context. Later surface changes keep the context,
                    // so objects made there stay valid and are not rebuilt.
                    if (!glInitialised) {
                        onGlReady()
                        glInitialised = true
                    }
                    onResize(w, h)
                    surfaceSized = true
                    // Keeps the time spent on surface setup out of the next dt.
                    lastFrameNs = 0
                    if (visible) kickLoop()
                } catch (e: Exception) {
                    Log.e(javaClass.simpleName, "Surface setup failed", e)
                }
            }
        }

        override fun onVisibilityChanged(isVisible: Boolean) {
            // Written on the main thread and read by the frame loop on the GL thread, hence
            // volatile.
            visible = isVisible
            if (isVisible) {
                handler.post {
                    reloadSettings()
                    onBecameVisible()
                }
                // Posted after the reload task on the same queue, so the first frame sees the
                // fresh config.
                kickLoop()
            } else {
                handler.removeCallbacks(frameRunnable)
            }
        }

        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            // The surface goes away once this returns, so the main thread waits until the GL
            // thread has finished its current frame and released the EGL surface.
            val released = CountDownLatch(1)
            val posted = handler.post {
                // Cleared first so frames and touches already queued skip a surface that is going
                // away.
                surfaceSized = false
                if (eglDisplay != EGL14.EGL_NO_DISPLAY && eglSurface != EGL14.EGL_NO_SURFACE) {
                    EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE,
                        EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
                    EGL14.eglDestroySurface(eglDisplay, eglSurface)
                    eglSurface = EGL14.EGL_NO_SURFACE
                }
                released.countDown()
            }
            if (posted) released.await()
            super.onSurfaceDestroyed(holder)
        }

        override fun onTouchEvent(event: MotionEvent) {
            super.onTouchEvent(event)
            // Written on the main thread and read by the frame loop on the GL thread. Each touch
            // restarts the idle timer.
            lastTouchMs = SystemClock.uptimeMillis()
            // MotionEvent is reused by the system; copy before crossing to the GL thread,
            // or reads race framework recycling.
            val copy = MotionEvent.obtain(event)
            handler.post {
                try {
                    // Touches that arrive before the first resize are dropped. The copy is
                    // recycled either way.
                    if (surfaceSized) onGlTouch(copy)
                } finally {
                    copy.recycle()
                }
            }
        }

        override fun onDestroy() {
            // Remove all callbacks, then run teardown as the final task so EGL is
            // released on the render thread.
            handler.removeCallbacksAndMessages(null)
            handler.post {
                onReleaseGl()
                destroyGl()
            }
            // quitSafely still runs messages already queued, so the teardown posted above executes
            // before the looper stops.
            thread.quitSafely()
            super.onDestroy()
        }

        // ═════════ GL helpers ═══════════════════════════════════════════
        /** Must be called on GL thread. */
        protected fun bindDefaultFramebuffer() {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
            // Uses the size from the last onSurfaceChanged.
            GLES20.glViewport(0, 0, width, height)
        }

        private fun reloadSettings() {
            settings = settingsStore.readUniversal()
            // Power state is sampled only here, on surface change and on becoming visible. A
            // change while visible takes effect at the next of these.
            config = RenderConfig.resolve(settings, PowerState.isPowerSave(this@GLWallpaperService))
        }

        private fun ensureContext(holder: SurfaceHolder) {
            // Display, config and context are created once. Later calls only rebuild the window
            // surface.
            if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
                eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
                val ver = IntArray(2)
                // Major version goes to ver[0], minor to ver[1].
                if (!EGL14.eglInitialize(eglDisplay, ver, 0, ver, 1))
                    error("eglInitialize failed")

                // Request GLES 3.0: config by EGL_OPENGL_ES3_BIT, context by
                // EGL_CONTEXT_CLIENT_VERSION 3.  Fall back to the ES2 bit (4)
                // if no ES3 config is found.
                var cfg = chooseConfig(EGL_OPENGL_ES3_BIT)
                if (cfg == null) cfg = chooseConfig(EGL14.EGL_OPENGL_ES2_BIT)
                eglConfig = cfg ?: error("No suitable EGLConfig found")

                val ctxAttr = intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE)
                eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, EGL14.EGL_NO_CONTEXT, ctxAttr, 0)
                if (eglContext == EGL14.EGL_NO_CONTEXT) {
                    // Surface a clear error rather than a silent black wallpaper.
                    error("eglCreateContext(ES3) failed: 0x${Integer.toHexString(EGL14.eglGetError())}")
                }
            }
            // The old surface is unbound from the context before it is destroyed.
            if (eglSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
                EGL14.eglDestroySurface(eglDisplay, eglSurface)
                eglSurface = EGL14.EGL_NO_SURFACE
            }
            eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, holder.surface, intArrayOf(EGL14.EGL_NONE), 0)
            EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)
        }

        /** Pick an EGLConfig for the given renderable type; null if none found. */
        private fun chooseConfig(renderableType: Int): EGLConfig? {
            val cfgAttr = intArrayOf(
                EGL14.EGL_RENDERABLE_TYPE, renderableType,
                EGL14.EGL_RED_SIZE,    8, EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE,   8, EGL14.EGL_ALPHA_SIZE, 0,
                EGL14.EGL_DEPTH_SIZE, 0, EGL14.EGL_STENCIL_SIZE, 0,
                EGL14.EGL_NONE
            )
            val configs = arrayOfNulls<EGLConfig>(1)
            val num = IntArray(1)
            // Only the first matching config is fetched. Null on call failure or when nothing
            // matches.
            if (!EGL14.eglChooseConfig(eglDisplay, cfgAttr, 0, configs, 0, 1, num, 0)) return null
            return if (num[0] > 0) configs[0] else null
        }

        private fun destroyGl() {
            // All handles are reset afterwards, so a second call does nothing.
            if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
                EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
                if (eglSurface != EGL14.EGL_NO_SURFACE)
                    EGL14.eglDestroySurface(eglDisplay, eglSurface)
                if (eglContext != EGL14.EGL_NO_CONTEXT)
                    EGL14.eglDestroyContext(eglDisplay, eglContext)
                EGL14.eglTerminate(eglDisplay)
            }
            eglDisplay = EGL14.EGL_NO_DISPLAY
            eglContext = EGL14.EGL_NO_CONTEXT
            eglSurface = EGL14.EGL_NO_SURFACE
        }

        private fun kickLoop() {
            // Removing first keeps a single frame chain, even if this is called while a frame is
            // pending.
            handler.removeCallbacks(frameRunnable)
            handler.post(frameRunnable)
        }
    }
}
