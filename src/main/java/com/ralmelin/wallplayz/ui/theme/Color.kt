/*
 * Holds the fixed colors that the light and dark color schemes in Theme.kt draw on, plus a
 * three-color brand gradient built from the bright accents.
 */
package com.ralmelin.wallplayz.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// --- Brand accents ---
val ElectricCyan = Color(0xFF3EE0FF)
val HotMagenta = Color(0xFFFF4FA8)
val NeonViolet = Color(0xFF9C7BFF)

// --- Dark palette ---
val InkNavy = Color(0xFF0A0E1C)
val InkSurface = Color(0xFF10162B)
val InkSurfaceHigh = Color(0xFF1A2138)
val InkOutline = Color(0xFF3C4666)
val TextOnInk = Color(0xFFE6E9F6)
val TextOnInkDim = Color(0xFFA7B0CC)

// --- Deeper accents for the light scheme ---
val DeepTeal = Color(0xFF006A7E)
val DeepMagenta = Color(0xFFB0246E)
val DeepViolet = Color(0xFF5F45C8)

// --- Light palette ---
val MistWhite = Color(0xFFF8F9FE)
val MistSurface = Color(0xFFFFFFFF)
val MistSurfaceHigh = Color(0xFFECEEF9)
val MistOutline = Color(0xFFC2C7DC)
val TextOnMist = Color(0xFF171B29)
val TextOnMistDim = Color(0xFF4C5268)

/**
 * List order sets the gradient order, cyan first and pink last; with no explicit stops,
 * linearGradient spaces the three colors evenly along its line.
 */
val BrandGradient = listOf(ElectricCyan, NeonViolet, HotMagenta)

/** Cyan→violet→pink brand gradient as a Brush. */
fun brandBrush(): Brush = Brush.linearGradient(BrandGradient)
