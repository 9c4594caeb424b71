/*
 * Holds every adjustable setting of a photo frame design as mutable fields, and converts it to and
 * from a JSONObject so it can be copied, restored from preferences and saved. A design starts in
 * one of three ways: from the constructor defaults, from a Preset that empties the item set and
 * then runs its setup block, or from fromJson applied over a fresh design. copy, load and save all
 * go through toJson and fromJson, so a field survives them only if both methods handle it. theme
 * and blank overwrite a whole group of fields at once.
 */
package org.raldavel.film.gallery

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * 相框设计：边框、照片信息、数码戳与画幅等参数，可与 JSON 互转并保存到偏好设置。
 */
class FrameDesign {

    /** 照片信息设计项 */
    enum class Item(val label: String) {
        BRAND("品牌"), MODEL("型号"), LENS("焦段"), PARAMS("参数"),
        FILM("胶片配方"), DATE("日期"), CAPTION("我的话"),
    }

    /** 内置 Logo 图形 */
    enum class Logo(val label: String) {
        NONE("无"), APERTURE("光圈"), SPROCKET("齿孔"), STAR("星芒"), DOT("圆点"),
    }

    /** 日期/文字戳样式 */
    enum class Stamp(val label: String) {
        OFF("关"), LED("LED 数码"), DOTS("点阵"), PRINT("打印"), THIN("细体"),
    }

    /** 文字采用的字体 */
    enum class Font(val label: String) {
        SERIF("衬线"), SANS("无衬线"), MONO("等宽"),
        LIGHT("细体"), CONDENSED("窄体"), SCRIPT("手写"),
    }

    /** 画幅比例（宽:高），PHOTO 表示沿用照片原比例 */
    enum class Ratio(val label: String, val w: Float, val h: Float) {
        /**
         * PHOTO stores 0 for both terms, so its w and h cannot be used as a numeric ratio; the
         * other entries give width over height, e.g. R45 is 4/5 = 0.8 and R169 is 16/9 ≈ 1.78.
         */
        PHOTO("原比例", 0f, 0f),
        SQUARE("1:1", 1f, 1f),
        R45("4:5", 4f, 5f),
        R34("3:4", 3f, 4f),
        R23("2:3", 2f, 3f),
        R916("9:16", 9f, 16f),
        R43("4:3", 4f, 3f),
        R32("3:2", 3f, 2f),
        R169("16:9", 16f, 9f),
        R1911("1.91:1", 1.91f, 1f);
    }

    /** 相框样式：信息带、胶片画幅相框、主题相框 */
    enum class Border(
        val label: String,
        val kind: Frames.Kind? = null,
        val theme: ThemePapers.Theme? = null,
    ) {
        // —— 信息带 ——
        NONE("无边框"),
        /**
         * The info-band entries, NONE through INSTANT, leave both kind and theme null.
         */
        CUSTOM("自定义"),
        EVEN("等宽"),
        BOTTOM("底栏"),
        SIDE("侧栏"),
        INSTANT("宝丽来"),
        // —— 胶片画幅相框 ——
        NEG135("135 负片", kind = Frames.Kind.NEG135),
        SLIDE135("135 反转", kind = Frames.Kind.SLIDE135),
        HALF135("135 半格", kind = Frames.Kind.HALF135),
        XPAN("135 宽幅", kind = Frames.Kind.XPAN),
        M645("645", kind = Frames.Kind.MEDIUM645),
        MEDIUM120("6×6", kind = Frames.Kind.MEDIUM120),
        M67("6×7", kind = Frames.Kind.MEDIUM67),
        M69("6×9", kind = Frames.Kind.MEDIUM69),
        SHEET45("4×5 页片", kind = Frames.Kind.SHEET45),
        FILED("底片夹", kind = Frames.Kind.FILED),
        // —— 主题相框 ——
        SACRED("教堂", theme = ThemePapers.Theme.SACRED),
        FATE("飞鸟", theme = ThemePapers.Theme.FATE),
        ANIME("晴空", theme = ThemePapers.Theme.ANIME),
        CAMERA("图纸", theme = ThemePapers.Theme.CAMERA),
        FILM("暗盒", theme = ThemePapers.Theme.FILM);
        /** 是否为胶片画幅相框 */
        val film get() = kind != null
    }

