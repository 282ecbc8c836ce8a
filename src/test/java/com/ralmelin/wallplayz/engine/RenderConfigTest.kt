package com.ralmelin.wallplayz.engine

import com.ralmelin.wallplayz.settings.Quality
import com.ralmelin.wallplayz.settings.WallpaperSettings
import org.junit.Assert.assertEquals
import org.junit.Test

class RenderConfigTest {

    @Test
    fun powerSavingFromTheUserOrTheSystemForces30FpsAndLow() {
        val lowAt30 = RenderConfig(maxFps = 30, fpsAuto = false, quality = Quality.LOW, powerSaving = true)
        assertEquals(lowAt30, RenderConfig.resolve(WallpaperSettings(powerSaving = true, targetFps = 90), false))
        assertEquals(lowAt30, RenderConfig.resolve(WallpaperSettings(fpsAuto = false, targetFps = 120), true))
    }

    @Test
    fun aFixedFpsIsClampedTo15To120AndAutoRunsAt60() {
        fun fps(auto: Boolean, target: Int) = RenderConfig.resolve(WallpaperSettings(fpsAuto = auto, targetFps = target), false).maxFps
        assertEquals(listOf(120, 15, 45, 60), listOf(fps(false, 200), fps(false, 10), fps(false, 45), fps(true, 10)))
    }
}
