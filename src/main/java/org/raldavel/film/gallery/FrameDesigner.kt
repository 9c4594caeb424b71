/*
 * Turns a photo and its shot metadata into a finished framed image. data() gathers the display
 * strings (maker, model, lens, exposure, date, film recipe) and any brand artwork from assets into
 * a Data. render() lays the photo onto a sheet chosen by the FrameDesign: a Frames film border, a
 * ThemePapers paper, or a plain border whose margins are computed here. On each of these paths,
 * drawMarks lays out the brand and detail text in a border band or over the photo, optionally
 * letting autoPlace shrink or move it away from keep-out areas and busy parts of the photo, and
 * drawStamp then puts a date stamp in a photo corner clear of those text boxes. The shared measure
 * and ink Paints are changed on every call, so drawing runs one call at a time.
 */
package org.raldavel.film.gallery

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sqrt
import org.raldavel.film.ui.CartridgeSprites

object FrameDesigner {

    /**
     * Typography for one maker's wordmark: the text drawn in place of the brand name, the family
     * and style given to Typeface.create, letter spacing in ems and a horizontal stretch factor.
     */
    class BrandStyle(
        val text: String,
        val family: String,
        val style: Int,
        val spacing: Float,
        val scaleX: Float = 1f
    )

    /**
     * Keyed by the strings makerKey returns. A key with no entry gets null here, and the brand
     * line then falls back to the generic brand face.
     */
    val BRANDS = mapOf(
        "samsung" to BrandStyle("SAMSUNG", "sans-serif", Typeface.BOLD, 0.16f, 1.18f),
        "xiaomi" to BrandStyle("Xiaomi", "sans-serif-medium", Typeface.NORMAL, 0f),
        "redmi" to BrandStyle("Redmi", "sans-serif", Typeface.BOLD, 0f),
        "poco" to BrandStyle("POCO", "sans-serif-black", Typeface.NORMAL, 0.04f, 1.10f),
        "huawei" to BrandStyle("HUAWEI", "sans-serif", Typeface.BOLD, 0.10f),
        "honor" to BrandStyle("HONOR", "sans-serif-light", Typeface.NORMAL, 0.32f),
        "oppo" to BrandStyle("oppo", "sans-serif-medium", Typeface.NORMAL, 0.06f, 1.12f),
        "oneplus" to BrandStyle("OnePlus", "sans-serif", Typeface.BOLD, 0f),
        "vivo" to BrandStyle("vivo", "sans-serif", Typeface.BOLD, 0.02f),
        "iqoo" to BrandStyle("iQOO", "sans-serif", Typeface.BOLD_ITALIC, 0.02f),
        "realme" to BrandStyle("realme", "sans-serif-medium", Typeface.NORMAL, 0f),
        "google" to BrandStyle("Google", "sans-serif", Typeface.NORMAL, 0f),
        "apple" to BrandStyle("iPhone", "sans-serif-light", Typeface.NORMAL, 0f),
        "sony" to BrandStyle("SONY", "serif", Typeface.BOLD, 0.18f, 1.05f),
        "motorola" to BrandStyle("motorola", "sans-serif-medium", Typeface.NORMAL, 0f),
        "nothing" to BrandStyle("NOTHING", "monospace", Typeface.BOLD, 0.22f),
        "meizu" to BrandStyle("MEIZU", "sans-serif-light", Typeface.NORMAL, 0.30f),
        "nubia" to BrandStyle("nubia", "sans-serif-medium", Typeface.NORMAL, 0.02f),
        "redmagic" to BrandStyle("REDMAGIC", "sans-serif-black", Typeface.ITALIC, 0.04f),
        "asus" to BrandStyle("ASUS", "sans-serif", Typeface.BOLD_ITALIC, 0.12f, 1.10f),
        "rog" to BrandStyle("ROG", "sans-serif-black", Typeface.ITALIC, 0.10f, 1.15f),
        "zte" to BrandStyle("ZTE", "sans-serif", Typeface.BOLD, 0.06f, 1.10f),
        "lenovo" to BrandStyle("Lenovo", "sans-serif-medium", Typeface.NORMAL, 0f),
        "tecno" to BrandStyle("TECNO", "sans-serif", Typeface.BOLD, 0.14f),
        "infinix" to BrandStyle("Infinix", "sans-serif-medium", Typeface.NORMAL, 0f)
    )

    /**
     * Reduces a make and model to one key for BRANDS and for the brands/ and fonts/ asset names.
     * The model's first word is checked first, so any of the five listed sub-brand words wins over
     * the make. Otherwise the make is tested by substring in the order listed, and the first match
     * wins. An unmatched make comes back lowercased with spaces removed, for example "Foo Phones"
     * gives "foophones", which has no BRANDS entry.
     */
    fun makerKey(make: String, model: String): String {
        // Spaces are removed so that a make written with an inner space still contains the joined
        // key.
        val make = make.lowercase().replace(" ", "")
        val lead = model.trim().substringBefore(' ').lowercase()
        // Both sides are lowercase, so a model word in any capitals still matches.
        if (lead in setOf("redmi", "poco", "iqoo", "redmagic", "rog")) return lead
        // Substring tests accept makes with extra words around the key; the short form is accepted
        // for one maker only when it is the whole make.
        return when {
            "samsung" in make -> "samsung"
            "xiaomi" in make -> "xiaomi"
            "huawei" in make -> "huawei"
            "honor" in make -> "honor"
            "oneplus" in make -> "oneplus"
            "oppo" in make -> "oppo"
            "vivo" in make -> "vivo"
            "realme" in make -> "realme"
            "google" in make -> "google"
            "apple" in make -> "apple"
            "sony" in make -> "sony"
            "motorola" in make || make == "moto" -> "motorola"
            "nothing" in make -> "nothing"
            "meizu" in make -> "meizu"
            "nubia" in make -> "nubia"
            "asus" in make -> "asus"
            "zte" in make -> "zte"
            "lenovo" in make -> "lenovo"
            "tecno" in make -> "tecno"
            "infinix" in make -> "infinix"
            else -> make
        }
    }

    /**
     * Builds the display data for one frame. With no ShotInfo, the device's own Build values stand
     * in for make and model, and lens and params stay null. taken is epoch milliseconds, formatted
     * in the device's default time zone. context is needed for the recipe text and for the asset
     * lookups.
     */
    fun data(
        context: Context,
        shot: ShotInfo?,
        description: String,
        film: String,
        frame: Int,
        taken: Long
    ): Data {
        // A missing make in the metadata, or a missing shot, falls back to this device's
        // manufacturer.
        val make = (shot?.make ?: Build.MANUFACTURER).trim()
        // True when the photo has no model or carries this device's own model, ignoring case; only
        // then may the marketing name from system properties replace the raw model code.
        val mine = shot?.model == null ||
            shot.model.equals(Build.MODEL, ignoreCase = true)
        // When marketName finds nothing, the metadata model or Build.MODEL is used, trimmed.
        val model = (if (mine) marketName() else null) ?: (shot?.model ?: Build.MODEL).trim()
        // The key is derived from the chosen model, so a marketing name whose first word is a
        // sub-brand also picks that sub-brand's style.
        val maker = makerKey(make, model)
        val style = BRANDS[maker]

        // Strip the maker prefix from the model name
        val cleaned = listOf(make, maker, style?.text ?: "").fold(model) { rest, prefix ->
            if (rest.startsWith(prefix, true)) rest.substring(prefix.length).trim() else rest
        }
        // Stripping can empty the name, for example when the model equals the make; the full model
        // is then kept rather than a blank line.
        val displayModel = if (cleaned.isBlank()) model else cleaned
        // A 35mm-equivalent focal length is preferred and printed as given. Otherwise the real
        // focal length is rounded to whole millimetres. The result is null when neither is known.
        val focal35 = shot?.let { s ->
            s.focal35?.let { "${it}mm" } ?: s.focalMm?.let { "%.0fmm".format(it) }
        }
        // Joins aperture, shutter and ISO with two spaces, skipping missing parts. For example,
        // 1.8, "1/120" and 100 give "ƒ/1.8  1/120s  ISO 100". The number formats follow the
        // default locale. A shutter text already ending in s or a double quote gets no extra s.
        // ifEmpty turns the no-parts case into null, so the caller can tell "nothing" from an
        // empty string.
        val params = shot?.let { s ->
            listOfNotNull(
                s.fNumber?.let { "ƒ/%.1f".format(it) },
                s.shutterText?.let { if (it.endsWith("s") || it.endsWith("\"")) it else "${it}s" },
                s.iso?.let { "ISO $it" }
            ).joinToString("  ").ifEmpty { null }
        }
        // Locale.US keeps the digits Western whatever the device language. Two spaces separate
        // date and time.
        val dateTime = SimpleDateFormat("yyyy.MM.dd  HH:mm", Locale.US)
            .format(Date(taken))
        // The brand is the uppercased make, not the BRANDS text. The film recipe line exists only
        // when a description was given.
        return Data(
            brand = make.uppercase(),
            model = displayModel,
            lens = focal35,
            params = params,
            film = if (description.isNotBlank()) Frames.recipeText(context, description) else null,
            date = dateTime,
            stampText = Frames.dateText(taken),
            edgeName = Frames.edgeName(film),
            frame = frame,
            filmKey = film,
            maker = maker,
            brandImage = runCatching {
                // Missing assets throw inside runCatching and become null. A stream that fails to
                // decode also yields no bitmap.
                context.assets.open("brands/$maker.png").use { BitmapFactory.decodeStream(it) }
            }.getOrNull(),
            brandFont = listOf("ttf", "otf").firstNotNullOfOrNull { ext ->
                runCatching {
                    // Tries the .ttf font first, then .otf; the first that loads is used, and if
                    // neither exists the field stays null.
                    Typeface.createFromAsset(context.assets, "fonts/$maker.$ext")
                }.getOrNull()
            }
        )
    }

