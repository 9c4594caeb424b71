package org.raldavel.film.ui

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.drawable.Drawable
import kotlin.math.roundToInt
import kotlin.random.Random

/**
 * The camera-body art: a shaded metal plate band of [plateHeight] across the top, with brushed
 * grain, seam lines and a rivet at each end, and a leather surface filling the rest of the bounds.
 * [silver] switches the plate between a light silver and a dark finish.
 */
class BodyPanel(
    private val density: Float,
    private val plateHeight: Float,
    private val silver: Boolean,
) : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /** Alpha last passed to [setAlpha]; restored at the start of every draw. */
    private var requestedAlpha = 255

    /**
     * Fine leather speckle tile, drawn once with a fixed seed so it looks the same every time.
     */
    private val leather: BitmapShader by lazy {
        // Tile side is 40dp rounded to whole pixels, never under 16px; at density 2.75 that is
        // 110px.
        val s = (40 * density).roundToInt().coerceAtLeast(16)
        val bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(0xFF1B1A18.toInt())
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        // Fixed seed, so every instance and every redraw gets the same speckle pattern.
        val rnd = Random(11)
        // One dot per 14 pixels of tile area, so density stays even at any tile size: a 110px tile
        // gets 864 dots.
        repeat(s * s / 14) {
            val x = rnd.nextFloat() * s
            val y = rnd.nextFloat() * s
            // Base radius runs 0.36 to 1.2 times density, and the circle is drawn at 1.6 times
            // that.
            val r = (rnd.nextFloat() * 1.4f + 0.6f) * density * 0.6f
            p.color = if (rnd.nextBoolean()) 0x0AFFFFFF else 0x22000000
            c.drawCircle(x, y, 1.6f * r, p)
        }
        BitmapShader(bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
    }

    /** Brushed-metal grain: faint random streaks, dark on silver and light on the dark finish. */
    private val brushed: BitmapShader by lazy {
        val w = (64 * density).roundToInt().coerceAtLeast(16)
        val h = 4
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val rnd = Random(5)
        for (x in 0 until w) for (y in 0 until h) {
            // Alpha 0 to 17 out of 255, so no grain pixel covers more than about 7%.
            val a = rnd.nextInt(18)
            bmp.setPixel(x, y, (a shl 24) or (if (silver) 0x000000 else 0xFFFFFF))
        }
        BitmapShader(bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        val w = b.width().toFloat()
        // Clamped so a plate taller than the bounds fills them and the leather rect below comes
        // out empty.
        val plate = plateHeight.coerceAtMost(b.height().toFloat())

        // ---- leather surface below the plate ----
        paint.shader = leather
        paint.alpha = requestedAlpha
        canvas.drawRect(0f, plate, w, b.height().toFloat(), paint)

        // ---- metal plate: shaded top to bottom, then the brushed grain over it ----
        paint.shader = LinearGradient(
            0f, 0f, 0f, plate,
            intArrayOf(
                (if (silver) 0xFFE9E7E2.toInt() else 0xFF3A3937.toInt()),
                (if (silver) 0xFFC9C6BF.toInt() else 0xFF232221.toInt()),
                (if (silver) 0xFFA9A69F.toInt() else 0xFF161615.toInt()),
            ),
            floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP,
        )
        canvas.drawRect(0f, 0f, w, plate, paint)
        paint.shader = brushed
        canvas.drawRect(0f, 0f, w, plate, paint)
        // Cleared because a set shader overrides the paint's colour for the solid bands below.
        paint.shader = null

        // ---- top highlight, then the seam where the plate meets the leather ----
        paint.color = if (silver) 0x99FFFFFF.toInt() else 0x33FFFFFF
        canvas.drawRect(0f, 0f, w, density, paint)
        paint.color = 0x99000000.toInt()
        // The seam runs from one density above the plate edge to two below, so it overlaps the
        // leather.
        canvas.drawRect(0f, plate - density, w, plate + density * 2, paint)
        paint.color = if (silver) 0x55FFFFFF else 0x1FFFFFFF
        canvas.drawRect(0f, plate + density * 2, w, plate + density * 3, paint)

        // ---- a slotted rivet near each end of the plate ----
        val rivetX = floatArrayOf(10 * density, w - 10 * density)
        for (rx in rivetX) {
            // Each rivet sits 9dp above the plate's bottom edge and 10dp in from its side.
            val ry = plate - 9 * density
            paint.shader = RadialGradient(
                rx - density, ry - density, density * 3.2f,
                intArrayOf(
                    if (silver) 0xFFF6F5F2.toInt() else 0xFF6A6966.toInt(),
                    if (silver) 0xFF8F8C86.toInt() else 0xFF1A1A1A.toInt(),
                ),
                null, Shader.TileMode.CLAMP,
            )
            canvas.drawCircle(rx, ry, density * 3f, paint)
            // Cleared so the slot stroke uses the plain colour, not the rivet's gradient.
            paint.shader = null
            paint.color = 0x88000000.toInt()
            paint.strokeWidth = density * 0.8f
            canvas.drawLine(rx - density * 2, ry + density, rx + density * 2, ry - density, paint)
        }
    }

    override fun setAlpha(alpha: Int) { requestedAlpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.OPAQUE
}
