package org.raldavel.film.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import kotlin.math.min

/**
 * A small analogue frame counter: an aluminium dial with a dark window showing
 * the frame number and a red tab at its top edge. While locked, the count and
 * caption turn orange and the caption reads 未上弦 (film not advanced).
 */
class FrameCounter(context: Context) : BodyPart(context) {
    var frame: Int = 1; set(value) { field = value; invalidate() }
    var locked = false; set(value) { field = value; invalidate() }

    override fun onDraw(canvas: Canvas) {
        // Reserves 14dp below for the caption and leaves a 4dp margin. On a 60×80dp view, min(60,
        // 66) / 2 - 4 gives r = 26dp.
        val r = (min(width.toFloat(), height - 14 * d) / 2f) - 4 * d
        val cx = width / 2f
        val cy = r + 2 * d
        wall(canvas, cx, cy, r, 3.5f)
        // Aluminium face.
        p.shader = aluGrain
        p.style = Paint.Style.FILL
        canvas.drawCircle(cx, cy, r, p)
        // Cleared so the later colour fills are not drawn with the grain.
        p.shader = null
        sheen(canvas, cx, cy, r)

        // Optical window + count.
        p.color = 0xFF0A0A0B.toInt()
        canvas.drawCircle(cx, cy, r * 0.76f, p)
        // The recess bounds match the 0.76r window circle.
        recess(canvas, RectF(cx - r * 0.76f, cy - r * 0.76f, cx + r * 0.76f, cy + r * 0.76f), r * 0.76f)
        text(canvas, "$frame", cx, cy + 6 * d, 17f, if (locked) 0xFFFF8A7E.toInt() else 0xFFE6E3D9.toInt())

        // The red tab at the top edge.
        p.color = 0xFFE08A2E.toInt()
        path.reset()
        // The tab's base sits on the window edge and points inward to 0.6r.
        path.moveTo(cx - 3 * d, cy - r * 0.76f)
        path.lineTo(cx + 3 * d, cy - r * 0.76f)
        path.lineTo(cx, cy - r * 0.6f)
        path.close()
        canvas.drawPath(path, p)

        text(canvas, if (locked) "未上弦" else "张数", cx, height - 2 * d, 11f, if (locked) 0xFFFF8A7E.toInt() else 0xFFE6E3D9.toInt())
    }
}