    // —— 边框 ——
    var border = Border.SIDE
    /**
     * fromJson does not clamp the float settings, so a stored value outside the commented 0..1
     * range is read back unchanged.
     */
    var thickness = 0.5f     // 0..1
    var corner = 0f          // 圆角 0..1
    var shadow = false       // 阴影
    /**
     * Besides ordinary ARGB ints this may hold the companion's BLUR special value, which the 毛玻璃
     * preset sets.
     */
    var background = WHITE
    var ink = AUTO           // 文字颜色，AUTO 为自动

    // —— 照片信息 ——
    val items = linkedSetOf(Item.BRAND, Item.MODEL, Item.LENS, Item.PARAMS)
    /**
     * empty treats a design whose only item is CAPTION as empty while this text is blank.
     */
    var caption = ""            // 「我的话」文字
    var inPhoto = false         // 信息叠在照片上 vs 在信息带内
    /**
     * fromJson clamps this to 0..8, so a stored 12 loads as 8 and a stored -1 loads as 0.
     */
    var anchor = 5              // 九宫格锚点 0..8
    var vertical = true         // 竖排 vs 横排
    var arrange = Arrange.ENDS
    var font = Font.SERIF
    var size = 0.5f             // 文字大小 0..1
    var logo = Logo.NONE
    var stamp = Stamp.OFF       // 数码戳样式
    /**
     * The default is the same value as the first entry of STAMP_COLOURS.
     */
    var stampColor = LED_ORANGE // 戳的颜色
    /** 戳所在的角 0..3 */
    var stampCorner = 3
    var turn = 0                // 旋转
    var fog = false             // 雾感
    var leak = 0f               // 漏光强度
    /**
     * fromJson falls back to 0 when the key is missing, rather than to the current value.
     */
    var leakSeed = 0            // 漏光随机种子

    /** 是否显示品牌标记 */
    var brandMark = true

    // —— 画幅：输出画布的宽高比 ——
    var ratio = Ratio.PHOTO

    /** 照片在画布中的缩放比例 */
    var photoScale = 0.84f
    /**
     * fromJson clamps this to 0..8, in the same way as anchor.
     */
    var photoAnchor = 4          // 照片九宫格锚点，默认居中

    /** 是否自动摆放照片 */
    var autoPlace = true
    /**
     * A missing key in JSON loads as false, and blank also switches this off.
     */
    var cartridge = false        // 胶卷暗盒图形及其位置（中心比）、大小
    var cartX = 0.84f
    var cartY = 0.93f
    var cartSize = 0.26f

    /** 手动摆放的位置与大小 */
    var placed = false
    /**
     * theme clears placed, but these coordinates stay as they were.
     */
    var placeX = 0.5f
    var placeY = 0.4f
    var placeSize = 0.7f

    /** 裁切中心 0..1 */
    var cropX = 0.5f
    /**
     * load resets both crop values to 0.5 after reading, so a saved crop centre is not restored at
     * startup; copy does keep them.
     */
    var cropY = 0.5f

    enum class Arrange(val label: String) { STACK("堆叠"), LINE("单行"), ENDS("两端"), DIVIDER("分隔") }

    /**
     * Deep copy by a JSON round trip: items becomes a new set, and the anchor fields are clamped
     * again on the way back in.
     */
    fun copy(): FrameDesign = fromJson(toJson())

