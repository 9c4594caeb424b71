/*
 * Draws a histogram filling the view through HistogramPainter; while the held value is null,
 * onDraw paints nothing.
 */
package org.raldavel.film.gallery

import android.content.Context
import android.graphics.Canvas
import android.view.View
import org.raldavel.film.camera.HistogramPainter
import org.raldavel.film.camera.PreviewMeter

/** 查看页信息面板里的直方图；null 时只留空卡片 */
class HistogramView(context: Context) : View(context) {
    private val painter = HistogramPainter(resources.displayMetrics.density)
    private var counts: PreviewMeter.Histogram? = null

    /**
     * Invalidates so the new counts show on the next draw.
     */
    fun setHistogram(h: PreviewMeter.Histogram?) { counts = h; invalidate() }

    override fun onDraw(c: Canvas) {
        counts?.let { painter.draw(c, it, 0f, 0f, width.toFloat(), height.toFloat()) }
    }
}
