package com.ralmelin.wallplayz

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect

/** The pixels inside [area] whose colour matches. */
fun Bitmap.find(area: Rect = Rect(0, 0, width, height), match: (Int) -> Boolean): List<Point> {
    val px = IntArray(area.width() * area.height())
    getPixels(px, 0, area.width(), area.left, area.top, area.width(), area.height())
    return px.indices.filter { match(px[it]) }.map { Point(area.left + it % area.width(), area.top + it / area.width()) }
}

/** Within [tolerance] of [color] in each of red, green and blue. */
fun near(color: Int, tolerance: Int = 24): (Int) -> Boolean = { c ->
    Math.abs(Color.red(c) - Color.red(color)) <= tolerance &&
        Math.abs(Color.green(c) - Color.green(color)) <= tolerance &&
        Math.abs(Color.blue(c) - Color.blue(color)) <= tolerance
}