    /** 切换到主题相框，并重置信息项与排版 */
    fun theme(b: Border) { border = b; placed = false; items.run { clear(); addAll(listOf(Item.BRAND, Item.MODEL, Item.PARAMS, Item.FILM)) }; inPhoto = false; vertical = false; arrange = Arrange.ENDS; stamp = Stamp.OFF }
    /**
     * all on an empty set is true, so a design with no items passes that test whatever the caption
     * is; a border, logo or stamp still makes the design non-empty.
     */
    val empty get() = border == Border.NONE && items.all { it == Item.CAPTION && caption.isBlank() } && logo == Logo.NONE && stamp == Stamp.OFF

    /**
     * Enums are stored by name, so renaming an entry makes older saved data fall back to the
     * default through enumOr. Floats are widened to Double because JSONObject stores numbers that
     * way.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("border", border.name)
        put("thickness", thickness.toDouble()); put("corner", corner.toDouble())
        put("shadow", shadow); put("background", background); put("ink", ink)
        // items is a linked set, so the array keeps insertion order, and fromJson adds the names
        // back in that same order.
        put("items", JSONArray(items.map { it.name }))
        put("caption", caption); put("inPhoto", inPhoto); put("anchor", anchor)
        put("vertical", vertical)
        put("arrange", arrange.name); put("font", font.name); put("size", size.toDouble())
        put("logo", logo.name); put("stamp", stamp.name); put("stampColor", stampColor); put("stampCorner", stampCorner); put("turn", turn)
        put("fog", fog); put("leak", leak.toDouble()); put("leakSeed", leakSeed); put("brandMark", brandMark)
        put("ratio", ratio.name); put("photoScale", photoScale.toDouble()); put("photoAnchor", photoAnchor)
        put("autoPlace", autoPlace)
        put("cartridge", cartridge); put("cartX", cartX.toDouble()); put("cartY", cartY.toDouble()); put("cartSize", cartSize.toDouble())
        put("placed", placed); put("placeX", placeX.toDouble()); put("placeY", placeY.toDouble())
        put("placeSize", placeSize.toDouble())
        put("cropX", cropX.toDouble()); put("cropY", cropY.toDouble())
    }

    companion object {
        /**
         * AUTO and BLUR act as markers, which means the ARGB values 0 and 1 cannot stand for real
         * colours in the fields that read them.
         */
        const val AUTO = 0          // 自动取色
        /**
         * The hex literal is larger than Int.MAX_VALUE and so has type Long; toInt keeps the low
         * 32 bits, which gives the negative ARGB int.
         */
        const val BLACK = 0xFF121212.toInt()
        const val BLUR = 1          // 特殊色 1 = 毛玻璃
        const val LED_ORANGE = 0xFFFF8A1E.toInt()
        const val PAPER = 0xFFF4F0E8.toInt()
        const val WHITE = -1

        val STAMP_COLOURS = intArrayOf(
            0xFFFF8A1E.toInt(), 0xFFFF3B2F.toInt(), 0xFFFFD23F.toInt(), 0xFFF4F1E8.toInt(),
        )

