/*
 * Builds one horizontally scrolling row of cards, with the colour palettes first and then the
 * skins, and reports the picked index through onPick. Card indices run across both groups: indices
 * below the palette count draw a palette mock-up, later ones draw that skin's backdrop and shutter
 * through Skin.preview. After the first layout the row scrolls so the chosen card sits just after
 * the left edge. Skin cards redraw every animation frame unless Skin.calm is set, advancing the
 * shared Skin.time clock themselves when no live skin does.
 */
package org.raldavel.film.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.SystemClock
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout

import org.raldavel.film.camera.Rangefinder

/** Theme picker: the palettes and the skins in one scrolling row. Skin cards draw
 *  their backdrop and shutter through [Skin.preview]. */
class ThemePicker(
    context: Context,
    current: Int,
    onPick: (Int) -> Unit,
) : HorizontalScrollView(context) {

    init {
        isHorizontalScrollBarEnabled = false
        // Fade the ends so an overflowing row reads as scrollable.
        setHorizontalFadingEdgeEnabled(true)
        setFadingEdgeLength((36 * resources.displayMetrics.density).toInt())
        val d = resources.displayMetrics.density
        val row = LinearLayout(context)
        // Skins are numbered from 1, so the first entry of Skin.names has no card, and card index
        // i maps to skin i − palettes.size + 1.
        val names = Style.palettes.map { it.name } + Skin.names.drop(1)
        names.forEachIndexed { i, title ->
            val card = Card(context, i, title, i == current)
            // Reports the card's position in the combined list, so onPick receives palette indices
            // first and then skin indices offset by the palette count.
            card.setOnClickListener { onPick(i) }
            row.addView(
                card,
                LinearLayout.LayoutParams((94 * d).toInt(), -1)
                    .apply { marginEnd = (10 * d).toInt() }
            )
        }
        addView(row)

        // Bring the selected card into view.
        post { scrollTo(((current - 1) * 104 * d).toInt().coerceAtLeast(0), 0) }
    }

    private class Card(
        context: Context,
        private val index: Int,
        private val title: String,
        private val chosen: Boolean,
    ) : View(context) {

        private val d = resources.displayMetrics.density
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)
        private val clip = Path()

        // Cards past the palettes stand for skins, numbered from 1.
        private val skin = index - Style.palettes.size + 1
        /**
         * Backdrop and shutter are built once per card inside Skin.preview(skin), the same way
         * they are drawn in onDraw.
         */
        private val backdrop = if (skin > 0) Skin.preview(skin) { Skin.Backdrop(d * 0.5f, false) } else null
        private val shutter = if (skin > 0) Skin.preview(skin) { Skin.Shutter(d * 0.55f) }  else null

        init {
            contentDescription = title
            isClickable = true
        }

        override fun onDraw(c: Canvas) {
            val w = width.toFloat()
            val h = height.toFloat()
            // The bottom 24 dp of the card is kept outside the frame for the title, whose baseline
            // sits 7 dp above the card's bottom edge.
            val vf = RectF(2 * d, 2 * d, w - 2 * d, h - 24 * d)

            c.save()
            clip.reset()
            clip.addRoundRect(vf, 12 * d, 12 * d, Path.Direction.CW)
            // The rounded clip lasts only until restore(), so the border and title drawn
            // afterwards are not cut.
            c.clipPath(clip)

            // The viewfinder spans the top 52% of the frame, inset by 9 dp; ring is the shutter
            // radius, 19% of the card width.
            val finder = RectF(vf.left + 9 * d, vf.top + 9 * d, vf.right - 9 * d, vf.top + vf.height() * 0.52f)
            val ring = w * 0.19f
            if (skin > 0) {
                // Keep the skin clock moving while no live skin drives it.
                if (!Skin.active && !Skin.calm) {
                    // Uptime is wrapped every 100,000 seconds before being turned into seconds,
                    // which keeps the float clock small enough to stay precise.
                    Skin.time = (SystemClock.uptimeMillis() % 100_000_000L) / 1000f
                }
                Skin.preview(skin) {
                    backdrop!!.setBounds(vf.left.toInt(), vf.top.toInt(), vf.right.toInt(), vf.bottom.toInt())
                    backdrop.draw(c)
                    p.color = 0xFF0B0B0D.toInt()
                    c.drawRect(finder, p)
                    if (skin == 5) Rangefinder.drawMini(c, finder, d)
                    // The shutter's bounds are a square of side 2 × ring, centred horizontally and
                    // ending 9 dp above the frame bottom, matching where palette cards draw their
                    // circles.
                    shutter!!.setBounds((w / 2 - ring).toInt(), (vf.bottom - 2 * ring - 9 * d).toInt(), (w / 2 + ring).toInt(), (vf.bottom - 9 * d).toInt())
                    shutter.draw(c)
                }
            } else {
                val pal = Style.palettes[index]
                c.drawColor(pal.bg)
                p.color = 0xFF0B0B0D.toInt()
                c.drawRect(finder, p)
                p.color = pal.surface2
                c.drawCircle(w / 2, vf.bottom - ring - 9 * d, ring, p)
                p.color = pal.accent
                // The accent dot is 62% of the ring radius, concentric with the surface2 disc.
                c.drawCircle(w / 2, vf.bottom - ring - 9 * d, ring * 0.62f, p)
            }
            c.restore()

            // Chosen = accent ring; every other card gets the same hairline.
            p.style = Paint.Style.STROKE
            p.strokeWidth = (if (chosen) 2.4f else 1f) * d
            p.color = if (chosen) Style.ACCENT else Style.HAIRLINE
            // The stroke is centred on the frame edge, so half its width lies outside the clipped
            // area drawn above.
            c.drawRoundRect(vf, 12 * d, 12 * d, p)

            p.style = Paint.Style.FILL
            p.color = if (chosen) Style.TEXT else Style.TEXT_2
            p.textAlign = Paint.Align.CENTER
            p.typeface = Style.medium
            p.textSize = 13 * d
            c.drawText(title, w / 2, h - 7 * d, p)

            // A skin preview keeps animating unless skins are calm.
            if (skin > 0 && !Skin.calm) postInvalidateOnAnimation()
        }
    }
}
