// Stand-in for the Android live-wallpaper system (test side): under Robolectric no window manager
// hands a WallpaperService engine a surface, so this shadow gives the engine the surface that
// WallpaperHost makes, a SurfaceHolder over a Bitmap. It plays the host's part and no more.
// Registered with the shadows= line of src/test/resources/robolectric.properties.
package com.ralmelin.wallplayz.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.Rect
import android.media.ImageReader
import android.service.wallpaper.WallpaperService
import android.view.Surface
import android.view.SurfaceHolder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WallpaperService.Engine::class)
class ShadowWallpaperEngine {
    /** Set by WallpaperHost; null for an engine no host attached. */
    var holder: SurfaceHolder? = null

    @Implementation
    fun getSurfaceHolder(): SurfaceHolder? = holder
}

/** A surface of [width] x [height] pixels: canvases draw into a Bitmap; each post keeps that frame. */
class BitmapSurfaceHolder(val width: Int, val height: Int) : SurfaceHolder {
    private val back = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

    /** The last frame posted (blank before the first). */
    @Volatile var frame: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        private set

    /** How many frames were posted. */
    @Volatile var posted = 0
        private set

    // A valid Surface for eglCreateWindowSurface; it is never locked.
    private val reader by lazy { ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2) }

    override fun getSurface(): Surface = reader.surface
    override fun lockCanvas(): Canvas = Canvas(back)
    override fun lockCanvas(dirty: Rect?): Canvas = Canvas(back)
    override fun lockHardwareCanvas(): Canvas = Canvas(back)
    override fun unlockCanvasAndPost(canvas: Canvas) {
        frame = back.copy(Bitmap.Config.ARGB_8888, false)
        posted++
    }
    override fun getSurfaceFrame() = Rect(0, 0, width, height)
    override fun isCreating() = false
    override fun addCallback(callback: SurfaceHolder.Callback?) {}
    override fun removeCallback(callback: SurfaceHolder.Callback?) {}
    override fun setType(type: Int) {}
    override fun setFixedSize(width: Int, height: Int) {}
    override fun setSizeFromLayout() {}
    override fun setFormat(format: Int) {}
    override fun setKeepScreenOn(screenOn: Boolean) {}
}
