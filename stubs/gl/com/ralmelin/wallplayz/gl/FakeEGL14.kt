// Stand-in for the GPU renderer (EGL14/GLES20/GLES30) under Robolectric, test side: it records what
// the GL code sends and draws nothing. EGL14 part: Robolectric's ShadowEGL14 gives a display, config
// and context; this one makes a window surface only on a valid Surface, as EGL does, and counts
// swapped frames. The EGL_NO_* values are set by GlRecord.reset().
package com.ralmelin.wallplayz.gl

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowEGL14

@Implements(EGL14::class)
class FakeEGL14 : ShadowEGL14() {
    companion object {
        // Named apart from ShadowEGL14's static methods, which Kotlin cannot hide.
        @JvmStatic @Implementation(methodName = "eglCreateWindowSurface")
        fun createWindowSurface(display: EGLDisplay?, config: EGLConfig?, win: Any?, attribs: IntArray?, offset: Int): EGLSurface =
            if (win is Surface && win.isValid) GlRecord.handle(EGLSurface::class.java, 44L) else EGL14.EGL_NO_SURFACE

        @JvmStatic @Implementation(methodName = "eglSwapBuffers")
        fun swapBuffers(display: EGLDisplay?, surface: EGLSurface?): Boolean {
            GlRecord.swap()
            return true
        }
    }
}
