package com.ralmelin.wallplayz.engine

import android.graphics.Canvas
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.service.wallpaper.WallpaperService
import android.view.MotionEvent
import android.view.SurfaceHolder

import com.ralmelin.wallplayz.settings.PowerState
import com.ralmelin.wallplayz.settings.SettingsStore
import com.ralmelin.wallplayz.settings.WallpaperSettings
import com.ralmelin.wallplayz.touch.TouchEffectEngine

/**
 * Base class for canvas-rendered live wallpapers. Owns:
 * - a dedicated render HandlerThread
 * - the lockCanvas/unlockCanvasAndPost draw loop with adaptive FPS
 * - the shared [TouchEffectEngine] (fed from touch events on the render thread)
 * - power-state awareness via [RenderConfig]
 *
 * Subclasses implement [CanvasEngine.onDrawFrame] and may override touch + update hooks.
 */
abstract class CanvasWallpaperService : WallpaperService() {

    /** Preferences name passed to this wallpaper's [SettingsStore]. */
    protected abstract fun prefsName(): String

    abstract inner class CanvasEngine(private val defaultFps: Int = 60) : Engine() {

        protected var width = 0
            private set
        protected var height = 0
            private set

        /** Latest universal settings. Kept fresh on visibility. */
        protected var settings: WallpaperSettings = WallpaperSettings()
            private set

        /** Current resolved (power-aware) render config. */
        protected var config: RenderConfig = RenderConfig.resolve(settings, false)
            private set

        protected val touch = TouchEffectEngine()
        protected var averageFps: Float = defaultFps.toFloat()
            private set

        private lateinit var thread: HandlerThread
        private lateinit var handler: Handler
        private val settingsStore by lazy { SettingsStore(this@CanvasWallpaperService, prefsName()) }

        @Volatile private var visible = false
        @Volatile private var surfaceReady = false
        private var lastFrameMs = 0L
        private var lastTouchMs = 0L
        private var frameCount = 0
        private var fpsWindowStartMs = 0L

        // ---- lifecycle ----

        override fun onCreate(surfaceHolder: SurfaceHolder) {
            super.onCreate(surfaceHolder)
            thread = HandlerThread("WP-${javaClass.simpleName}").apply { start() }
            handler = Handler(thread.looper)
            setTouchEventsEnabled(true)
            reloadSettings()
        }

        override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, w: Int, h: Int) {
            super.onSurfaceChanged(holder, format, w, h)
            // Size and touch state change on the render thread, so a frame never sees half-updated
            // dimensions. surfaceReady is set last, so no frame or touch runs before
            // onSurfaceReady.
            handler.post {
                width = w; height = h
                touch.reset()
                onSurfaceReady(w, h)
                surfaceReady = true
            }
            // Posted after the size update on the same looper, so the first frame runs after
            // onSurfaceReady.
            restartLoop()
        }

