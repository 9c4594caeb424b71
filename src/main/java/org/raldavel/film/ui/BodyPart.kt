package org.raldavel.film.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import android.view.View
import kotlin.math.cos
import kotlin.math.sin

/**
 * Base view for the camera's raised parts. Holds the shared drawing helpers — contact shadows,
 * shaded side walls, recesses, metal sheen and knurling — so every part shades with the same
 * light, which follows the skin's tilt.
 */
abstract class BodyPart(context: Context) : View(context) {

    /**
     * Scale factor used throughout to turn dp sizes into pixels.
     */
    protected val d = resources.displayMetrics.density
    protected val p = Paint(Paint.ANTI_ALIAS_FLAG)
    protected val path = Path()

    /** Tick callback for the part; does nothing until set. */
    var onTick: (Boolean) -> Unit = {}

    init {
        isFocusable = true
    }

    protected fun text(canvas: Canvas, s: String, x: Float, y: Float, size: Float, color: Int, align: Paint.Align = Paint.Align.CENTER) {
        p.style = Paint.Style.FILL
        p.shader = null
        // Shader and style are reset first, since the other helpers leave the shared paint in
        // varying states.
        p.typeface = condensed
        p.textSize = size * d
        p.textAlign = align
        p.color = color
        canvas.drawText(s, x, y, p)
    }

    /** Start a soft contact shadow under whatever is drawn next, offset by the skin's tilt. */
    protected fun lift(radius: Float = 7f, depth: Float = 5f) {
        // The shadow moves left 3dp per unit of tiltX and down by depth plus 2dp per unit of
        // tiltY. It applies to everything drawn with p until land().
        p.setShadowLayer(
            radius * d,
            -Skin.tiltX * 3 * d,
            (Skin.tiltY * 2 + depth) * d,
            0xB0000000.toInt(),
        )
    }

    /** Turn the shadow back off so nothing drawn afterwards lifts too. */
    protected fun land() = p.clearShadowLayer()

    /**
     * Shade a band into cylindrical depth: dark at both edges, fading to clear toward the middle.
     */
    protected fun cylinder(canvas: Canvas, r: RectF) {
        p.style = Paint.Style.FILL
        // Edges are about 62% black, 18% at the 16% and 84% stops, and clear across the middle
        // third.
        p.shader = LinearGradient(
            r.left, 0f, r.right, 0f,
            intArrayOf(0x9E000000.toInt(), 0x2E000000, 0, 0, 0x2E000000, 0x9E000000.toInt()),
            floatArrayOf(0f, 0.16f, 0.34f, 0.66f, 0.84f, 1f),
            Shader.TileMode.CLAMP,
        )
        canvas.drawRect(r, p)
        p.shader = null
    }

    /** Vertical shaded sides for an extruded circular part (a ring underneath a knob, a dial edge). */
    protected fun wall(canvas: Canvas, cx: Float, cy: Float, r: Float, heightDp: Float, light: Int = 0x6A, dark: Int = 0x26) {
        val hx = -Skin.tiltX * heightDp * d
        val hy = heightDp * d
        p.shader = null
        // A drop shadow beneath the whole part, growing with its height.
        p.style = Paint.Style.FILL
        p.color = Color.BLACK
        // Blur grows 0.6dp and drop 0.3dp per dp of height; at 8dp that is 9.8dp blur and 5.4dp
        // drop.
        p.setShadowLayer((5 + heightDp * 0.6f) * d, -Skin.tiltX * 4 * d, (3 + heightDp * 0.3f) * d, 0xC0000000.toInt())
        canvas.drawCircle(cx + hx, cy + hy, r, p)
        p.clearShadowLayer()
        // Stacked discs, from the dark shade up to the light one.
        val layers = (heightDp * 2).toInt().coerceAtLeast(4)
        for (i in layers downTo 1) {
            val t = i.toFloat() / layers
            // t falls from 1 to 1/layers, so the first disc is the dark shade and the last, drawn
            // on top, is close to the light one.
            val g = (light - (light - dark) * t).toInt()
            // Blue is kept 4 below red and green for a slightly warm grey.
            p.color = Color.rgb(g, g, g - 4)
            canvas.drawCircle(cx + hx * t, cy + hy * t, r, p)
        }
    }

