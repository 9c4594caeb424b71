/*
 * Draws a round shutter-button face as stacked circles in one Material's colours. A metal disc
 * comes first, then a darker gap disc inset 4.5dp, a lens disc inset 8.5dp and a thin rim ring,
 * with a tiled grain overlay on the metal and the lens. onBoundsChange fixes the centre and the
 * radius from the smaller side. draw paints everything into a single layer at the alpha stored by
 * setAlpha, and the palette comes from the constructor, typically one of the five in materials.
 */
package org.raldavel.film.ui

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable
import java.util.Random
import kotlin.math.min

/**
 * 快门键面：金属环 → 暗沟 → 镜面 → 镜框描边，金属环和镜面上叠一层颗粒。
 */
class ShutterFace(private val density: Float, private val m: Material) : Drawable() {

    /** 一套配色：金属环、镜面、镜框描边与暗沟。 */
    class Material(val metal: IntArray, val dome: IntArray, val rim: Int, val gap: Int)

    /**
     * draw reads only metal[0], metal[1], dome[1], rim and gap from a Material.
     */
    companion object {
        // 五套配色。
        val materials = listOf(
            Material(
                intArrayOf(0xFFB9B3A6.toInt(), 0xFF4A4640.toInt(), 0xFFE6E0D2.toInt(), 0xFF2C2A26.toInt()),
                intArrayOf(0xFFFFFCF4.toInt(), 0xFFEAE4D6.toInt(), 0xFFB4AD9E.toInt()),
                0xFFF2B544.toInt(), 0xFF0B0B0A.toInt(),
            ),
            Material(
                intArrayOf(0xFF7A2418.toInt(), 0xFF2A0806.toInt(), 0xFFA3321F.toInt(), 0xFF1A0504.toInt()),
                intArrayOf(0xFFE0563F.toInt(), 0xFFA8331F.toInt(), 0xFF4A120B.toInt()),
                0xFFFF3B22.toInt(), 0xFF000000.toInt(),
            ),
            Material(
                intArrayOf(0xFF8D877D.toInt(), 0xFF2A2825.toInt(), 0xFFC6C0B4.toInt(), 0xFF1B1A18.toInt()),
                intArrayOf(0xFF5A5650.toInt(), 0xFF24221F.toInt(), 0xFF0C0B0A.toInt()),
                0xFF9A360B.toInt(), 0xFFEFEAE0.toInt(),
            ),
            Material(
                intArrayOf(0xFFF1DCA4.toInt(), 0xFF7A5D24.toInt(), 0xFFE2C47E.toInt(), 0xFF5A4318.toInt()),
                intArrayOf(0xFFF7E6B8.toInt(), 0xFFC9A45C.toInt(), 0xFF7A5D24.toInt()),
                0xFFECE6D6.toInt(), 0xFF161813.toInt(),
            ),
            Material(
                intArrayOf(0xFFF3F6F9.toInt(), 0xFF6F7882.toInt(), 0xFFDDE3E9.toInt(), 0xFF4A525B.toInt()),
                intArrayOf(0xFFFFFFFF.toInt(), 0xFFD4DAE0.toInt(), 0xFF8B949E.toInt()),
                0xFF8CC8E6.toInt(), 0xFF0E1012.toInt(),
            ),
        )
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    // 颗粒：48×48 固定种子的轻噪点，平铺叠在金属环和镜面上。
    private val grain: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        val n = 48
        // A fixed seed gives the same grain pattern on every instance and every run.
        val rnd = Random(7)
        shader = BitmapShader(
            Bitmap.createBitmap(
                IntArray(n * n) {
                    // 亮暗各半、都很轻。
                    val v = if (rnd.nextBoolean()) 0xFF else 0x00
                    // Each pixel is pure white or pure black, with an alpha from 10 to 19 out of
                    // 255.
                    Color.argb(10 + rnd.nextInt(10), v, v, v)
                },
                n, n, Bitmap.Config.ARGB_8888,
            ),
            Shader.TileMode.REPEAT, Shader.TileMode.REPEAT,
        )
    }
    private var cx = 0f
    private var cy = 0f
    private var r = 0f
    private var alphaValue = 255

    override fun onBoundsChange(bounds: Rect) = run {
        cx = bounds.exactCenterX()
        cy = bounds.exactCenterY()
        // Using the smaller side keeps the face circular in a non-square box; a 120×80 box gives r
        // 40.
        r = min(bounds.width(), bounds.height()) / 2f
    }

    override fun draw(canvas: Canvas) {
        // Nothing is drawn before bounds are set, because r stays 0 until then.
        if (r <= 0f) return
        val d = density
        // The layer applies alphaValue once to the finished composite, so lower circles do not
        // show through the upper ones when faded.
        val saved = canvas.saveLayerAlpha(null, alphaValue)

        // · 机身金属环：取金属前两色的中间色
        paint.style = Paint.Style.FILL
        // With k 0.45 the body colour lands slightly nearer metal[0] than metal[1].
        paint.color = mix(m.metal[0], m.metal[1], 0.45f)
        canvas.drawCircle(cx, cy, r, paint)
        canvas.drawCircle(cx, cy, r, grain)
        // 环里侧一圈暗沟，隔开金属环和镜面。
        paint.color = m.gap
        // Drawn over the metal disc, this leaves a 4.5dp metal band visible at the edge.
        canvas.drawCircle(cx, cy, r - 4.5f * d, paint)

        // · 镜面
        val lensR = r - 8.5f * d
        paint.color = m.dome[1]
        canvas.drawCircle(cx, cy, lensR, paint)
        canvas.drawCircle(cx, cy, lensR, grain)
        // 镜框描边
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = density * 1.2f
        paint.color = m.rim
        // Insetting by half of the 1.2dp stroke puts the stroke's outer edge exactly on the lens
        // edge.
        canvas.drawCircle(cx, cy, lensR - density * 0.6f, paint)
        canvas.restoreToCount(saved)
    }

    /** 两色按 k 逐通道线性混合。 */
    private fun mix(a: Int, b: Int, k: Float): Int {
        // Example: channels 200 and 100 with k 0.45 give 200 + (100 − 200) × 0.45 = 155, and toInt
        // truncates any fraction.
        fun ch(x: Int, y: Int) = (x + (y - x) * k).toInt()
        return Color.rgb(ch(Color.red(a), Color.red(b)), ch(Color.green(a), Color.green(b)), ch(Color.blue(a), Color.blue(b)))
    }

    /**
     * The whole face is drawn through a layer at this alpha; the colour filter reaches only the
     * body paint, and the grain paint keeps its own.
     */
    override fun setAlpha(a: Int) { alphaValue = a }
    override fun setColorFilter(f: ColorFilter?) { paint.colorFilter = f }
    /**
     * Reported as translucent because everything outside the circle stays transparent.
     */
    @Deprecated("Deprecated in Java") override fun getOpacity() = PixelFormat.TRANSLUCENT
}
