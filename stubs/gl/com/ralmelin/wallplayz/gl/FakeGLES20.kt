// Stand-in for the GPU renderer (EGL14/GLES20/GLES30) under Robolectric, test side: it records what
// the GL code sends and draws nothing. GLES20 part (GLES30 extends GLES20 and the app calls only
// methods GLES20 declares, so GLES30 calls land here too): Robolectric's ShadowGLES20 already gives
// shader/program/texture/framebuffer ids, compile/link status 1 and a COMPLETE framebuffer; this adds
// uniform locations and values, buffer ids, and counts programs and draws.
package com.ralmelin.wallplayz.gl

import android.opengl.GLES20
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowGLES20

@Implements(GLES20::class)
class FakeGLES20 : ShadowGLES20() {
    companion object {
        @JvmStatic @Implementation fun glLinkProgram(program: Int) = GlRecord.linked()
        @JvmStatic @Implementation fun glGenBuffers(n: Int, ids: IntArray, offset: Int) {
            for (i in 0 until n) ids[offset + i] = GlRecord.freshId()
        }
        @JvmStatic @Implementation fun glGetUniformLocation(program: Int, name: String): Int = GlRecord.location(program, name)

        @JvmStatic @Implementation fun glUniform1i(l: Int, x: Int) = GlRecord.set(l, floatArrayOf(x.toFloat()))
        @JvmStatic @Implementation fun glUniform1f(l: Int, x: Float) = GlRecord.set(l, floatArrayOf(x))
        @JvmStatic @Implementation fun glUniform2f(l: Int, x: Float, y: Float) = GlRecord.set(l, floatArrayOf(x, y))
        @JvmStatic @Implementation fun glUniform3f(l: Int, x: Float, y: Float, z: Float) = GlRecord.set(l, floatArrayOf(x, y, z))
        @JvmStatic @Implementation fun glUniform4f(l: Int, x: Float, y: Float, z: Float, w: Float) =
            GlRecord.set(l, floatArrayOf(x, y, z, w))
        @JvmStatic @Implementation fun glUniform1fv(l: Int, count: Int, v: FloatArray, offset: Int) =
            GlRecord.set(l, v.copyOfRange(offset, offset + count))
        @JvmStatic @Implementation fun glUniform2fv(l: Int, count: Int, v: FloatArray, offset: Int) =
            GlRecord.set(l, v.copyOfRange(offset, offset + 2 * count))
        @JvmStatic @Implementation fun glUniform1iv(l: Int, count: Int, v: IntArray, offset: Int) =
            GlRecord.set(l, FloatArray(count) { v[offset + it].toFloat() })

        @JvmStatic @Implementation fun glBindFramebuffer(target: Int, framebuffer: Int) = GlRecord.bindFramebuffer(framebuffer)
        @JvmStatic @Implementation fun glDrawArrays(mode: Int, first: Int, count: Int) = GlRecord.draw()
    }
}
