/*
 * Compiles and links a vertex/fragment shader pair when constructed, and exposes the program id
 * plus thin setters that write uniforms by name. Uniform locations are looked up the first time
 * each name is used and then cached, so later sets skip the GL query. Construction and every
 * setter need a current GL context on the calling thread. Because glUniform writes to the
 * currently bound program, use() must come before the setters.
 */
package com.ralmelin.wallplayz.util

import android.opengl.GLES20

/** Links a vertex+fragment pair and caches uniform locations. */
class GlProgram(vertex: String, fragment: String) {
    /**
     * link throws a RuntimeException carrying the GL info log when compiling or linking fails, so
     * a bad shader aborts construction and leaves no id.
     */
    val id = link(vertex, fragment)
    private val locations = HashMap<String, Int>()

    fun use() = GLES20.glUseProgram(id)

    /**
     * A name that GL does not find yields -1. That -1 is cached like any other location, and GLES
     * silently ignores uniform writes to location -1.
     */
    private fun loc(name: String): Int =
        locations.getOrPut(name) { GLES20.glGetUniformLocation(id, name) }

    fun u1i(name: String, v: Int) = GLES20.glUniform1i(loc(name), v)
    fun u1f(name: String, v: Float) = GLES20.glUniform1f(loc(name), v)
    fun u2f(name: String, a: Float, b: Float) = GLES20.glUniform2f(loc(name), a, b)
    fun u3f(name: String, a: Float, b: Float, c: Float) = GLES20.glUniform3f(loc(name), a, b, c)
    fun u4f(name: String, a: Float, b: Float, c: Float, d: Float) = GLES20.glUniform4f(loc(name), a, b, c, d)
    fun u1fv(name: String, values: FloatArray) = GLES20.glUniform1fv(loc(name), values.size, values, 0)
    /**
     * The count is in vec2 elements: 6 floats set 3 elements, and with integer division a 5-float
     * array sets only 2.
     */
    fun u2fv(name: String, values: FloatArray) = GLES20.glUniform2fv(loc(name), values.size / 2, values, 0)
    fun u1iv(name: String, values: IntArray) = GLES20.glUniform1iv(loc(name), values.size, values, 0)

    companion object {
        private fun compile(type: Int, src: String): Int {
            val s = GLES20.glCreateShader(type)
            GLES20.glShaderSource(s, src)
            GLES20.glCompileShader(s)
            val ok = IntArray(1)
            GLES20.glGetShaderiv(s, GLES20.GL_COMPILE_STATUS, ok, 0)
            if (ok[0] == 0) {
                val log = GLES20.glGetShaderInfoLog(s)
                GLES20.glDeleteShader(s)
                throw RuntimeException("Shader compile failed: $log")
            }
            return s
        }

        /** Link a vert/frag pair bound to the shared fullscreen-quad attribute. */
        fun link(vertex: String, fragment: String): Int {
            val vs = compile(GLES20.GL_VERTEX_SHADER, vertex)
            val fs = try {
                compile(GLES20.GL_FRAGMENT_SHADER, fragment)
            } catch (e: RuntimeException) {
                // Deletes the already compiled vertex shader before rethrowing, so a fragment
                // failure does not leave it allocated.
                GLES20.glDeleteShader(vs); throw e
            }
            val p = GLES20.glCreateProgram()
            GLES20.glAttachShader(p, vs)
            GLES20.glAttachShader(p, fs)
            // Bind attribute 0 before linking
            GLES20.glBindAttribLocation(p, 0, "aPosition")
            GLES20.glLinkProgram(p)
            val ok = IntArray(1)
            GLES20.glGetProgramiv(p, GLES20.GL_LINK_STATUS, ok, 0)
            if (ok[0] == 0) {
                val log = GLES20.glGetProgramInfoLog(p)
                GLES20.glDeleteProgram(p); GLES20.glDeleteShader(vs); GLES20.glDeleteShader(fs)
                throw RuntimeException("Program link failed: $log")
            }
            // After a successful link the program no longer needs the shader objects. Deleting
            // attached shaders only marks them, and GL frees them once the program is deleted.
            GLES20.glDeleteShader(vs)
            GLES20.glDeleteShader(fs)
            return p
        }
    }
}
