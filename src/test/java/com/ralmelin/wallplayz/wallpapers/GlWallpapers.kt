package com.ralmelin.wallplayz.wallpapers

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import com.ralmelin.wallplayz.gl.GlRecord
import com.ralmelin.wallplayz.host.WallpaperHost
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment

/** Writes a wallpaper's saved settings, as its customizer would. */
fun save(store: String, edit: SharedPreferences.Editor.() -> Unit) {
    RuntimeEnvironment.getApplication().getSharedPreferences(store, Context.MODE_PRIVATE).edit().apply(edit).commit()
}

/** Steps [frames] ticks, each of which must draw to the screen and swap once; GL set up once. */
fun WallpaperHost.stepDrawing(frames: Int, programs: Int) {
    repeat(frames) {
        val draws = GlRecord.screenDraws
        val swaps = GlRecord.swaps
        step()
        assertEquals("drawn on tick ${it + 1}", draws + 1, GlRecord.screenDraws)
        assertEquals("swapped on tick ${it + 1}", swaps + 1, GlRecord.swaps)
    }
    assertEquals("programs linked (onGlReady once)", programs, GlRecord.programs)
}

fun rgb(color: Int, scale: Float = 1f) =
    floatArrayOf(Color.red(color) * scale / 255f, Color.green(color) * scale / 255f, Color.blue(color) * scale / 255f)