    /** A shallow rounded recess: shaded in from the top edge and the left edge. */
    protected fun recess(canvas: Canvas, r: RectF, radius: Float) {
        // Save and restore keep the rounded clip confined to this recess.
        canvas.save()
        path.reset()
        path.addRoundRect(r, radius, radius, Path.Direction.CW)
        canvas.clipPath(path)
        p.style = Paint.Style.FILL
        p.shader = LinearGradient(
            0f, r.top, 0f, r.top + (11 + Skin.tiltY * 4) * d,
            0xD9000000.toInt(), 0, Shader.TileMode.CLAMP,
        )
        canvas.drawRect(r.left, r.top, r.right, r.top + (11 + Skin.tiltY * 4) * d, p)
        // The left shade is 7dp wide and narrows 4dp per unit of tiltX.
        p.shader = LinearGradient(
            r.left, 0f, r.left + (7 - Skin.tiltX * 4) * d, 0f,
            0xA6000000.toInt(), 0, Shader.TileMode.CLAMP,
        )
        canvas.drawRect(r.left, r.top, r.left + (7 - Skin.tiltX * 4) * d, r.bottom, p)
        p.shader = null
        canvas.restore()
    }

    /** A light swept around the rim: the specular that makes a metal face read as metal. */
    protected fun sheen(canvas: Canvas, cx: Float, cy: Float, r: Float) {
        // Two light and two dark lobes half a turn apart. With null positions the colours are
        // spread evenly, and matching end colours hide the seam at 0°.
        val sweep = SweepGradient(cx, cy, intArrayOf(
            0x00FFFFFF, 0x30FFFFFF, 0x00FFFFFF, 0x24000000,
            0x00FFFFFF, 0x30FFFFFF, 0x00FFFFFF, 0x24000000, 0x00FFFFFF,
        ), null)
        val m = Matrix()
        // The base angle is -38°, turning 55° per unit of tiltX and 25° per unit of tiltY.
        m.setRotate(-38f + Skin.tiltX * 55f + Skin.tiltY * 25f, cx, cy)
        sweep.setLocalMatrix(m)
        p.style = Paint.Style.FILL
        p.shader = sweep
        canvas.drawCircle(cx, cy, r, p)
        p.shader = null
        // Concentric machining rings on the face.
        p.style = Paint.Style.STROKE
        p.strokeWidth = d * 0.5f
        p.color = 0x1A000000
        // The rings sit at 1/6 through 5/6 of the radius.
        for (i in 1..5) canvas.drawCircle(cx, cy, r * i / 6f, p)
        // Crisp highlight & shadow arcs for a high-polish metal rim.
        val oval = RectF(cx - r + d * 0.5f, cy - r + d * 0.5f, cx + r - d * 0.5f, cy + r - d * 0.5f)
        p.strokeWidth = d * 1f
        p.color = 0x59FFFFFF
        // Angles run clockwise from 3 o'clock, so the highlight spans the upper left and the
        // shadow the lower right.
        canvas.drawArc(oval, 195f, 80f, false, p)
        p.color = 0x73000000
        canvas.drawArc(oval, 15f, 80f, false, p)
        p.style = Paint.Style.FILL
    }

    /** A knurled knob: shaded side wall, grooves on the rim, a top face with radial ridges and a dark edge. */
    protected fun knurl(canvas: Canvas, cx: Float, cy: Float, r: Float, teeth: Int, heightDp: Float = 8f) {
        wall(canvas, cx, cy, r, heightDp)
        val hx = -Skin.tiltX * heightDp * d
        val hy = heightDp * d
        // Side grooves around the rim.
        p.style = Paint.Style.STROKE
        p.strokeWidth = d * 1f
        p.color = 0xFF1E1D1B.toInt()
        for (i in 0 until teeth) {
            // 6.2831855 is 2π as a Float, spacing the teeth evenly around the circle.
            val a = i * 6.2831855f / teeth
            if (sin(a) < -0.15f) continue // no grooves along the upper part of the rim
            canvas.drawLine(cx + cos(a) * r, cy + sin(a) * r, cx + cos(a) * r + hx, cy + sin(a) * r + hy, p)
        }
        p.style = Paint.Style.FILL
        // Top face.
        p.color = 0xFF6A6964.toInt()
        canvas.drawCircle(cx, cy, r, p)
        p.style = Paint.Style.STROKE
        p.strokeWidth = d * 1.1f
        p.color = 0xFF4A4945.toInt()
        for (i in 0 until teeth) {
            val a = i * 6.2831855f / teeth
            // Ridges run from 84% of the radius out to the rim.
            canvas.drawLine(cx + r * 0.84f * cos(a), cy + 0.84f * r * sin(a), cx + cos(a) * r, cy + sin(a) * r, p)
        }
        p.color = 0x73000000
        p.strokeWidth = d * 1.2f
        // The ring is inset 0.6dp so its 1.2dp stroke stays inside the face.
        canvas.drawCircle(cx, cy, r - d * 0.6f, p)
        p.style = Paint.Style.FILL
    }
}
