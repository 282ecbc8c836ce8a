// Stand-in for the Android live-wallpaper system (test side): binds a WallpaperService under
// Robolectric, creates its engine, hands it a bitmap-backed surface, makes it visible, delivers
// touches and steps its render thread frame by frame. It plays the host's part and no more.
package com.ralmelin.wallplayz.host

import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.os.HandlerThread
import android.os.SystemClock
import android.service.wallpaper.WallpaperService
import android.view.MotionEvent
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSystemClock
import java.io.Closeable
import java.time.Duration

class WallpaperHost(serviceClass: Class<out WallpaperService>, val width: Int = 360, val height: Int = 640) : Closeable {
    val service: WallpaperService = Robolectric.setupService(serviceClass)
    val engine: WallpaperService.Engine = service.onCreateEngine()
    val holder = BitmapSurfaceHolder(width, height)
    /** The engine's render thread. */
    val thread: HandlerThread
    private var downTime = 0L

    init {
        Shadow.extract<ShadowWallpaperEngine>(engine).holder = holder
        engine.onCreate(holder)
        thread = renderThread()
        // Paused, the render looper runs tasks only when stepped, not on its own against the test.
        shadowOf(thread.looper).pause()
        engine.onSurfaceCreated(holder)
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height)
        engine.onVisibilityChanged(true)
        idle()
    }

    /** The engine's render thread: its one HandlerThread field. */
    private fun renderThread(): HandlerThread =
        generateSequence<Class<*>>(engine.javaClass) { it.superclass }
            .flatMap { it.declaredFields.asSequence() }
            .first { HandlerThread::class.java.isAssignableFrom(it.type) }
            .apply { isAccessible = true }.get(engine) as HandlerThread

    /** The last frame drawn. */
    val frame: Bitmap get() = holder.frame

    /** How many frames were drawn. */
    val frames: Int get() = holder.posted

    /** Runs what is due on the render thread now. */
    fun idle() = shadowOf(thread.looper).idle()

    /** Called after each step, e.g. to save frames. */
    var onStep: () -> Unit = {}

    /** Advances the clock by [ms] and runs what became due: one frame at 60 fps. */
    fun step(ms: Long = 16): Bitmap {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms))
        idle()
        onStep()
        return frame
    }

    /** Steps for [seconds] of clock time. */
    fun run(seconds: Double): Bitmap {
        repeat((seconds * 1000 / 16).toInt()) { step() }
        return frame
    }

    /** Delivers one touch event and runs it on the render thread. */
    fun touch(action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        if (action == MotionEvent.ACTION_DOWN) downTime = now
        val event = MotionEvent.obtain(downTime, now, action, x, y, 0)
        engine.onTouchEvent(event)
        event.recycle()
        idle()
    }

    fun tap(x: Float, y: Float) {
        touch(MotionEvent.ACTION_DOWN, x, y)
        step()
        touch(MotionEvent.ACTION_UP, x, y)
    }

    /** Down at the first point, then [moves] moves a frame apart along each segment, up at the last. */
    fun drag(vararg points: Pair<Float, Float>, moves: Int = 8) {
        val (x0, y0) = points.first()
        touch(MotionEvent.ACTION_DOWN, x0, y0)
        points.toList().zipWithNext().forEach { (a, b) ->
            for (i in 1..moves) {
                step()
                touch(MotionEvent.ACTION_MOVE, a.first + (b.first - a.first) * i / moves, a.second + (b.second - a.second) * i / moves)
            }
        }
        val (x1, y1) = points.last()
        touch(MotionEvent.ACTION_UP, x1, y1)
    }

    override fun close() {
        // onSurfaceDestroyed waits for the render thread, so that thread runs on its own from here.
        shadowOf(thread.looper).unPause()
        engine.onVisibilityChanged(false)
        engine.onSurfaceDestroyed(holder)
        idle()
        // onDestroy quits the render thread; what it still posts runs on that thread before it ends.
        engine.onDestroy()
        thread.join(2000)
    }
}