    /**
     * Reads the device's retail name through the hidden SystemProperties.get(String) via
     * reflection. It returns the first non-empty value among the listed keys, or null when the
     * class or method cannot be reached or no key holds a value.
     */
    @SuppressLint("PrivateApi")
    private fun marketName(): String? {
        val get = runCatching {
            Class.forName("android.os.SystemProperties")
                .getMethod("get", String::class.java)
        }.getOrNull() ?: return null
        // The generic key is read first, then vendor-specific ones, so a device that sets several
        // keys gets the generic value.
        for (key in listOf(
            "ro.product.marketname",
            "ro.product.vendor.marketname",
            "ro.vendor.oplus.market.name",
            "ro.oppo.market.name",
            "ro.vivo.market.name",
            "ro.config.marketing_name"
        )) {
            // The method is static, so the receiver is null. A failed call or cast becomes null,
            // and empty values fall through to the next key.
            val value = runCatching { get.invoke(null, key) as String }.getOrNull()?.trim()
            if (!value.isNullOrEmpty()) return value
        }
        return null
    }

    /**
     * Ready-to-draw strings for one frame. filmKey is the raw film key handed to Frames and the
     * cartridge sprite. maker is the makerKey result used for BRANDS and the asset names.
     * brandImage and brandFont are optional assets that replace the generic brand text face.
     */
    class Data(
        val brand: String,
        val model: String,
        val lens: String?,
        val params: String?,
        val film: String?,
        val date: String,
        val stampText: String,
        val edgeName: String,
        val frame: Int,
        val filmKey: String = "",
        val maker: String = "",
        val brandImage: Bitmap? = null,
        val brandFont: Typeface? = null
    )

    /**
     * Draws the film cartridge sprite. Its position is given as fractions of the canvas (cartX,
     * cartY), and its height is cartSize times the shorter side. For example, 3000x2000 with
     * cartSize 0.2 gives 400 px. With a callback, CartridgeSprites.draw receives it; without one,
     * drawWaiting is called with the same geometry.
     */
    fun drawCartridge(
        c: Canvas,
        w: Int,
        h: Int,
        d: FrameDesign,
        film: String,
        onReady: (() -> Unit)? = null
    ) {
        /**
         * A blank film, or that one reserved name, is replaced by a fixed default film key so that
         * a sprite is still chosen.
         */
        val key = if (film.isNotBlank() && film != "\u76f4\u51fa") film else "kodak portra 400"
        val h0 = d.cartSize * minOf(w, h)
        if (onReady != null) {
            CartridgeSprites.draw(
                c, w * d.cartX, h * d.cartY, h0,
                key, 0f, 0.35f, 0f, onReady
            )
        } else {
            CartridgeSprites.drawWaiting(
                c, d.cartX * w, d.cartY * h, h0,
                key, 0f, 0.35f, 0f
            )
        }
    }

    /**
     * Entry point for a finished image. maxLong limits the longest side in pixels. pictureOut is
     * filled with the photo's rectangle as fractions of the output only on the film-border path;
     * on the other paths it is left unchanged. The cartridge is drawn last, on top of everything.
     */
    fun render(
        source: Bitmap,
        d: FrameDesign,
        data: Data,
        maxLong: Int = 4096,
        pictureOut: RectF? = null
    ): Bitmap {
        val out = renderSheet(source, d, data, maxLong, pictureOut)

        // Without a cartridge, the sheet is returned as rendered.
        if (!d.cartridge) return out
        // Drawing needs a mutable bitmap. An immutable result is copied and the original recycled,
        // so the caller receives only the copy.
        val mutable = if (out.isMutable) out else out.copy(Bitmap.Config.ARGB_8888, true).also { out.recycle() }
        drawCartridge(Canvas(mutable), mutable.width, mutable.height, d, data.filmKey)
        return mutable
    }

    /**
     * Custom placement for theme papers exists only when the design has placed set; otherwise
     * ThemePapers gets null.
     */
    private fun place(design: FrameDesign): ThemePapers.Place? =
        if (design.placed) ThemePapers.Place(design.placeX, design.placeY, design.placeSize) else null

    /**
     * Where the photo sits on a theme paper, as fractions 0..1 of the sheet. The layout is
     * computed at a fixed 1400 px long side. Returns null when the design has no theme.
     */
    fun themePhoto(pw: Int, ph: Int, d: FrameDesign): RectF? {
        val theme = d.border.theme ?: return null
        val plan = ThemePapers.plan(theme, pw, ph, 1400, place(d))
        return RectF(
            plan.photo.left / plan.w, plan.photo.top / plan.h,
            plan.photo.right / plan.w, plan.photo.bottom / plan.h
        )
    }

    /**
     * Chooses the sheet type: a film kind wins over a theme, and only when neither is set are the
     * plain borders below drawn. On the plain path the photo is scaled, margins are added, the
     * background and photo are drawn, then the text and the stamp.
     */
    private fun renderSheet(
        source: Bitmap,
        design: FrameDesign,
        data: Data,
        maxLong: Int,
        pictureOut: RectF?
    ): Bitmap {
        design.border.kind?.let {
            return renderFilm(source, it, design, data, maxLong, pictureOut)
        }
        design.border.theme?.let {
            return renderTheme(source, it, design, data, maxLong)
        }
        // The scale is capped at 1, so photos are shrunk but never enlarged. For example,
        // 6000x4000 with maxLong 4096 gives 0.683 and a 4096x2731 photo.
        val scale = minOf(1f, maxLong.toFloat() / maxOf(source.width, source.height))
        val pw = source.width * scale
        val ph = source.height * scale
        // The shorter photo side is the unit for margins, corner radius, shadow, text size and
        // stamp size, so a design looks the same at any resolution.
        val s = minOf(pw, ph)

        val t = design.thickness.toFloat()
        // Margins in the order left, top, right, bottom. For example, EVEN with s 2731 and
        // thickness 1 gives 2731 × 0.11, about 300 px on every side.
        val margins: List<Float> = when (design.border) {
            FrameDesign.Border.EVEN -> {
                val v = s * (0.025f + 0.085f * t)
                listOf(v, v, v, v)
            }
            // Thin equal sides and top, with a deep bottom band for the text; thickness grows
            // both.
            FrameDesign.Border.BOTTOM -> {
                val side = s * (0.02f + 0.03f * t)
                listOf(side, side, side, s * (0.09f + 0.13f * t))
            }
            // Like BOTTOM but the deep band is the right margin, the third entry.
            FrameDesign.Border.SIDE -> {
                val short = s * (0.02f + 0.03f * t)
                listOf(short, short, s * (0.09f + 0.13f * t), short)
            }
            // The sides stay at a fixed 5.5% whatever the thickness; only the deep bottom grows
            // with it.
            FrameDesign.Border.INSTANT -> {
                val side = s * 0.055f
                listOf(side, side, side, s * (0.18f + 0.10f * t))
            }
            // Margins come from the requested aspect ratio, photo scale and anchor rather than
            // from thickness.
            FrameDesign.Border.CUSTOM -> customMargins(pw, ph, design)
            else -> listOf(0f, 0f, 0f, 0f)
        }
        // Destructuring needs exactly four entries; every branch supplies four.
        val (l, tn, r, b) = margins
        // The canvas is rounded to whole pixels, while the photo rectangle keeps the fractional
        // margins.
        val w = (pw + l + r).roundToInt()
        val h = (ph + tn + b).roundToInt()

        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)

        val cardLuma: Float
        // A background value of 1 selects a blurred copy of the photo behind the borders, but only
        // when there is a border; with NONE the same value falls back to white.
        if (design.background == 1 && design.border != FrameDesign.Border.NONE) {
            // The photo is blurred at 64 px wide and stretched to cover the whole canvas.
            val blur = blurred(source, 64)
            val target = coverRect(blur.width, blur.height, w, h)
            c.drawBitmap(blur, null, target, paint)
            c.drawColor(0x47FFFFFF)
            // Estimates the brightness after the white veil of about 28% opacity: photo luma ×
            // 0.72 + 0.28. For example, a photo luma of 0.3 gives 0.496, below the 0.56 threshold,
            // so automatic ink is light.
            cardLuma = luma(source) * 0.72f + 0.28f
            // The small blurred copy is only needed for this one draw.
            blur.recycle()
        } else {
            // The value 1 reaches here only with NONE, where it becomes white; any other value is
            // drawn as an ARGB colour.
            val bg = if (design.background == 1) Color.WHITE else design.background
            c.drawColor(bg)
            cardLuma = luma(bg)
        }