        /**
         * Order matters, because load uses the first entry, 135 负片, as its fallback, and that
         * entry only sets border, leaving items empty.
         */
        val presets: List<Preset> = listOf(
            Preset("135 负片") { border = Border.NEG135 },
            Preset("135 反转") { border = Border.SLIDE135 },
            Preset("135 半格") { border = Border.HALF135 },
            Preset("135 宽幅") { border = Border.XPAN },
            Preset("645") { border = Border.M645 },
            Preset("6×6") { border = Border.MEDIUM120 },
            Preset("6×7") { border = Border.M67 },
            Preset("6×9") { border = Border.M69 },
            Preset("4×5 页片") { border = Border.SHEET45 },
            Preset("底片夹") { border = Border.FILED },
            Preset("教堂") { theme(Border.SACRED) },
            Preset("飞鸟") { theme(Border.FATE) },
            Preset("晴空") { theme(Border.ANIME) },
            Preset("图纸") { theme(Border.CAMERA) },
            Preset("暗盒") { theme(Border.FILM) },
            Preset("杂志竖排") {
                // build has already emptied items, so addAll leaves exactly LENS and PARAMS here,
                // not those added to the four defaults.
                border = Border.SIDE; thickness = 0.5f; background = WHITE
                items.addAll(listOf(Item.LENS, Item.PARAMS))
                vertical = true; arrange = Arrange.ENDS; anchor = 5; font = Font.SERIF
            },
            Preset("经典底栏") {
                border = Border.BOTTOM; thickness = 0.45f; background = WHITE
                items.addAll(listOf(Item.LENS, Item.PARAMS))
                vertical = false; arrange = Arrange.ENDS; anchor = 7; font = Font.SANS
            },
            Preset("居中签名") {
                border = Border.BOTTOM; thickness = 0.55f; background = PAPER
                items.addAll(listOf(Item.PARAMS))
                vertical = false; arrange = Arrange.DIVIDER; anchor = 7; font = Font.SERIF
                logo = Logo.APERTURE
            },
            Preset("4:5 留白") {
                border = Border.CUSTOM; ratio = Ratio.R45; photoScale = 0.86f; photoAnchor = 1; background = WHITE
                items.addAll(listOf(Item.PARAMS))
                vertical = false; arrange = Arrange.STACK; anchor = 7; font = Font.MONO; size = 0.35f
            },
            Preset("画内角标") {
                border = Border.NONE; inPhoto = true; ink = WHITE
                items.addAll(listOf(Item.PARAMS))
                vertical = false; arrange = Arrange.STACK; anchor = 6; font = Font.SANS; size = 0.4f
            },
            Preset("暗夜海报") {
                border = Border.EVEN; thickness = 0.75f; background = BLACK
                items.addAll(listOf(Item.PARAMS, Item.DATE))
                vertical = true; arrange = Arrange.ENDS; anchor = 3; font = Font.CONDENSED
                logo = Logo.STAR
            },
            Preset("照片取色") { palette ->
                border = Border.EVEN; thickness = 0.6f; background = palette.firstOrNull() ?: PAPER
                items.addAll(listOf(Item.PARAMS))
                vertical = false; arrange = Arrange.STACK; anchor = 7; font = Font.SANS
            },
            Preset("毛玻璃") {
                border = Border.EVEN; thickness = 0.6f; background = BLUR; corner = 0.6f; shadow = true; ink = WHITE
                items.addAll(listOf(Item.LENS, Item.PARAMS))
                vertical = false; arrange = Arrange.ENDS; anchor = 7; font = Font.LIGHT
            },
            Preset("老相机") {
                // No items are added, so items stays empty; the LED stamp still keeps empty false
                // for this design.
                border = Border.NONE; stamp = Stamp.LED; stampColor = LED_ORANGE; stampCorner = 3
            },
            Preset("宝丽来") {
                border = Border.INSTANT; thickness = 0.5f; background = PAPER
                items.addAll(listOf(Item.CAPTION, Item.DATE))
                vertical = false; arrange = Arrange.STACK; anchor = 7; font = Font.SCRIPT
            },
        )

        /** 预设：名称 + 在新建设计上应用的设置（可参考照片调色板） */
        class Preset(val name: String, private val setup: FrameDesign.(List<Int>) -> Unit) {
            // items is cleared before setup so that each preset's addAll defines the full list.
            // caption is set before setup, so a setup block could still overwrite it.
            fun build(palette: List<Int>, caption: String = ""): FrameDesign {
                val design = FrameDesign()
                design.items.clear()
                design.caption = caption
                design.setup(palette)
                return design
            }
        }

