// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), for running the app here.
// This is not the real SDK: it loads nothing and draws an amber placeholder with the word "Ad".
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/**
 * A banner placeholder of the set [AdSize]. [loadCount] and [lastRequest] exist only on this
 * stand-in, so tests can check what was loaded.
 */
class AdView(context: Context) : View(context) {

    var adUnitId: String = ""
    var loadCount = 0
        private set
    var lastRequest: AdRequest? = null
        private set

    private var adSize: AdSize = AdSize.BANNER

    private val fillPaint = Paint().apply { color = 0xFFFFC107.toInt() }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF212121.toInt()
        textAlign = Paint.Align.CENTER
        textSize = 16f * context.resources.displayMetrics.density
    }

    fun setAdSize(size: AdSize) {
        adSize = size
        requestLayout()
    }

    fun loadAd(request: AdRequest) {
        loadCount++
        lastRequest = request
        invalidate()
    }

    fun destroy() {}

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = resources.displayMetrics.density
        setMeasuredDimension(
            resolveSize((adSize.width * density).toInt(), widthMeasureSpec),
            resolveSize((adSize.height * density).toInt(), heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), fillPaint)
        // Centre the text vertically on its ascent/descent.
        val y = height / 2f - (textPaint.descent() + textPaint.ascent()) / 2f
        canvas.drawText("Ad", width / 2f, y, textPaint)
    }
}