        val photo = RectF(l, tn, l + pw, tn + ph)
        // Corner radius is 4.5% of the short side times the design's corner factor; a borderless
        // sheet keeps square corners.
        val radius = if (design.border == FrameDesign.Border.NONE) 0f else s * 0.045f * design.corner

        // A soft shadow, shifted down by 1.4% of s, under the photo's rounded rectangle; it is
        // skipped without a border, where there is no room to show it.
        if (design.shadow && design.border != FrameDesign.Border.NONE) {
            paint.color = 0x59000000
            paint.maskFilter = BlurMaskFilter(s * 0.03f, BlurMaskFilter.Blur.NORMAL)
            c.drawRoundRect(photo.left, photo.top + s * 0.014f, photo.right, photo.bottom + s * 0.014f, radius, radius, paint)
            paint.maskFilter = null
            // The shadow colour left a low alpha on the shared paint. The bitmap draw below uses
            // the paint's alpha, so it is reset to keep the photo opaque.
            paint.alpha = 255
        }
        // save and restore limit the rounded clip to the photo draw, so text can later be drawn in
        // the margins.
        c.save()
        if (radius > 0f) {
            val clip = Path().apply {
                addRoundRect(photo, radius, radius, Path.Direction.CW)
            }
            c.clipPath(clip)
        }
        c.drawBitmap(source, null, photo, paint)
        c.restore()