        /**
         * Starts from a fresh design, so for most keys a missing value keeps the constructor
         * default.
         */
        fun fromJson(j: JSONObject): FrameDesign = FrameDesign().apply {
            // optString returns an empty string for a missing key, and enumValueOf rejects it, so
            // the current default is kept.
            border = enumOr(j.optString("border"), border)
            thickness = j.optDouble("thickness", thickness.toDouble()).toFloat()
            corner = j.optDouble("corner", corner.toDouble()).toFloat()
            shadow = j.optBoolean("shadow", shadow)
            background = j.optInt("background", background); ink = j.optInt("ink", ink)
            // The set is replaced only when the array is present. Unknown names are skipped one by
            // one through runCatching, and repeated names collapse because items is a set.
            j.optJSONArray("items")?.let { a ->
                items.clear(); for (i in 0 until a.length()) runCatching { items.add(Item.valueOf(a.getString(i))) }
            }
            caption = j.optString("caption", caption); inPhoto = j.optBoolean("inPhoto", inPhoto)
            anchor = j.optInt("anchor", anchor).coerceIn(0, 8)
            vertical = j.optBoolean("vertical", vertical)
            arrange = enumOr(j.optString("arrange"), arrange); font = enumOr(j.optString("font"), font)
            size = j.optDouble("size", size.toDouble()).toFloat()
            logo = enumOr(j.optString("logo"), logo); stamp = enumOr(j.optString("stamp"), stamp)
            stampColor = j.optInt("stampColor", stampColor)
            stampCorner = j.optInt("stampCorner", stampCorner).coerceIn(0, 3); turn = j.optInt("turn", 0)
            fog = j.optBoolean("fog", fog); leak = j.optDouble("leak", leak.toDouble()).toFloat()
            leakSeed = j.optInt("leakSeed", 0); brandMark = j.optBoolean("brandMark", brandMark)
            ratio = enumOr(j.optString("ratio"), ratio)
            photoScale = j.optDouble("photoScale", photoScale.toDouble()).toFloat(); photoAnchor = j.optInt("photoAnchor", photoAnchor).coerceIn(0, 8)
            // These fall back to fixed values rather than the current field, and those values
            // equal the constructor defaults.
            autoPlace = j.optBoolean("autoPlace", true)
            cartridge = j.optBoolean("cartridge", false)
            cartX = j.optDouble("cartX", cartX.toDouble()).toFloat(); cartY = j.optDouble("cartY", cartY.toDouble()).toFloat()
            cartSize = j.optDouble("cartSize", cartSize.toDouble()).toFloat()
            placed = j.optBoolean("placed", false)
            placeX = j.optDouble("placeX", placeX.toDouble()).toFloat()
            placeY = j.optDouble("placeY", placeY.toDouble()).toFloat()
            placeSize = j.optDouble("placeSize", placeSize.toDouble()).toFloat()
            // A missing crop centre falls back to 0.5, the middle of the photo.
            cropX = j.optDouble("cropX", 0.5).toFloat(); cropY = j.optDouble("cropY", 0.5).toFloat()
        }

        /**
         * Catches any Throwable, so any bad name, whatever its case or spelling, yields the
         * fallback instead of failing the whole load.
         */
        private inline fun <reified E : Enum<E>> enumOr(name: String?, fallback: E) =
            try { enumValueOf<E>(name ?: "") } catch (e: Throwable) { fallback }

        /**
         * load and save both use the single key design in this private file. When that key is
         * missing or fails to parse, load builds the first preset with an empty palette.
         */
        private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences("frames", Context.MODE_PRIVATE)

        /** 空白设计：无边框、无信息、无标志与戳 */
        fun blank() = FrameDesign().apply { border = Border.NONE; items.clear(); logo = Logo.NONE; stamp = Stamp.OFF; cartridge = false }

        /** 上次保存的设计；没有或无法解析时用第一个预设。裁切中心总是复位 */
        fun load(context: Context): FrameDesign =
            (prefs(context).getString("design", null)?.let { runCatching { fromJson(JSONObject(it)) }.getOrNull() }
                ?: presets.first().build(emptyList())).also { it.cropX = 0.5f; it.cropY = 0.5f }

        /**
         * apply queues the disk write and returns at once, replacing any earlier saved design.
         */
        fun save(context: Context, design: FrameDesign) =
            prefs(context).edit().putString("design", design.toJson().toString()).apply()
    }
}
