package com.ralmelin.wallplayz.util

import android.opengl.GLES20

/** An offscreen render target backed by a texture. */
class GlFbo(val texture: Int, val fbo: Int, val width: Int, val height: Int) {
    /**
     * Size of one texel in UV units; e.g. width 512 gives 1/512.
     */
    val texelX = 1f / width
    val texelY = 1f / height

    /** Bind this FBO's texture to a numbered unit. Returns the unit index. */
    fun attach(unit: Int): Int {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
        return unit
    }
}