        // The full sheet is handed on as the outer edge of the border bands.
        val all = RectF(0f, 0f, w.toFloat(), h.toFloat())
        // The returned text boxes are passed to the stamp so that it can move to a corner clear of
        // the text.
        val captionWords = drawMarks(c, design, data, photo, all, s, cardLuma, source)
        drawStamp(c, design, data, photo, s, captionWords)
        return out
    }

    /**
     * Lays the photo onto a theme paper planned by ThemePapers. The drawing order is paper
     * underlay, photo, paper overlay, then text and stamp. The plan supplies the sheet size, the
     * photo rectangle, an area for text and keep areas the text and stamp must avoid.
     */
    private fun renderTheme(
        source: Bitmap,
        theme: ThemePapers.Theme,
        design: FrameDesign,
        data: Data,
        maxLong: Int
    ): Bitmap {
        val plan = ThemePapers.plan(theme, source.width, source.height, maxLong, place(design))
        val out = Bitmap.createBitmap(plan.w, plan.h, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        val photo = plan.photo
        val s = minOf(photo.width(), photo.height())
        // Tells the underlay whether paper-side text will appear: true when text is not drawn in
        // the photo and any chosen item is something other than an empty caption.
        val text = !design.inPhoto &&
            design.items.any { it != FrameDesign.Item.CAPTION || design.caption.isNotBlank() }

        ThemePapers.drawUnder(c, theme, plan, design.leakSeed, text)
        c.drawBitmap(source, null, photo, Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG))
        ThemePapers.drawOver(c, theme, plan, design.leakSeed, data.date, data.frame, data.filmKey)

        val keep = plan.keep
        // Over the photo, the ink is picked per box from the photo beneath. On the paper, the
        // layout is forced horizontal into the planned text area, and automatic ink (0) takes the
        // theme's own ink colour.
        val words = if (design.inPhoto) {
            drawMarks(c, design, data, photo, plan.sheet, s, 0.5f, source, keepOut = keep)
        } else {
            drawMarks(
                c, design.copy().apply { vertical = false }, data, photo, plan.sheet, s, 0.9f, source,
                given = plan.text, keepOut = keep,
                inkOverride = if (design.ink == 0) ThemePapers.ink(theme) else null
            )
        }
        // The stamp avoids both the drawn text and the theme's keep areas.
        drawStamp(c, design, data, photo, s, words + keep)
        return out
    }

    /**
     * Computes margins that put the photo on a canvas of the target aspect, with the photo taking
     * photoScale of the limiting dimension (limited to 0.3..1) and placed by a 3x3 anchor. For
     * example, 3000x2000 at ratio 1:1 with scale 0.8 gives a 3750 square canvas. With the centre
     * anchor 4, side is min(750, 1750)/2 = 375, and the margins are 375, 875, 375, 875.
     */
    private fun customMargins(pw: Float, ph: Float, design: FrameDesign): List<Float> {
        val target = if (design.ratio == FrameDesign.Ratio.PHOTO) pw / ph
            else design.ratio.w / design.ratio.h
        val shrink = design.photoScale.coerceIn(0.3f, 1f)
        var cw = pw / shrink
        var ch = cw / target
        // If the photo's height would not fit the canvas built from its width, the canvas is
        // rebuilt from the height instead, so the photo always fits inside.
        if (ph > ch * shrink) {
            ch = ph / shrink
            cw = ch * target
        }
        // The anchor runs 0..8 row by row; the column gives 0, 0.5 or 1 across and the row gives
        // the same down.
        val fx = (design.photoAnchor % 3) / 2f
        val fy = (design.photoAnchor / 3) / 2f
        // side is a minimum margin kept on every edge, half the smaller slack. The anchor only
        // moves the photo within the slack left after that. For example, anchor 0 above gives left
        // 375, top 375, bottom 1375.
        val side = (minOf(cw - pw, ch - ph) / 2f).coerceAtLeast(0f)
        val left = (cw - pw - 2 * side) * fx + side
        val top = (ch - ph - 2 * side) * fy + side
        return listOf(left, top, cw - pw - left, ch - ph - top)
    }

    /**
     * Builds a film-border image through Frames. Frames fills picture with the photo's place on
     * that bitmap, which is then reported as fractions through pictureOut. Text is always laid
     * over the photo here, and cardLuma 0.2 only matters where no photo pixels are sampled.
     */
    private fun renderFilm(
        source: Bitmap,
        kind: Frames.Kind,
        design: FrameDesign,
        data: Data,
        maxLong: Int,
        pictureOut: RectF?
    ): Bitmap {
        val picture = RectF()
        val options = Frames.Options(
            edge = data.edgeName,
            frame = data.frame,
            filmKey = data.filmKey,
            grain = if (design.fog) 1f else 0f,
            leak = design.leak,
            seed = design.leakSeed * 101 + data.frame,
            cropX = design.cropX,
            cropY = design.cropY
        )
        val base = Frames.render(source, kind, options, maxLong, design.turn, picture)
        if (pictureOut != null) {
            pictureOut.set(
                picture.left / base.width,
                picture.top / base.height,
                picture.right / base.width,
                picture.bottom / base.height
            )
        }

        // Same copy-then-recycle rule as in render, so drawing has a mutable target.
        val out = if (base.isMutable) base else base.copy(Bitmap.Config.ARGB_8888, true).also { base.recycle() }
        val c = Canvas(out)
        val all = RectF(0f, 0f, out.width.toFloat(), out.height.toFloat())
        // If Frames reported no photo area, the whole bitmap is treated as the photo.
        if (picture.isEmpty()) picture.set(all)
        val s = minOf(picture.width(), picture.height())
        // The copy sets inPhoto without changing the caller's design; the stamp below uses the
        // original design.
        val keep = drawMarks(c, design.copy().apply { inPhoto = true }, data, picture, all, s, 0.2f, source)
        drawStamp(c, design, data, picture, s, keep)
        return out
    }

    /**
     * One piece of a text line drawn with a single face and size. alpha is a 0..1 opacity factor.
     * When image is set, the bitmap is drawn tinted in place of the text.
     */
    private class Run(
        val text: String,
        val face: Typeface,
        val size: Float,
        val alpha: Float,
        val spacing: Float = 0f,
        val scaleX: Float = 1f,
        val image: Bitmap? = null
    )

    /**
     * Runs drawn side by side after an optional logo. size is the largest run's size, or 0 for a
     * logo-only line with no runs, and sets the gaps, the logo size and the line height.
     */
    private class Line(val runs: List<Run>, val logo: FrameDesign.Logo = FrameDesign.Logo.NONE) {
        val size get() = runs.maxOfOrNull { it.size } ?: 0f
    }

    /**
     * Lines stacked top to bottom and drawn as one unit.
     */
    private class Block(val lines: List<Line>)

    /**
     * A block with its position inside the text area: fx and fy are fractions where 0 is left or
     * top, 0.5 centred and 1 right or bottom.
     */
    private class Placed(val block: Block, val fx: Float, val fy: Float)

    /**
     * Shared paints are reconfigured on every use; measure and ink must be set the same way for
     * widths to match what is drawn.
     */
    private val measure = Paint(Paint.ANTI_ALIAS_FLAG)
    private val ink = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG)

    /**
     * An image run is 1.05 × size tall and as wide as its aspect allows. For example, size 40 and
     * a 300x100 image give 126 px. maxOf guards a zero-height bitmap.
     */
    private fun runWidth(run: Run): Float {
        run.image?.let {
            return run.size * 1.05f * it.width / maxOf(it.height, 1)
        }
        measure.typeface = run.face
        measure.textSize = run.size
        measure.letterSpacing = run.spacing
        measure.textScaleX = run.scaleX
        return measure.measureText(run.text)
    }

    /**
     * Must mirror the pen movement in drawBlock: the run widths, plus half a line size between
     * neighbouring runs, plus the logo and a 0.45 gap only when text follows it. For example, two
     * 100 px runs at size 40 with no logo give 220 px.
     */
    private fun lineWidth(line: Line): Float =
        line.runs.sumOf { runWidth(it).toDouble() }.toFloat() +
            (line.runs.size - 1).coerceAtLeast(0) * line.size * 0.5f +
            if (line.logo != FrameDesign.Logo.NONE) logoWidth(line.logo, line.size) +
                (if (line.runs.isEmpty()) 0f else line.size * 0.45f) else 0f

    /**
     * The 1.32 factor is the leading; drawBlock centres each line in this height.
     */
    private fun lineHeight(line: Line): Float = line.size * 1.32f

    private fun blockWidth(block: Block): Float = block.lines.maxOfOrNull { lineWidth(it) } ?: 0f

    private fun blockHeight(block: Block): Float = block.lines.sumOf { lineHeight(it).toDouble() }.toFloat()

    /**
     * Faces for the brand line when no maker style or brand font applies.
     */
    private fun brandFace(font: FrameDesign.Font): Typeface = when (font) {
        FrameDesign.Font.SERIF -> Typeface.create(Typeface.SERIF, Typeface.BOLD)
        FrameDesign.Font.SANS -> Typeface.create("sans-serif", Typeface.BOLD)
        FrameDesign.Font.MONO -> Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        FrameDesign.Font.LIGHT -> Typeface.create("sans-serif-light", Typeface.NORMAL)
        FrameDesign.Font.CONDENSED -> Typeface.create("sans-serif-condensed", Typeface.BOLD)
        FrameDesign.Font.SCRIPT -> Typeface.create("cursive", Typeface.NORMAL)
    }

    /**
     * Faces for detail lines; SERIF and MONO designs share a monospace detail face.
     */
    private fun detailFace(font: FrameDesign.Font): Typeface = when (font) {
        FrameDesign.Font.SERIF, FrameDesign.Font.MONO -> Typeface.MONOSPACE
        FrameDesign.Font.SANS -> Typeface.create("sans-serif-light", Typeface.NORMAL)
        FrameDesign.Font.LIGHT -> Typeface.create("sans-serif-light", Typeface.NORMAL)
        FrameDesign.Font.CONDENSED -> Typeface.create("sans-serif-condensed", Typeface.NORMAL)
        FrameDesign.Font.SCRIPT -> Typeface.create("cursive", Typeface.NORMAL)
    }

    /**
     * Builds the brand line and the detail lines for a base text size. The brand line exists when
     * BRAND is chosen or a logo is set, and may then hold only the logo. Detail lines follow the
     * declaration order of FrameDesign.Item, not the order items were picked in.
     */
    private fun lines(design: FrameDesign, data: Data, base: Float): Pair<Line?, List<Line>> {
        // The brand is 1.6× the base size, or 1.9× for the script font.
        val brandSize = base * (if (design.font == FrameDesign.Font.SCRIPT) 1.9f else 1.6f)
        val labelSpacing = when (design.font) {
            FrameDesign.Font.SERIF, FrameDesign.Font.SANS, FrameDesign.Font.CONDENSED -> 0.14f
            FrameDesign.Font.LIGHT -> 0.20f
            else -> 0f
        }
        val style = BRANDS[data.maker]
        // Brand run precedence: brandMark off gives plain text in the design font; otherwise a
        // brand image asset, then the maker's BRANDS style (with the asset font if present), then
        // plain text in the asset font or the design font.
        val tempbrand = when {
            !design.brandMark -> Run(data.brand, brandFace(design.font), brandSize, 1f, labelSpacing)
            data.brandImage != null -> Run(data.brand, brandFace(design.font), brandSize, 1f, image = data.brandImage)
            style != null -> Run(
                style.text, data.brandFont ?: Typeface.create(style.family, style.style),
                brandSize, 1f, style.spacing, style.scaleX
            )
            else -> Run(data.brand, data.brandFont ?: brandFace(design.font), brandSize, 1f, labelSpacing)
        }
        // A logo without the BRAND item still produces a line, with empty runs, so the logo is
        // drawn.
        val brand = if (FrameDesign.Item.BRAND in design.items || design.logo != FrameDesign.Logo.NONE)
            Line(if (FrameDesign.Item.BRAND in design.items) listOf(tempbrand) else emptyList(), design.logo)
        else null

        val face = detailFace(design.font)
        val info = ArrayList<Line>()
        for (item in FrameDesign.Item.entries.filter { it in design.items }) {
            when (item) {
                // The model is slightly larger and stronger than the other details, which default
                // to 0.62 opacity.
                FrameDesign.Item.MODEL -> addLine(base, face, info, data.model, size = base * 1.02f, alpha = 0.85f)
                FrameDesign.Item.LENS -> addLine(base, face, info, data.lens)
                FrameDesign.Item.PARAMS -> addLine(base, face, info, data.params)
                FrameDesign.Item.FILM -> addLine(base, face, info, data.film)
                FrameDesign.Item.DATE -> addLine(base, face, info, data.date)
                // The caption uses italic serif except with the script font, which keeps its own
                // face at a larger size.
                FrameDesign.Item.CAPTION -> addLine(
                    base, face, info, design.caption,
                    size = base * (if (design.font == FrameDesign.Font.SCRIPT) 1.5f else 1.1f),
                    alpha = 0.9f,
                    face = if (design.font == FrameDesign.Font.SCRIPT) face
                        else Typeface.create(Typeface.SERIF, Typeface.ITALIC)
                )
                else -> {}
            }
        }
        return brand to info
    }

    /**
     * Appends a one-run line; null or blank text adds nothing, so missing metadata simply drops
     * its line.
     */
    private fun addLine(
        base: Float, detail: Typeface, info: MutableList<Line>,
        text: String?, size: Float = base, alpha: Float = 0.62f, face: Typeface = detail
    ) {
        if (text.isNullOrBlank()) return
        info.add(Line(listOf(Run(text, face, size, alpha))))
    }

    /**
     * Lays out and draws the text for one sheet and returns the boxes it drew. It picks a text
     * area and reading direction, sizes the text from s, shrinks it to fit, optionally lets
     * autoPlace reposition it, then draws each block in automatic or fixed ink. given forces a
     * ready-made area. keepOut is only used by autoPlace. inkOverride replaces the design ink when
     * set.
     */
    private fun drawMarks(
        c: Canvas,
        design: FrameDesign,
        data: Data,
        photo: RectF,
        sheet: RectF,
        s: Float,
        cardLuma: Float,
        source: Bitmap?,
        given: RectF? = null,
        keepOut: List<RectF> = emptyList(),
        inkOverride: Int? = null
    ): List<RectF> {
        val anchor = design.anchor
        // The anchor is a 3x3 grid read row by row; for example, 5 gives row 1, column 2, the
        // middle right.
        val row = anchor / 3
        val col = anchor % 3

        // m, 4.5% of the short side, is the inset from the photo edge for text laid over the
        // photo.
        val m = s * 0.045f
        // Text goes over the photo when the design asks for it or when there is no border to hold
        // it, unless an explicit area was given.
        val within = given == null && (design.inPhoto || design.border == FrameDesign.Border.NONE)

        val area: RectF
        val horizontal: Boolean
        if (given != null) {
            area = RectF(given)
            horizontal = true
        } else if (within) {
            area = RectF(photo)
            area.inset(m, m)
            // Over the photo, the middle-left and middle-right anchors spread blocks along the
            // vertical axis; every other anchor reads horizontally.
            horizontal = row != 1 || col == 1
        } else {
            // Band codes: 0 top, 1 left, 2 bottom, 3 right. BOTTOM and INSTANT force the bottom
            // band and SIDE the right; other borders follow the anchor, with the centre anchor
            // going to the bottom.
            val band = when (design.border) {
                FrameDesign.Border.BOTTOM, FrameDesign.Border.INSTANT -> 2
                FrameDesign.Border.SIDE -> 3
                else -> when {
                    row == 0 -> 0
                    row == 2 -> 2
                    col == 0 -> 1
                    col == 2 -> 3
                    else -> 2
                }
            }
            area = when (band) {
                // Each band spans the photo's edge length and fills the space between the photo
                // and the sheet edge.
                0 -> RectF(photo.left, sheet.top, photo.right, photo.top)
                1 -> RectF(sheet.left, photo.top, photo.left, photo.bottom)
                2 -> RectF(photo.left, photo.bottom, photo.right, sheet.bottom)
                else -> RectF(photo.right, photo.top, sheet.right, photo.bottom)
            }
            horizontal = band == 0 || band == 2
            // Bands are inset by 14% of their depth and by 0.4 m along their length, keeping text
            // off both edges.
            if (horizontal) area.inset(m * 0.4f, area.height() * 0.14f)
            else area.inset(area.width() * 0.14f, m * 0.4f)
        }
        // A band thinner than a pixel, as with zero margins, draws nothing and reports no boxes.
        if (area.width() <= 1f || area.height() <= 1f) return emptyList()

        // The base size is 1.7% of s plus size × 1.7%; for example, s 2731 and size 1 give about
        // 93 px.
        var base = s * (0.017f + design.size * 0.017f)
        var lines = buildMarks(design, data, within, horizontal, col, row, base)
        if (lines.isEmpty()) return emptyList()
        // The total length along the reading axis, with 12% extra for gaps when there are several
        // blocks. widest is the thickest block across it.
        val longest = lines.sumOf {
            extentOf(design, it).let { (w, h) -> (if (horizontal) w else h).toDouble() }
        }.toFloat() * (if (lines.size > 1) 1.12f else 1f)
        val widest = lines.maxOf { extentOf(design, it).let { (w, h) -> if (horizontal) h else w } }
        val span = if (horizontal) area.width() else area.height()
        val room = if (horizontal) area.height() else area.width()
        // For example, a total length of 3000 in a 2500 span gives a fit of 0.833, and the base
        // drops to 0.816 of itself. The lines are rebuilt rather than scaled, because every width
        // depends on the text size.
        val fit = minOf(1f, span / longest, room / widest)
        // Shrink the text so it fits the available room
        if (fit < 1f) {
            base *= fit * 0.98f
            lines = buildMarks(design, data, within, horizontal, col, row, base)
        }
        // The returned blocks may be built at a smaller size and sit in different positions.
        if (design.autoPlace) {
            lines = autoPlace(
                lines, base,
                { f -> buildMarks(design, data, within, horizontal, col, row, f) },
                { p -> boxOf(area, design, p) },
                area, keepOut, within, horizontal, source, photo, design
            )
        }

        // An ink of 0 means automatic black or white per box.
        val solidInk = inkOverride ?: design.ink
        val boxes = ArrayList<RectF>()
        for (p in lines) {
            val (bw, bh) = extentOf(design, p)
            val box = boxOf(area, design, p)
            boxes.add(RectF(box))
            // Over the photo, the brightness is sampled under the box itself; in a band, the card
            // brightness from the caller is used.
            val under = if (within && source != null) regionLuma(source, photo, box) else cardLuma
            // Above 0.56 the background counts as light and gets near-black ink; otherwise
            // near-white.
            val ink = if (solidInk == 0) (if (under > 0.56f) 0xFF1C1C1E.toInt() else 0xFFF5F5F7.toInt())
                      else solidInk
            // Only light ink over the photo gets a drop shadow, for contrast on bright spots.
            val shadow = within && luma(ink) > 0.5f
            // Lines inside a block align the same way the block sits along its axis, so end-placed
            // blocks align to their end.
            val alignF = if (design.vertical) p.fy else p.fx

            c.save()
            // Vertical text is rotated 90° about the box's top-right corner so it reads top to
            // bottom inside the box; the block width is then the box height.
            if (design.vertical) {
                c.translate(box.right, box.top)
                c.rotate(90f)
            } else {
                c.translate(box.left, box.top)
            }
            // custom is true for a fixed ink colour, which raises dim runs to at least 0.75
            // opacity.
            drawBlock(c, p.block, if (design.vertical) bh else bw, alignF, ink, shadow, solidInk != 0)
            c.restore()
        }
        return boxes
    }

    /**
     * Turns the built lines into positioned blocks for the chosen arrangement. at is the position
     * along the reading axis taken from the anchor. edge is the position across it: the anchor's
     * other coordinate over the photo, or centred in a band.
     */
    private fun buildMarks(
        design: FrameDesign,
        data: Data,
        within: Boolean,
        horizontal: Boolean,
        col: Int,
        row: Int,
        base: Float
    ): List<Placed> {
        val (head, info) = lines(design, data, base)
        val lines = listOfNotNull(head) + info
        if (lines.isEmpty()) return emptyList()

        val at = (if (horizontal) col else row) / 2f
        val edge = if (within) (if (horizontal) row else col) / 2f else 0.5f

        return when (design.arrange) {
            // Everything stacks as one block at the anchor.
            FrameDesign.Arrange.STACK ->
                listOf(oneAt(horizontal, edge, at, Block(lines)))

            // All runs are joined into one line. DIVIDER puts a faint bar between the brand runs
            // and the detail runs when both exist, and always centres. LINE keeps the anchor
            // position. Only the brand line's logo survives the join.
            FrameDesign.Arrange.DIVIDER, FrameDesign.Arrange.LINE -> {
                val flat = ArrayList<Run>()
                head?.let { flat.addAll(it.runs) }
                val rest = info.flatMap { it.runs }
                if (design.arrange == FrameDesign.Arrange.DIVIDER && flat.isNotEmpty() && rest.isNotEmpty())
                    flat.add(Run("|", detailFace(design.font), base * 1.3f, 0.35f))
                flat.addAll(rest)
                val lineLogo = head?.logo ?: FrameDesign.Logo.NONE
                val at2 = if (design.arrange == FrameDesign.Arrange.DIVIDER) 0.5f else at
                listOf(oneAt(horizontal, edge, at2, Block(listOf(Line(flat, lineLogo)))))
            }

            // Splits the text into two blocks at opposite ends. The brand line, plus the first
            // detail line when the model item is chosen and non-blank, goes at the start; the rest
            // goes at the end.
            FrameDesign.Arrange.ENDS -> {
                var end1 = listOfNotNull(head) + info.take(
                    if (FrameDesign.Item.MODEL in design.items && data.model.isNotBlank()) 1 else 0
                )
                // Drops exactly the detail lines moved to the first end; the head is subtracted
                // because it did not come from info.
                var end2 = info.drop(end1.size - (if (head != null) 1 else 0))
                // With no brand or model, one end would be empty; the first detail line moves to
                // the start instead. For example, lens, params and date give lens | params and
                // date.
                if (end1.isEmpty() && end2.size >= 2) {
                    end1 = end2.take(1)
                    end2 = end2.drop(1)
                }
                val first: Placed? = if (end1.isNotEmpty()) oneAt(horizontal, edge, 0f, Block(end1)) else null
                val second: Placed? = if (end2.isNotEmpty()) oneAt(horizontal, edge, 1f, Block(end2)) else null
                listOfNotNull(first, second)
            }
        }
    }

    /**
     * Maps along and across positions onto fx and fy for the orientation.
     */
    private fun oneAt(horizontal: Boolean, edge: Float, along: Float, block: Block): Placed =
        if (horizontal) Placed(block, along, edge) else Placed(block, edge, along)

    /**
     * Rotated text swaps width and height, so the box on the canvas matches the rotated block.
     */
    private fun extentOf(design: FrameDesign, p: Placed): Pair<Float, Float> = if (design.vertical)
        blockHeight(p.block) to blockWidth(p.block) else blockWidth(p.block) to blockHeight(p.block)

    /**
     * Places a block of size w by h in the area by its fractions. For example, an area at left 100
     * and 1000 wide with w 400 and fx 0.5 gives 400..800. A block larger than the area gets
     * negative slack and overhangs.
     */
    private fun boxOf(area: RectF, design: FrameDesign, p: Placed): RectF {
        val (w, h) = extentOf(design, p)
        val box = RectF(
            area.left + (area.width() - w) * p.fx,
            area.top + (area.height() - h) * p.fy,
            0f, 0f
        )
        box.right = box.left + w
        box.bottom = box.top + h
        return box
    }

    // Tries scales and positions, scoring overlap with keep-out areas, each other and busy photo regions
    private fun autoPlace(
        start: List<Placed>,
        base: Float,
        build: (Float) -> List<Placed>,
        boxOf: (Placed) -> RectF,
        area: RectF,
        keepOut: List<RectF>,
        within: Boolean,
        horizontal: Boolean,
        source: Bitmap?,
        photo: RectF,
        design: FrameDesign
    ): List<Placed> {
        // With nothing to avoid, a single block in a band is returned unchanged.
        if (keepOut.isEmpty() && !within && start.size < 2) return start
        // Positions across the reading axis are only searched over the photo; in a band the
        // block's own across position is kept.
        val spots = if (within) listOf(0f, 0.5f, 1f) else listOf(0.5f)
        val alongs = listOf(0f, 0.5f, 1f)
        var best = start
        var bestCost = Float.MAX_VALUE
        // Each smaller scale costs a fixed penalty of 0, 0.112 or 0.208, so shrinking must buy a
        // real reduction in overlap.
        for (scale in floatArrayOf(1f, 0.86f, 0.74f)) {
            val set = if (scale == 1f) start else build(base * scale)
            // A rebuild at a smaller size that splits into a different number of blocks cannot be
            // compared block by block, so that scale is skipped.
            if (set.size != start.size) continue
            val candidates = ArrayList<List<Placed>>()
            // A single block tries every along position against every across spot: 9 candidates
            // over the photo, 3 in a band.
            if (set.size == 1) {
                val only = set[0]
                for (a in alongs) for (e in spots) candidates.add(
                    listOf(if (horizontal) Placed(only.block, a, if (within) e else only.fy)
                            else Placed(only.block, if (within) e else only.fx, a))
                )
            } else {
                // Several blocks keep their along positions, optionally swapping ends; the swap
                // only differs when there are exactly two blocks.
                for (e in spots) for (swap in listOf(false, true)) candidates.add(
                    set.mapIndexed { k, p ->
                        val along = if (horizontal) p.fx else p.fy
                        val a = if (swap && set.size == 2) (if (k == 0) 1f else 0f) else along
                        if (horizontal) Placed(p.block, a, if (within) e else p.fy)
                        else Placed(p.block, if (within) e else p.fx, a)
                    }
                )
            }
            for (cand in candidates) {
                val boxes = cand.map(boxOf)
                // Cost per candidate: the scale penalty, 6 × the share of each box covered by
                // keep-outs, 4 for any box leaving the area, up to 2.4 for photo detail, overlap
                // between blocks and 0.12 per unit moved from the start. For example, a box a
                // quarter covered by a keep-out adds 1.5.
                var cost = (1f - scale) * 0.8f
                for (box in boxes) {
                    val area2 = (box.width() * box.height()).coerceAtLeast(1f)
                    for (k in keepOut) cost += overlap(box, k) * 6f / area2
                    if (!area.contains(box)) cost += 4f
                    if (within && source != null) cost += regionDetail(source, photo, box) * 1.6f
                }
                for (i in boxes.indices) {
                    for (j in i + 1 until boxes.size) {
                        cost += overlap(boxes[i], boxes[j]) * 6f /
                            (boxes[i].width() * boxes[i].height()).coerceAtLeast(1f)
                    }
                }
                for ((k, p) in cand.withIndex()) {
                    val o = start.getOrNull(k) ?: continue
                    cost += (abs(p.fx - o.fx) + abs(p.fy - o.fy)) * 0.12f
                }
                // Only a strictly lower cost replaces the best, so ties keep the earlier candidate
                // and scale 1 is tried first.
                if (cost < bestCost - 1e-4f) {
                    bestCost = cost
                    best = cand
                }
            }
        }
        return best
    }

    /**
     * Intersection area of two rectangles, or 0 when they only touch or are apart.
     */
    private fun overlap(a: RectF, b: RectF): Float {
        val w = minOf(a.right, b.right) - maxOf(a.left, b.left)
        val h = minOf(a.bottom, b.bottom) - maxOf(a.top, b.top)
        return if (w > 0f && h > 0f) w * h else 0f
    }

    // How busy the photo is under the box: brightness spread plus neighbour contrast
    private fun regionDetail(photo: Bitmap, at: RectF, box: RectF): Float {
        // Converts the box to fractions of the photo rectangle, clamped, so boxes in the margins
        // sample the nearest photo edge.
        val x0 = ((box.left - at.left) / at.width()).coerceIn(0f, 1f)
        val x1 = ((box.right - at.left) / at.width()).coerceIn(0f, 1f)
        val y0 = ((box.top - at.top) / at.height()).coerceIn(0f, 1f)
        val y1 = ((box.bottom - at.top) / at.height()).coerceIn(0f, 1f)
        // A box with no extent over the photo counts as plain.
        if (x1 <= x0 || y1 <= y0) return 0f
        var sum = 0f
        var sq = 0f
        var edges = 0f
        var n = 0
        // Samples a 10x8 grid. The edge term only compares horizontal neighbours, and prev resets
        // each row so rows are not chained.
        for (iy in 0 until 8) {
            var prev = -1f
            for (ix in 0 until 10) {
                val px = ((photo.width - 1) * (x0 + (x1 - x0) * (ix + 0.5f) / 10))
                    .toInt().coerceIn(0, photo.width - 1)
                val py = (((y1 - y0) * (iy + 0.5f) / 8 + y0) * (photo.height - 1))
                    .toInt().coerceIn(0, photo.height - 1)
                val l = luma(photo.getPixel(px, py))
                sum += l
                sq += l * l
                n++
                if (prev >= 0f) edges += abs(l - prev)
                prev = l
            }
        }
        val mean = sum / n
        val sd = sqrt((sq / n - mean * mean).coerceAtLeast(0f))
        // Twice the standard deviation plus three times the mean neighbour step, capped at 1.5. A
        // flat sky scores about 0, and fine texture scores high.
        return (2.2f * sd + edges / n * 3f).coerceAtMost(1.5f)
    }

    /**
     * Draws a block with its top-left at the canvas origin; the caller has already translated or
     * rotated. Each line is placed within width by align, and the logo and runs advance the pen
     * exactly as lineWidth measures.
     */
    private fun drawBlock(
        c: Canvas, block: Block, width: Float, align: Float,
        color: Int, shadow: Boolean, custom: Boolean
    ) {
        var y = 0f
        for (line in block.lines) {
            val lw = lineWidth(line)
            var x = (width - lw) * align
            val lh = lineHeight(line)
            // The baseline is the middle of the line height plus 0.36 × size, which roughly
            // centres the text in the line.
            val baseline = lh * 0.5f + y + line.size * 0.36f
            if (line.logo != FrameDesign.Logo.NONE) {
                val z = line.size
                // The logo is vertically centred on the line and sized by the line's largest run.
                drawLogo(c, line.logo, x, lh / 2 + y, z, color, shadow)
                x += logoWidth(line.logo, z) + (if (line.runs.isEmpty()) 0f else z * 0.45f)
            }
            for ((i, run) in line.runs.withIndex()) {
                // The half-size gap only goes between runs, matching lineWidth.
                val gap = if (i < line.runs.lastIndex) line.size * 0.5f else 0f
                val image = run.image
                if (image != null) {
                    val rw = runWidth(run)
                    val ih = run.size * 1.05f
                    val top = y + (lh - ih) / 2
                    val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG).apply {
                        // SRC_IN keeps the image's alpha shape and replaces its colours with the
                        // ink, so brand bitmaps follow automatic black or white.
                        colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
                    }
                    c.drawBitmap(image, null, RectF(x, top, x + rw, top + ih), paint)
                    x += gap + rw
                    continue
                }
                // The shared ink paint is fully reset for every run, including the shadow, so one
                // run's settings never carry into the next.
                ink.typeface = run.face
                ink.textSize = run.size
                ink.letterSpacing = run.spacing
                ink.textScaleX = run.scaleX
                ink.color = color
                var alpha = run.alpha
                // Fixed ink colours keep faint detail runs readable at 0.75 opacity or more.
                if (custom) alpha = maxOf(alpha, 0.75f)
                ink.alpha = (255f * alpha).toInt()
                if (shadow) ink.setShadowLayer(run.size * 0.22f, 0f, run.size * 0.05f, 0x73000000)
                else ink.clearShadowLayer()
                c.drawText(run.text, x, baseline, ink)
                x += runWidth(run) + gap
            }
            y += lh
        }
    }

    /**
     * Draws the date stamp in a photo corner. Its size is 3.6% of s and its margin 5.5%. Corners
     * are coded 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right: bit 0 means right and bit
     * 1 means bottom.
     */
    private fun drawStamp(
        c: Canvas,
        design: FrameDesign,
        data: Data,
        photo: RectF,
        s: Float,
        avoid: List<RectF> = emptyList()
    ) {
        if (design.stamp == FrameDesign.Stamp.OFF) return
        val size = s * 0.036f
        val text = data.stampText
        val width = stampWidth(design.stamp, text, size)
        val margin = s * 0.055f

        val chosen: Int
        // When the chosen corner hits a text box, the horizontal mirror is tried first, then the
        // vertical one, then the diagonal, and the first clear corner is taken. For example,
        // corner 2 tries 3, 0 and 1. If none is clear, the chosen corner stays.
        if (design.autoPlace) {
            val title = stampRect(photo, margin, width, size, design.stampCorner)
            chosen = if (avoid.any { RectF.intersects(it, title) }) {
                listOf(design.stampCorner xor 1, design.stampCorner xor 2,
                       3 xor design.stampCorner).firstOrNull { cand ->
                    avoid.none { RectF.intersects(it, stampRect(photo, margin, width, size, cand)) }
                } ?: design.stampCorner
            } else design.stampCorner
        } else chosen = design.stampCorner

        val alignRight = chosen % 2 == 1
        val bottom = chosen >= 2
        val x = if (alignRight) photo.right - margin - width else photo.left + margin
        // y is the top of the stamp's glyph box; the text styles add size to reach their baseline.
        val y = if (bottom) photo.bottom - margin - size else photo.top + margin

        val color = design.stampColor

        when (design.stamp) {
            // A seven-segment stamp skewed into a slight italic and drawn three times: a blurred
            // glow, the solid segments, then a lighter, thinner core.
            FrameDesign.Stamp.LED -> {
                c.save()
                c.translate(x, y)
                c.skew(-0.10f, 0f)
                // Shifts right to make up for the skew at the top of the digits; stampWidth adds
                // 0.20 size for the same reason.
                c.translate(size * 0.10f, 0f)
                sevenSegments(c, text, size, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    this.color = color
                    alpha = 200
                    maskFilter = BlurMaskFilter(size * 0.28f, BlurMaskFilter.Blur.NORMAL)
                })
                sevenSegments(c, text, size, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color })
                sevenSegments(c, text, size, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    this.color = mix(color, Color.WHITE, 0.45f); alpha = 170
                }, true)
                c.restore()
            }

            // A dot-matrix stamp: a blurred halo pass, then sharp dots.
            FrameDesign.Stamp.DOTS -> {
                c.save()
                c.translate(x, y)
                dotMatrix(c, text, size, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    this.color = color
                    alpha = 170
                    maskFilter = BlurMaskFilter(size * 0.12f, BlurMaskFilter.Blur.NORMAL)
                })
                dotMatrix(c, text, size, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color })
                c.restore()
            }

            // Text stamps drawn 1.25× larger. PRINT lays a blurred copy underneath for a soft
            // edge; THIN uses a faint shadow instead.
            FrameDesign.Stamp.PRINT, FrameDesign.Stamp.THIN -> {
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    typeface = if (design.stamp == FrameDesign.Stamp.PRINT)
                        Typeface.create(Typeface.MONOSPACE, Typeface.BOLD) else Typeface.create("sans-serif-light", Typeface.NORMAL)
                    textSize = size * 1.25f
                    letterSpacing = if (design.stamp == FrameDesign.Stamp.PRINT) 0.06f else 0.12f
                    this.color = color
                }
                if (design.stamp == FrameDesign.Stamp.PRINT) {
                    val knockout = Paint(paint).apply {
                        maskFilter = BlurMaskFilter(size * 0.2f, BlurMaskFilter.Blur.NORMAL)
                        alpha = 190
                    }
                    c.drawText(text, x, y + size, knockout)
                } else {
                    paint.setShadowLayer(size * 0.25f, 0f, 0f, 0x66000000)
                }
                c.drawText(text, x, y + size, paint)
            }

            FrameDesign.Stamp.OFF -> Unit
        }
    }

    /**
     * The stamp's box for collision tests, using the same corner positions as drawStamp plus 0.3
     * size of padding around it.
     */
    private fun stampRect(photo: RectF, margin: Float, width: Float, size: Float, corner: Int): RectF {
        val alignRight = corner % 2 == 1; val bottom = corner >= 2
        val x = if (alignRight) photo.right - margin - width else photo.left + margin
        val y = if (bottom) photo.bottom - margin - size else photo.top + margin
        val pad = size * 0.3f
        return RectF(x - pad, y - pad, x + width + pad, y + size * 1.3f)
    }

    /**
     * Estimates the stamp width so right-hand corners can be aligned. LED uses 0.72 size per
     * digit, 0.42 per space and 0.28 per apostrophe, plus 0.20 for the skew; for example, "12 34"
     * gives 3.5 size. DOTS uses 6 pitches per character and 3 per space, at size/7. Text styles
     * measure with the same paint settings used to draw them.
     */
    private fun stampWidth(stamp: FrameDesign.Stamp, text: String, size: Float): Float {
        return when (stamp) {
            FrameDesign.Stamp.LED -> {
                var w = 0.0
                for (ch in text) w += ((if (ch == ' ') 0.42f else if (ch == '\'') 0.28f else 0.72f) * size).toDouble()
                w.toFloat() + 0.20f * size
            }

            FrameDesign.Stamp.DOTS -> {
                var w = 0.0
                for (ch in text) {
                    w += (if (ch == ' ') 3.0 else 6.0) * size / 7.0
                }
                w.toFloat()
            }

            else -> Paint().apply {
                typeface = if (stamp == FrameDesign.Stamp.PRINT) Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
                else Typeface.create("sans-serif-light", Typeface.NORMAL)
                textSize = size * 1.25f
                letterSpacing = if (stamp == FrameDesign.Stamp.PRINT) 0.06f else 0.12f
            }.measureText(text)
        }
    }

    /**
     * Draws digits as seven rounded bars in a cell 0.56 size wide with bars 0.13 size thick,
     * advancing 0.72 size per digit. Segment letters follow the usual layout: a top, b and c
     * right, d bottom, e and f left, g middle. core shrinks each bar by 0.3 of its thickness on
     * every side for the highlight pass.
     */
    private fun sevenSegments(c: Canvas, text: String, size: Float, paint: Paint, core: Boolean = false) {
        var pen = 0f
        val width = size * 0.56f
        val thickness = size * 0.13f
        val rect = RectF()
        for (ch in text) {
            when (ch) {
                ' ' -> pen += size * 0.42f
                '\'' -> {
                    rect.set(pen, 0f, pen + thickness, size * 0.34f)
                    if (core) rect.inset(thickness * 0.3f, thickness * 0.3f)
                    c.drawRoundRect(rect, thickness / 2, thickness / 2, paint)
                    pen += size * 0.28f
                }
                else -> {
                    // A character with no segment entry draws nothing but still takes a digit's
                    // width.
                    val segs = SEGMENTS[ch] ?: ""
                    val mid = size / 2
                    for (seg in segs) {
                        when (seg) {
                            'a' -> rect.set(pen + thickness * 0.7f, 0f, pen + width - thickness * 0.7f, thickness)
                            'b' -> rect.set(pen + width - thickness, thickness * 0.7f, pen + width, mid - thickness * 0.25f)
                            'c' -> rect.set(pen + width - thickness, mid + thickness * 0.25f, pen + width, size - thickness * 0.7f)
                            'd' -> rect.set(pen + thickness * 0.7f, size - thickness, pen + width - thickness * 0.7f, size)
                            'e' -> rect.set(pen, mid + thickness * 0.25f, pen + thickness, size - thickness * 0.7f)
                            'f' -> rect.set(pen, thickness * 0.7f, pen + thickness, mid - thickness * 0.25f)
                            'g' -> rect.set(pen + thickness * 0.7f, mid - thickness / 2, pen + width - thickness * 0.7f, mid + thickness / 2)
                        }
                        if (core) rect.inset(thickness * 0.3f, thickness * 0.3f)
                        c.drawRoundRect(rect, thickness / 2, thickness / 2, paint)
                    }
                    pen += size * 0.72f
                }
            }
        }
    }

    /**
     * Which bars light up for each digit, using the segment letters above.
     */
    private val SEGMENTS = mapOf(
        '0' to "abcdef", '1' to "bc", '2' to "abged", '3' to "abgcd", '4' to "fgbc",
        '5' to "afgcd", '6' to "afgedc", '7' to "abc", '8' to "abcdefg", '9' to "abcdfg"
    )

    // 5x7 glyphs, row by row
    private val DOT_FONT = mapOf(
        '0' to "01110100011001110101110011000101110",
        '1' to "00100011000010000100001000010001110",
        '2' to "01110100010000100010001000100011111",
        '3' to "11111000100010000010000011000101110",
        '4' to "00010001100101010010111110001000010",
        '5' to "11111100001111000001000011000101110",
        '6' to "00110010001000011110100011000101110",
        '7' to "11111000010001000100010000100001000",
        '8' to "01110100011000101110100011000101110",
        '9' to "01110100011000101111000010001001100",
        '\'' to "00100001000100000000000000000000000"
    )

    /**
     * Draws each glyph of DOT_FONT as circles on a 5-column grid. Bit i sits at column i % 5 and
     * row i / 5, and the pitch is size / 7. A glyph advances 6 pitches, five columns and one gap.
     * Characters without a glyph are skipped without moving the pen.
     */
    private fun dotMatrix(c: Canvas, text: String, size: Float, paint: Paint) {
        var pen = 0f
        val pitch = size / 7f
        for (ch in text) {
            if (ch == ' ') {
                pen += pitch * 3; continue
            }
            val glyph = DOT_FONT[ch] ?: continue
            for (i in glyph.indices) {
                if (glyph[i] == '1') {
                    val cx = (i % 5) * pitch + pen + pitch / 2
                    val cy = (i / 5) * pitch + pitch / 2
                    c.drawCircle(cx, cy, pitch * 0.36f, paint)
                }
            }
            pen += pitch * 6
        }
    }

    /**
     * Must match the footprint drawLogo uses, since lineWidth and drawBlock reserve this much
     * room.
     */
    private fun logoWidth(logo: FrameDesign.Logo, size: Float): Float = when (logo) {
        FrameDesign.Logo.SPROCKET -> size * 1.35f
        FrameDesign.Logo.DOT -> size * 0.62f
        else -> size
    }

    /**
     * Draws a small mark whose left edge is x and whose vertical centre is cy, in the text colour,
     * with a shadow when the text has one.
     */
    private fun drawLogo(
        c: Canvas, logo: FrameDesign.Logo, x: Float, cy: Float,
        size: Float, color: Int, shadow: Boolean
    ) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            if (shadow) setShadowLayer(size * 0.20f, 0f, size * 0.05f, 0x73000000)
        }
        when (logo) {
            FrameDesign.Logo.NONE -> Unit

            FrameDesign.Logo.APERTURE -> {
                // An outlined circle with six blade lines. Each line runs from a point on an inner
                // ring to a rim point 70° further round, which suggests an iris.
                val r = size * 0.46f; val cx = x + size / 2
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = size * 0.07f
                c.drawCircle(cx, cy, r, paint)
                val inner = r * 0.42f
                for (i in 0 until 6) {
                    val a = Math.toRadians(i * 60.0 - 90)
                    val b = a + Math.toRadians(70.0)
                    c.drawLine(
                        cx + inner * Math.cos(a).toFloat(), cy + inner * Math.sin(a).toFloat(),
                        cx + r * Math.cos(b).toFloat(), cy + r * Math.sin(b).toFloat(), paint
                    )
                }
            }

            FrameDesign.Logo.STAR -> {
                // A four-pointed star whose edges are quadratic curves pulled towards the centre
                // by q, a fifth of the radius.
                val cx = x + size / 2; val r = size * 0.5f; val q = r * 0.2f
                val p = Path().apply {
                    moveTo(cx, cy - r); quadTo(cx + q, cy - q, cx + r, cy)
                    quadTo(cx + q, cy + q, cx, cy + r)
                    quadTo(cx - q, cy + q, cx - r, cy)
                    quadTo(cx - q, cy - q, cx, cy - r); close()
                }
                c.drawPath(p, paint)
            }

            FrameDesign.Logo.SPROCKET -> {
                // A film strip outline 1.35 size wide with five square holes along the top and
                // bottom edges.
                val w = size * 1.35f
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = size * 0.07f
                val bx = RectF(x, cy - size * 0.45f, x + w, cy + size * 0.45f)
                c.drawRoundRect(bx, size * 0.08f, size * 0.08f, paint)
                paint.style = Paint.Style.FILL
                val hole = size * 0.11f
                for (i in 0 until 5) {
                    val hx = x + w * (0.12f + i * 0.19f)
                    c.drawRect(hx, bx.top + size * 0.08f, hx + hole, bx.top + size * 0.08f + hole, paint)
                    c.drawRect(hx, bx.bottom - size * 0.08f - hole, hx + hole, bx.bottom - size * 0.08f, paint)
                }
            }

            FrameDesign.Logo.DOT -> {
                c.drawCircle(x + size * 0.31f, cy, size * 0.30f, paint)
            }
        }
    }

    /**
     * Picks up to n representative colours. The photo is shrunk to 48 px wide and its pixels are
     * sorted into 512 bins with 3 bits per channel. The mean colours of the fullest bins are taken
     * while each stays more than 56 apart, leaving one slot. The most saturated bin covering at
     * least 1% of the pixels is then added if it is more than 40 from every pick, so fewer than n
     * may be returned. For example, RGB 200, 100, 50 falls in bin 6·64 + 3·8 + 1 = 409.
     */
    fun palette(photo: Bitmap, n: Int = 5): List<Int> {
        val w = 48
        // Height follows the aspect ratio and is kept at least 1, and a zero width is guarded.
        val h = maxOf(1, photo.height * w / maxOf(1, photo.width))
        val small = Bitmap.createScaledBitmap(photo, w, h, true)
        val pixels = IntArray(w * h)
        small.getPixels(pixels, 0, w, 0, 0, w, h)
        // createScaledBitmap can hand back the same bitmap, which must not be recycled here.
        if (small !== photo) small.recycle()

        // 8x8x8 colour bins
        val volume = IntArray(512)
        val sumR = LongArray(512); val sumG = LongArray(512); val sumB = LongArray(512)
        for (p in pixels) {
            val r = Color.red(p); val g = Color.green(p); val b = Color.blue(p)
            val bin = ((r shr 5) shl 6) or ((g shr 5) shl 3) or (b shr 5)
            volume[bin]++; sumR[bin] += r; sumG[bin] += g; sumB[bin] += b
        }
        // Only bins with a non-zero count are passed in, so the division is safe.
        fun color(bin: Int) = Color.rgb(
            (sumR[bin] / volume[bin]).toInt(),
            (sumG[bin] / volume[bin]).toInt(),
            (sumB[bin] / volume[bin]).toInt()
        )
        fun distance(a: Int, b: Int): Float {
            val dr = Color.red(a) - Color.red(b); val dg = Color.green(a) - Color.green(b)
            val db = Color.blue(a) - Color.blue(b)
            return sqrt((dr * dr + dg * dg + db * db).toDouble()).toFloat()
        }
        // Saturation times value, so dark colours score low even when their hue is strong.
        fun saturation(c: Int): Float {
            val hsv = FloatArray(3); Color.colorToHSV(c, hsv); return hsv[1] * hsv[2]
        }
        val popular = (0 until 512).filter { volume[it] > 0 }.sortedByDescending { volume[it] }
        val picked = ArrayList<Int>()
        for (bin in popular) {
            val c = color(bin)
            if (picked.all { distance(it, c) > 56f }) picked.add(c)
            // Stops one short of n, keeping room for the accent colour.
            if (picked.size >= n - 1) break
        }
        // Add the most saturated colour that covers at least 1% of the photo
        val vivid = popular.filter { volume[it] >= pixels.size / 100 }.maxByOrNull { saturation(color(it)) }
        if (vivid != null) {
            val accent = color(vivid)
            if (picked.all { distance(it, accent) > 40f }) picked.add(accent)
        }
        return picked.take(n)
    }

    /**
     * Relative brightness from 0 to 1 using the Rec. 709 weights on the stored channel values;
     * alpha is ignored.
     */
    fun luma(c: Int): Float =
        (0.2126f * Color.red(c) + 0.7152f * Color.green(c) + 0.0722f * Color.blue(c)) / 255f

    /**
     * Unit rectangles make the box cover the whole image, so this samples the entire photo.
     */
    private fun luma(photo: Bitmap): Float = regionLuma(photo, RectF(0f, 0f, 1f, 1f), RectF(0f, 0f, 1f, 1f))

    /**
     * Average brightness of the photo under box, where inside is the photo's rectangle in the same
     * coordinates. The box is mapped to clamped fractions and sampled on a 6x6 grid, so any box
     * size costs 36 reads.
     */
    private fun regionLuma(photo: Bitmap, inside: RectF, box: RectF): Float {
        val left = ((box.left - inside.left) / inside.width()).coerceIn(0f, 1f)
        val right = ((box.right - inside.left) / inside.width()).coerceIn(0f, 1f)
        val top = ((box.top - inside.top) / inside.height()).coerceIn(0f, 1f)
        val bottom = ((box.bottom - inside.top) / inside.height()).coerceIn(0f, 1f)
        var sum = 0f; var n = 0
        for (y in 0 until 6) for (x in 0 until 6) {
            val nx = left + (right - left) * (x + 0.5f) / 6f
            val ny = top + (bottom - top) * (y + 0.5f) / 6f
            val px = (nx * (photo.width - 1)).toInt().coerceIn(0, photo.width - 1)
            val py = (ny * (photo.height - 1)).toInt().coerceIn(0, photo.height - 1)
            sum += luma(photo.getPixel(px, py)); n++
        }
        return if (n == 0) 0.5f else sum / n
    }

    /**
     * Linear blend per channel from a (t = 0) to b (t = 1). The result is always opaque.
     */
    private fun mix(a: Int, b: Int, t: Float): Int = Color.rgb(
        (Color.red(a) + (Color.red(b) - Color.red(a)) * t).toInt(),
        (Color.green(a) + (Color.green(b) - Color.green(a)) * t).toInt(),
        (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t).toInt()
    )

    /**
     * Cheap soft blur: the photo is shrunk to width, then three horizontal-and-vertical box passes
     * of radius 4 approximate a Gaussian. The result is a new opaque bitmap at the small size,
     * which callers stretch.
     */
    fun blurred(photo: Bitmap, width: Int): Bitmap {
        val w = width
        val h = maxOf(1, (photo.height.toFloat() * w / photo.width).roundToInt())
        val small = Bitmap.createScaledBitmap(photo, w, h, true)
        val pixels = IntArray(w * h)
        small.getPixels(pixels, 0, w, 0, 0, w, h)
        if (small !== photo) small.recycle()

        val temp = IntArray(w * h)
        val radius = 4
        repeat(3) {
            // Each pass pair reads from pixels into temp and back, so the final result ends up in
            // pixels.
            box(pixels, temp, w, h, radius, horizontal = true)
            box(temp, pixels, w, h, radius, horizontal = false)
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
    }

    // Sliding-window box blur along rows or columns
    private fun box(src: IntArray, dst: IntArray, w: Int, h: Int, r: Int, horizontal: Boolean) {
        // orth counts the rows or columns to process, and along is the length of each.
        val orth = if (horizontal) h else w
        val along = if (horizontal) w else h
        val div = r * 2 + 1
        for (o in 0 until orth) {
            var sr = 0; var sg = 0; var sb = 0
            fun at(au: Int): Int {
                // Edge samples are clamped, repeating the border pixel instead of darkening the
                // edges.
                val a = au.coerceIn(0, along - 1)
                return if (horizontal) src[o * w + a] else src[a * w + o]
            }
            // Primes the window sum over positions −r..r, which is 9 samples for radius 4.
            for (a in -r..r) { val c = at(a); sr += Color.red(c); sg += Color.green(c); sb += Color.blue(c) }
            for (i in 0 until along) {
                dst[if (horizontal) o * w + i else i * w + o] =
                    Color.rgb(sr / div, sg / div, sb / div)
                // Slides the window by adding the sample entering at i + r + 1 and removing the
                // one leaving at i − r, so each output costs constant work whatever the radius.
                val inn = at(i + r + 1); val out = at(i - r)
                sr += Color.red(inn) - Color.red(out)
                sg += Color.green(inn) - Color.green(out)
                sb += Color.blue(inn) - Color.blue(out)
            }
        }
    }

    /**
     * Scales a bw×bh image up until it covers w×h and centres it, so the overflow falls outside
     * the canvas. For example, 64x43 onto 3000x2000 gives k 46.875 and about 3000x2016, starting
     * 7.8 px above the top.
     */
    private fun coverRect(bw: Int, bh: Int, w: Int, h: Int): RectF {
        val k = maxOf(w.toFloat() / bw, h.toFloat() / bh)
        val cw = bw * k; val ch = bh * k
        return RectF((w - cw) / 2f, (h - ch) / 2f, (w + cw) / 2f, (h + ch) / 2f)
    }

    /**
     * Equality within 0.001, for comparing float design values.
     */
    private fun near(a: Float, b: Float): Boolean = abs(a - b) < 0.001f
}
