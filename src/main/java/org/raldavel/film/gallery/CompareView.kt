/*
 * Shows the original and developed bitmaps in one fitted frame, cut by a vertical split with the
 * original on the left and the result on the right. Both bitmaps share one destination rect sized
 * from the developed bitmap, or from the original when there is none, so they line up only if they
 * have the same aspect. A touch that starts within 24 dp of the split drags it, and other
 * single-finger scrolls pan the image. A pinch zooms between 1× and 8× about the fingers, and a
 * double tap toggles between 1× and 2.5×. Pan offsets are clamped in onDraw, not where they are
 * changed.
 */
package org.raldavel.film.gallery

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import org.raldavel.film.ui.Style

// 左右对比：分割线左边原图、右边冲洗结果；拖动分割线比较，双指或双击放大（放大倍数报给 onZoom），放大后单指平移。
class CompareView(context: Context) : View(context) {
    private var original: Bitmap? = null
    private var developed: Bitmap? = null
    private var busy = false
    private var onZoom: (Float) -> Unit = {}
    /**
     * Position of the split as a fraction of the width, from 0 to 1.
     */
    private var split = 0.5f
    private var zoom = 1f
    /**
     * Pan offset, in pixels, of the image centre from the view centre.
     */
    private var tx = 0f; private var ty = 0f
    private var dragging = false
    private val d = resources.displayMetrics.density
    private val img = Paint(Paint.FILTER_BITMAP_FLAG)
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; strokeWidth = 1.5f * d }
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textSize = 12 * d; setShadowLayer(3 * d, 0f, 0f, 0x99000000.toInt())
    }
    private val dst = RectF()

    fun setLabelFace(face: Typeface) { label.typeface = face; invalidate() }
    fun setOnZoom(l: (Float) -> Unit) { onZoom = l }
    fun setBusy(b: Boolean) { busy = b; invalidate() }
    fun setOriginal(b: Bitmap?) { original = b; invalidate() }
    fun setDeveloped(b: Bitmap?) { developed = b; invalidate() }

    private fun zoomTo(z: Float, fx: Float, fy: Float) {
        val k = z / zoom
        // Rescales the offset about the focal point so the pixel under the fingers stays put.
        // Zooming from 1× to 2.5× with tx = 0 and the focus 100 px right of centre gives tx = (0 −
        // 100) × 2.5 + 100 = −150.
        tx = (tx - (fx - width / 2f)) * k + (fx - width / 2f); ty = (ty - (fy - height / 2f)) * k + (fy - height / 2f)
        zoom = z; invalidate(); onZoom(z)
    }

    private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(g: ScaleGestureDetector): Boolean { zoomTo((zoom * g.scaleFactor).coerceIn(1f, 8f), g.focusX, g.focusY); return true }
    })
    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            if (dragging) split = (e2.x / width).coerceIn(0f, 1f) else { tx -= dx; ty -= dy }
            invalidate(); return true
        }
        override fun onDoubleTap(e: MotionEvent): Boolean {
            // At any zoom above 1×, a double tap resets straight to the fitted view instead of
            // zooming further.
            if (zoom > 1f) { tx = 0f; ty = 0f; zoom = 1f; invalidate(); onZoom(1f) } else zoomTo(2.5f, e.x, e.y)
            return true
        }
    })

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Whether this gesture drags the split or pans is decided once, on the first finger down.
        if (e.actionMasked == MotionEvent.ACTION_DOWN) dragging = abs(e.x - split * width) < 24 * d
        // A second finger turns the gesture into a pinch, so split dragging stops for the rest of
        // it.
        if (e.pointerCount > 1) dragging = false
        scaler.onTouchEvent(e); gestures.onTouchEvent(e)
        return true
    }

    override fun onDraw(c: Canvas) {
        val ref = developed ?: original
        if (ref != null) {
            // Fit scale times zoom. A 4000 × 3000 bitmap in a 1000 × 1500 view fits at 0.25, so at
            // zoom 2 it is 2000 × 1500 px; tx may then range over ±500 while ty stays 0.
            val s = min(width.toFloat() / ref.width, height.toFloat() / ref.height) * zoom
            val w = ref.width * s; val h = ref.height * s
            // 放大后画面不露出边外的空白；没放大时居中
            tx = tx.coerceIn(-max(0f, (w - width) / 2), max(0f, (w - width) / 2))
            ty = ty.coerceIn(-max(0f, (h - height) / 2), max(0f, (h - height) / 2))
            dst.set((width - w) / 2 + tx, (height - h) / 2 + ty, (width + w) / 2 + tx, (height + h) / 2 + ty)
            // Without a developed bitmap the clip runs to the right edge, so the original fills
            // the view and no divider or labels appear.
            val x = if (developed == null) width.toFloat() else split * width
            original?.let { c.save(); c.clipRect(0f, 0f, x, height.toFloat()); c.drawBitmap(it, null, dst, img); c.restore() }
            developed?.let { c.save(); c.clipRect(x, 0f, width.toFloat(), height.toFloat()); c.drawBitmap(it, null, dst, img); c.restore() }
            if (developed != null) {
                c.drawLine(x, 0f, x, height.toFloat(), line)
                c.drawCircle(x, height / 2f, 9 * d, line)
                label.textAlign = Paint.Align.LEFT; c.drawText("原图", 10 * d, 20 * d, label)
                label.textAlign = Paint.Align.RIGHT; c.drawText("冲洗", width - 10 * d, 20 * d, label)
            }
        }
        if (busy) {
            // The shared line paint is tinted for the progress bar and set back to white
            // afterwards, so the divider keeps its colour on the next frame.
            label.textAlign = Paint.Align.CENTER; line.color = Style.ACCENT
            c.drawText("冲洗中…", width / 2f, height - 12 * d, label)
            c.drawLine(0f, height - 1 * d, width.toFloat(), height - 1 * d, line); line.color = Color.WHITE
        }
    }
}
