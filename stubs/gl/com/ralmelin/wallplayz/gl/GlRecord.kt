// Stand-in for the GPU renderer (EGL14/GLES20/GLES30) under Robolectric, test side: it records what
// the GL code sends and draws nothing. This is the record that FakeGLES20/FakeEGL14 fill and tests
// and the start command read; GlResetPlugin clears it before each test.
package com.ralmelin.wallplayz.gl

import android.opengl.EGL14
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.util.Locale

object GlRecord {
    /** glDrawArrays calls; those into the default framebuffer (the screen); eglSwapBuffers calls. */
    var draws = 0; private set
    var screenDraws = 0; private set
    var swaps = 0; private set
    /** Programs linked. */
    var programs = 0; private set

    private var boundFramebuffer = 0
    private var nextId = 1
    /** Uniform location - 1 -> (program, name); every name of every program gets its own. */
    private val locations = ArrayList<Pair<Int, String>>()
    private val values = HashMap<Int, FloatArray>()
    private val lastLocation = HashMap<String, Int>()
    private val sets = HashMap<String, Int>()

    /** The last value sent to a uniform of this name, in whichever program set it last. */
    @Synchronized fun last(name: String): FloatArray? = lastLocation[name]?.let { values[it] }?.copyOf()

    /** How many times a uniform of this name was set. */
    @Synchronized fun count(name: String): Int = sets[name] ?: 0

    /** program -> uniform name -> last value, for printing. */
    @Synchronized fun uniforms(): Map<Int, Map<String, FloatArray>> =
        values.entries.sortedBy { it.key }.groupBy({ locations[it.key - 1].first }) {
            locations[it.key - 1].second to it.value.copyOf()
        }.mapValues { it.value.toMap() }.toSortedMap()

    /** What reached the renderer: counts, then each program's uniforms with their last values. */
    @Synchronized fun summary(): String = buildString {
        append("GL: $programs programs linked, $draws draws ($screenDraws to the screen), $swaps frames swapped\n")
        fun num(f: Float) = if (f == f.toInt().toFloat()) f.toInt().toString() else "%.4g".format(Locale.ROOT, f)
        for ((program, us) in uniforms()) append("  program $program: " + us.entries.joinToString { (n, v) ->
            "$n=" + if (v.size == 1) num(v[0]) else v.joinToString(",", "(", ")") { num(it) } } + "\n")
    }

    @Synchronized internal fun location(program: Int, name: String): Int {
        val i = locations.indexOf(program to name)
        if (i >= 0) return i + 1
        locations += program to name
        return locations.size
    }

    @Synchronized internal fun set(location: Int, v: FloatArray) {
        if (location < 1 || location > locations.size) return // -1 and unknown locations: ignored, as GL does
        values[location] = v
        val name = locations[location - 1].second
        lastLocation[name] = location
        sets[name] = (sets[name] ?: 0) + 1
    }

    @Synchronized internal fun freshId() = nextId++
    @Synchronized internal fun linked() { programs++ }
    @Synchronized internal fun bindFramebuffer(fb: Int) { boundFramebuffer = fb }
    @Synchronized internal fun draw() { draws++; if (boundFramebuffer == 0) screenDraws++ }
    @Synchronized internal fun swap() { swaps++ }

    /** Clears the record and gives EGL14 its EGL_NO_* values (null under Robolectric). */
    @JvmStatic @Synchronized fun reset() {
        draws = 0; screenDraws = 0; swaps = 0; programs = 0; boundFramebuffer = 0; nextId = 1
        locations.clear(); values.clear(); lastLocation.clear(); sets.clear()
        EGL14.EGL_NO_DISPLAY = handle(EGLDisplay::class.java)
        EGL14.EGL_NO_CONTEXT = handle(EGLContext::class.java)
        EGL14.EGL_NO_SURFACE = handle(EGLSurface::class.java)
    }

    /** An EGL object of the given handle, through the constructor EGL itself uses. */
    internal fun <T> handle(cls: Class<T>, h: Long = 0L): T =
        ReflectionHelpers.callConstructor(cls, ClassParameter.from(Long::class.javaPrimitiveType, h))
}