        override fun onVisibilityChanged(isVisible: Boolean) {
            visible = isVisible
            if (isVisible) {
                // Queued ahead of restartLoop's frame, so the first visible frame uses fresh
                // settings.
                handler.post {
                    reloadSettings()
                    onBecameVisible()
                }
                restartLoop()
            } else {
                handler.removeCallbacks(frameRunnable)
            }
        }

        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            surfaceReady = false
            handler.removeCallbacks(frameRunnable)
            super.onSurfaceDestroyed(holder)
        }

        override fun onTouchEvent(event: MotionEvent) {
            super.onTouchEvent(event)
            // Action and coordinates are read here, on the calling thread, before the work is
            // posted.
            lastTouchMs = SystemClock.uptimeMillis()
            val action = event.actionMasked
            val x = event.x; val y = event.y
            // The framework may reuse the passed event once this returns, so a copy goes to the
            // render thread and is recycled in the finally block below.
            val ev = MotionEvent.obtain(event)
            handler.post {
                try {
                    if (!surfaceReady) return@post
                    if (useTouchEffects) {
                        touch.settings = settings.touch
                        touch.accent = accentColor()
                        when (action) {
                            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN ->
                                { touch.onDown(x, y); lastMoveX = x; lastMoveY = y }
                            MotionEvent.ACTION_MOVE ->
                                { touch.onMove(lastMoveX, lastMoveY, x, y); lastMoveX = x; lastMoveY = y }
                        }
                    }
                    // Runs even when touch effects are off.
                    onTouchInput(ev)
                } finally {
                    ev.recycle()
                }
            }
        }

        override fun onDestroy() {
            visible = false
            // Drops queued frames and touches before the thread quits.
            handler.removeCallbacksAndMessages(null)
            thread.quitSafely()
            super.onDestroy()
        }

        private var lastMoveX = 0f
        private var lastMoveY = 0f

        private val frameRunnable = object : Runnable {
            override fun run() {
                // Returning without reposting ends the loop until restartLoop runs again.
                if (!visible || !surfaceReady) return
                val now = SystemClock.uptimeMillis()
                // Gaps are capped at 100 ms, so a 2 s stall steps by 0.1 s. The first frame after
                // a restart uses a nominal step, e.g. 1/60 s.
                val dt = if (lastFrameMs > 0) ((now - lastFrameMs).coerceAtMost(100L)) / 1000f
                         else 1f / config.maxFps
                lastFrameMs = now

                frameCount++
                if (now - fpsWindowStartMs >= 1000L) {
                    // Example: 58 frames over 1016 ms gives about 57.1 fps.
                    averageFps = frameCount * 1000f / (now - fpsWindowStartMs)
                    frameCount = 0
                    fpsWindowStartMs = now
                }

                onUpdate(dt)
                if (useTouchEffects) touch.update(dt)
                drawFrame()

                // Idle only when touch effects are on, no touch came for over 2500 ms and no
                // effect is still active.
                val idle = useTouchEffects && (now - lastTouchMs > IDLE_MS) && !touch.hasActive()
                val targetFps = if (config.fpsAuto && idle) 30 else config.maxFps
                // The clamp keeps the divisor non-zero. Integer division gives 16 ms at 60 fps and
                // 33 ms at 30.
                val intervalMs = (1000L / targetFps.coerceIn(15, 120))
                val spent = SystemClock.uptimeMillis() - now
                // Time spent on this frame is subtracted. A frame that ran over its interval
                // reposts immediately.
                handler.postDelayed(this, maxOf(0L, intervalMs - spent))
            }
        }

        // ---- internals ----

        private fun reloadSettings() {
            settings = settingsStore.readUniversal()
            config = RenderConfig.resolve(settings, PowerState.isPowerSave(this@CanvasWallpaperService))
            touch.settings = settings.touch
            touch.accent = accentColor()
        }

        protected fun store(): SettingsStore = settingsStore

        private fun restartLoop() {
            // Removing the pending frame first keeps only one loop running.
            handler.removeCallbacks(frameRunnable)
            // Zero makes the next frame use a nominal step rather than the whole hidden gap.
            lastFrameMs = 0L
            fpsWindowStartMs = SystemClock.uptimeMillis()
            frameCount = 0
            handler.post(frameRunnable)
        }

        internal fun drawFrame() {
            if (!surfaceReady) return
            val holder = surfaceHolder ?: return
            var canvas: Canvas? = null
            try {
                // A null canvas returns with nothing locked, so the finally block skips unlocking.
                canvas = holder.lockCanvas() ?: return
                onDrawFrame(canvas)
                // Drawn after the subclass content, so effects sit on top.
                if (useTouchEffects) touch.draw(canvas)
            } catch (_: Exception) {
                // surface lost mid-draw; next tick will recover
            } finally {
                if (canvas != null) {
                    try { holder.unlockCanvasAndPost(canvas) } catch (_: Exception) {}
                }
            }
        }

        // ---- subclass API ----

        /** Called every frame with the timestep in seconds. Update animation state here. */
        protected open fun onUpdate(dt: Float) {}

        /** Draw the wallpaper content for this frame. Touch overlay is drawn after this. */
        protected abstract fun onDrawFrame(canvas: Canvas)

        /** Called on the render thread whenever the surface size changes; initialize size-dependent state here. */
        protected abstract fun onSurfaceReady(width: Int, height: Int)

        /** Called when the engine becomes visible (settings already reloaded). */
        protected open fun onBecameVisible() {}

        /** Raw touch input, forwarded on the render thread after the effect engine has seen it.
         *  Use for gesture-driven wallpapers. The event is
         *  recycled after this call returns — do not store it.
         */
        protected open fun onTouchInput(event: MotionEvent) {}

        /** Whether this wallpaper wants the built-in touch effects. */
        protected open val useTouchEffects: Boolean = true

        /** Accent colour for touch effects (ARGB). Default: the touch settings colour. */
        protected open fun accentColor(): Int = settings.touch.color
    }

    companion object {
        private const val IDLE_MS = 2500L
    }
}
