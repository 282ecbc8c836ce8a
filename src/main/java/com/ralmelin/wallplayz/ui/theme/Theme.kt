/*
 * Chooses between a dark and a light Material 3 color scheme built from the palette in Color.kt,
 * and wraps composable content in it together with the shared Typography. Each time WallPlayzTheme
 * runs, it reads the stored theme mode from ThemePrefs. A stored 1 or 2 forces light or dark, and
 * any other value follows the system setting. The preference is a plain SharedPreferences read,
 * not Compose state, so a value saved through setThemeMode is picked up only when this function
 * runs again.
 */
package com.ralmelin.wallplayz.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Background and surface both use InkNavy, while surfaceContainer and surfaceContainerHigh take
 * the lighter InkSurface and InkSurfaceHigh tones.
 */
private val DarkColorScheme = darkColorScheme(
    primary = ElectricCyan,
    onPrimary = Color(0xFF00232E),
    primaryContainer = Color(0xFF0D3A4A),
    onPrimaryContainer = Color(0xFFBDEEFF),
    secondary = HotMagenta,
    onSecondary = Color(0xFF3C0022),
    secondaryContainer = Color(0xFF4A1030),
    onSecondaryContainer = Color(0xFFFFD3E7),
    tertiary = NeonViolet,
    onTertiary = Color(0xFF221058),
    tertiaryContainer = Color(0xFF32245F),
    onTertiaryContainer = Color(0xFFE3DAFF),
    background = InkNavy,
    onBackground = TextOnInk,
    surface = InkNavy,
    onSurface = TextOnInk,
    surfaceVariant = InkSurfaceHigh,
    onSurfaceVariant = TextOnInkDim,
    outline = InkOutline,
    outlineVariant = Color(0xFF262E4A),
    surfaceContainer = InkSurface,
    surfaceContainerHigh = InkSurfaceHigh
)

/**
 * Sets the same roles as the dark scheme, using the deep accents and mist tones; any role not
 * named here keeps the lightColorScheme default.
 */
private val LightColorScheme = lightColorScheme(
    primary = DeepTeal,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFC7F0FB),
    onPrimaryContainer = Color(0xFF00323C),
    secondary = DeepMagenta,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFFFD8E9),
    onSecondaryContainer = Color(0xFF4A0030),
    tertiary = DeepViolet,
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFE5DEFF),
    onTertiaryContainer = Color(0xFF1D0A61),
    background = MistWhite,
    onBackground = TextOnMist,
    surface = MistWhite,
    onSurface = TextOnMist,
    surfaceVariant = MistSurfaceHigh,
    onSurfaceVariant = TextOnMistDim,
    outline = MistOutline,
    outlineVariant = Color(0xFFDCE0F0),
    surfaceContainer = MistSurface,
    surfaceContainerHigh = MistSurfaceHigh
)

@Composable
fun WallPlayzTheme(
    content: @Composable () -> Unit
) {
    val context = LocalContext.current
    // 0 = system default, 1 = light, 2 = dark
    val darkTheme = when (ThemePrefs.themeMode(context)) {
        // For example, a stored 1 yields false, so LightColorScheme is used even when the system
        // is in dark mode.
        1 -> false
        2 -> true
        else -> isSystemInDarkTheme()
    }
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme,
        typography = Typography,
        content = content
    )
}
