package com.ralmelin.wallplayz.util

import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** GL helpers. */
object GlUtils {

    // ---- Format constants ----
    const val GL_HALF_FLOAT_OES = 0x8D61   // GL_OES_texture_half_float
    const val GL_HALF_FLOAT = 0x140B       // core GLES3.0
    const val GL_RGBA16F = 0x881A          // GLES3.0 sized internal format

    // ---- Fullscreen quad ----

    /** Attribute-0 position buffer for a GL_TRIANGLE_STRIP covering the GL viewport. Bind & draw. */
    fun fullscreenQuad(): Int {
        // Corners run bottom-left, bottom-right, top-left, top-right, so a 4-vertex strip forms
        // two triangles covering clip space.
        val verts = floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
        // 4 bytes per float, in a direct buffer with native order as the GL upload expects.
        val bb = ByteBuffer.allocateDirect(verts.size * 4).order(ByteOrder.nativeOrder())
        val fb = bb.asFloatBuffer().put(verts).apply { position(0) }
        val buf = IntArray(1)
        GLES20.glGenBuffers(1, buf, 0)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buf[0])
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, verts.size * 4, fb, GLES20.GL_STATIC_DRAW)
        // Offset 0 reads from the VBO bound above; attribute 0 keeps this pointer until it is
        // respecified.
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 0, 0)
        GLES20.glEnableVertexAttribArray(0)
        return buf[0]
    }

    fun drawQuad() = GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)

    // ---- FBO / texture ----

    /** Create a color-attachment FBO of [w]x[h] with the given internal format/type. */
    fun createFbo(w: Int, h: Int, internalFormat: Int, type: Int, filter: Int = GLES20.GL_LINEAR): GlFbo {
        val tex = IntArray(1)
        GLES20.glGenTextures(1, tex, 0)
        // Uses unit 0 and replaces whatever texture was bound there.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[0])
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        // RGBA format; null data only allocates storage
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, internalFormat, w, h, 0, GLES20.GL_RGBA, type, null)

        val fbo = IntArray(1)
        GLES20.glGenFramebuffers(1, fbo, 0)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0])
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, tex[0], 0)

        // Leaves this FBO bound and the viewport at w x h, so callers must rebind their own target
        // afterwards.
        GLES20.glViewport(0, 0, w, h)
        // Clear to black
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)

        return GlFbo(tex[0], fbo[0], w, h)
    }

    /** Two framebuffers for ping-pong (read + write) feedback buffers. */
    fun createDoubleFbo(w: Int, h: Int, internalFormat: Int, type: Int, filter: Int = GLES20.GL_LINEAR): GlDoubleFbo =
        GlDoubleFbo(
            createFbo(w, h, internalFormat, type, filter),
            createFbo(w, h, internalFormat, type, filter)
        )

    // ---- Capability check ----

    /** True if the current context can render into [internalFormat]/[type] framebuffers. */
    fun probeFormat(internalFormat: Int, type: Int): Boolean {
        // Clear a pending error so the check below reflects this probe
        GLES20.glGetError()

        val tex = IntArray(1); GLES20.glGenTextures(1, tex, 0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[0])
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST)
        // A 4x4 texture is enough to test completeness with little allocation.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, internalFormat, 4, 4, 0, GLES20.GL_RGBA, type, null)

        val fbo = IntArray(1); GLES20.glGenFramebuffers(1, fbo, 0)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0])
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, tex[0], 0)

        val status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
        // Read after the status check so a format rejected by glTexImage2D also yields false.
        val err = GLES20.glGetError()

        // Restores the default framebuffer before the probe objects are deleted.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        GLES20.glDeleteFramebuffers(1, fbo, 0)
        GLES20.glDeleteTextures(1, tex, 0)

        return status == GLES20.GL_FRAMEBUFFER_COMPLETE && err == GLES20.GL_NO_ERROR
    }
}
