/*
 * Lists every adjustable parameter as a Slider, Toggle or Choice, each with its key, its label,
 * its settings-page group and its range or options with a default. Several of these settings store
 * a float that is an index into one of the lookup lists here (long edges, format millimetres,
 * flash modes, shutter speeds and ISO steps). shutterLabel and iso round that float and clamp it
 * before reading the list. Choice options that come from other modules are built lazily through
 * names(), so those modules are not read when this object is created. byKey indexes the same
 * entries by key.
 */
package org.raldavel.film.settings

import org.raldavel.film.engine.FilmEngine
import org.raldavel.film.gallery.FrameDesign
import org.raldavel.film.settings.Setting.Choice
import org.raldavel.film.settings.Setting.Slider
import org.raldavel.film.settings.Setting.Toggle
import org.raldavel.film.ui.Skin
import org.raldavel.film.ui.Style
import kotlin.math.roundToInt

/** 全部参数的目录。声明顺序即设置页的分组顺序；分组为空的项不上设置页。 */
object Settings {

    /** app.longedge 下标 → 冲洗长边（像素）。 */
    val longEdges = listOf(2048, 3072, 4096, 8192)

    /** app.format 下标 → 底片长边 mm：135、半格、6×4.5、6×6、6×7、6×9。 */
    val formatLongEdge = listOf(36f, 24f, 56f, 56f, 70f, 84f)

    /** app.flash 下标 → 闪光模式。 */
    val flashModes = listOf("关", "闪光", "补光", "压光")

    /**
     * Forty shutter denominators from fastest to slowest, kept as text so entries like "2.5" print
     * exactly as written. Splitting on single spaces relies on the joined string having exactly
     * one space between tokens, including at the seam between the two literals. The app.shutter
     * default of 18 lands on "125", which shutterLabel shows as "1/125"; index 39 is "1", shown as
     * "1 s".
     */
    private val SHUTTERS = ("8000 6400 5000 4000 3200 2500 2000 1600 1250 1000 800 640 500 400 320 250 200 " +
        "160 125 100 80 60 50 40 30 25 20 15 13 10 8 6 5 4 3 2.5 2 1.6 1.3 1").split(' ')
    /**
     * Twenty-two steps from 50 to 6400, so lastIndex is 21. The app.iso slider spans 0 to that
     * index, and its default of 3 reads as ISO 100.
     */
    private val ISOS = listOf(50, 64, 80, 100, 125, 160, 200, 250, 320, 400, 500, 640, 800, 1000, 1250,
        1600, 2000, 2500, 3200, 4000, 5000, 6400)

    /** app.shutter（1/3 档下标）→ 快门读数。 */
    fun shutterLabel(v: Float): String =
        SHUTTERS[v.roundToInt().coerceIn(0, SHUTTERS.lastIndex)].let { if (it == "1") "1 s" else "1/$it" }

    /** app.iso（1/3 档下标）→ ISO。 */
    fun iso(v: Float): Int = ISOS[v.roundToInt().coerceIn(0, ISOS.lastIndex)]

    /** 用到时才取的名单（胶卷、相纸、主题、边框）。 */
    private fun names(get: () -> List<String>): List<String> = object : AbstractList<String>() {
        // get runs only on the first call to size or get, and its result is then kept for good.
        // The film stocks, papers, frame designs and themes are therefore looked up when the
        // options are first shown, not while the all list is being built.
        val list by lazy(get)
        // size forces the lazy load too, so even asking how many options there are calls get.
        override val size get() = list.size
        // Indexes straight into the loaded list, so an index outside it throws just as a plain
        // list would.
        override fun get(index: Int) = list[index]
    }

    /**
     * Declaration order is both the group order and the row order on the settings page, and
     * entries with an empty group stay off the page. Index-valued settings carry their default as
     * an index: app.longedge defaults to 2, which is 4096 px in longEdges. app.format defaults to
     * 0, which is 135 with a 36 mm long edge.
     */
    val all: List<Setting> = listOf(
        Slider("app.finder.ev", "亮度", "取景", -2f, 2f, 0f, format = "%+.1f"),
        Slider("app.finder.soft", "柔化", "取景", 0f, 1f, 0f),
        Slider("app.finder.sat", "饱和度", "取景", 0f, 2f, 1f),
        Slider("app.finder.grain", "颗粒", "取景", 0f, 1f, 0f),
        Toggle("app.finder.lut", "取景画面套用胶片", "取景", true),

        Choice("app.guides", "参考线", "取景辅助", listOf("关", "三分线", "黄金比例", "对角线", "中心十字"), 0),
        Toggle("app.histogram", "实时直方图", "取景辅助", false),
        Toggle("app.highlight", "高光保护", "取景辅助", false),
        Toggle("app.peaking", "峰值对焦", "取景辅助", false),
        Toggle("app.filmiso", "按胶片 ISO", "取景辅助", false),

        Slider("app.iso", "ISO", "曝光", 0f, ISOS.lastIndex.toFloat(), 3f, integer = true),
        Slider("app.shutter", "快门", "曝光", 0f, SHUTTERS.lastIndex.toFloat(), 18f, integer = true),

        Slider("app.flashfill", "补光亮度", "闪光", 0f, 1f, 0.5f),
        Slider("app.flashunder", "压光", "闪光", 0f, 3f, 1f, format = "%.1f 档"),
        Toggle("app.flashwhite", "闪光分区白平衡", "闪光", true),

        Toggle("app.raw", "RAW", "输出", true),
        Toggle("app.keepraw", "保存 RAW 格式", "输出", false),
        Toggle("app.privatephotos", "照片只存在本应用相册", "输出", false),
        Choice("app.longedge", "冲洗长边", "输出", longEdges.map { "$it px" }, 2),
        Slider("app.jpegq", "JPEG 质量", "输出", 50f, 100f, 95f, integer = true, format = "%.0f"),

        Toggle("app.frameauto", "拍摄时加边框", "边框", false),
        Choice("app.frame", "边框样式", "边框", names { FrameDesign.presets.map { it.name } }, 0),
        Toggle("app.frametext", "片边文字", "边框", true),
        Toggle("app.framedate", "日期印", "边框", false),
        Toggle("app.frameinfo", "拍摄信息", "边框", true),
        Toggle("app.framedevice", "手机型号", "边框", false),
        Toggle("app.framerecipe", "胶片配方", "边框", true),

        Toggle("app.reel.on", "拍摄录屏", "拍摄录屏", false),
        Slider("app.reel.before", "按下前", "拍摄录屏", 1f, 30f, 10f, integer = true, format = "%.0f 秒"),
        Slider("app.reel.after", "按下后", "拍摄录屏", 1f, 30f, 10f, integer = true, format = "%.0f 秒"),

        Toggle("app.filmon", "胶片模拟", "胶片", true),
        Choice("film", "胶卷", "胶片", names { FilmEngine.filmStocks }, 0),
        Slider("ev film", "胶片曝光", "胶片", -2f, 2f, 0f, format = "%+.1f"),
        Slider("g film", "反差", "胶片", 0.6f, 1.4f, 1f),
        Slider("app.push", "推拉冲", "胶片", -2f, 2f, 0f, integer = true, format = "%+.0f 档"),

        Toggle("app.printon", "相纸印放", "冲印", true),
        Choice("paper", "相纸", "冲印", names { FilmEngine.papers }, 0),
        Slider("ev paper", "相纸曝光", "冲印", -2f, 2f, 0f, format = "%+.1f"),

        Slider("hal amt", "光晕", "光晕", 0f, 4f, 1f),
        Slider("grain amt", "颗粒", "颗粒", 0f, 2f, 1f),
        Slider("size", "颗粒大小", "颗粒", 0.3f, 2f, 1f),
        Slider("cp amt", "色彩浓度", "耦合剂", 0f, 2f, 1f),

        Choice("stage diffusion", "柔光滤镜", "光学", listOf("无", "柔焦", "黑柔", "微光", "泛光"), 0),
        Slider("stage diff amt", "滤镜强度", "光学", 0f, 1f, 0.5f),

        Choice("app.balance", "滤色方式", "放大机滤色", listOf("自动中性", "保留胶片本色", "手动"), 0),
        Slider("filter c", "青", "放大机滤色", 0f, 1f, 0f),

        Slider("stage scan sharp", "锐度", "扫描", 0f, 1.5f, 0.5f),
        Choice("app.format", "画幅", "尺度", listOf("135", "半格", "6×4.5", "6×6", "6×7", "6×9"), 0),
        Slider("scne ill", "场景色温", "光源", 0f, 10000f, 0f, format = "%.0f K"),
        Slider("film ill", "胶片色温", "光源", 0f, 10000f, 0f, format = "%.0f K"),
        Slider("app.chromanr", "降噪", "相机", 0f, 1f, 0.5f),
        Slider("app.rawdenoise", "RAW 降噪", "相机", 0f, 1f, 0.15f),

        Choice("app.theme", "主题", "界面", names { Style.palettes.map { it.name } + Skin.names.drop(1) }, 0),
        Choice("app.haptics", "震动反馈", "界面", listOf("关", "轻", "标准"), 2),

        // 不上设置页：在取景界面、卡片上调，或已停用（HDR）。
        Toggle("stage display", "显示", "", false),
        Choice("app.flash", "闪光", "", flashModes, 0),
        Slider("app.lut", "LUT", "", 0f, 9999f, 0f, integer = true),
        Toggle("app.luton", "LUT", "", true),
        Slider("app.lutstrength", "LUT 强度", "", 0f, 1f, 1f),
        Slider("app.wb", "白平衡", "", 0f, 10000f, 0f, format = "%.0f K"),
        Slider("app.metering", "测光", "", 0f, 2f, 0f, integer = true),
        Slider("app.rawev", "RAW 曝光", "", -2f, 2f, 0f),
        Slider("app.flicker", "防闪烁", "", 0f, 2f, 0f, integer = true),
        Slider("app.focusdist", "对焦距离", "", 0f, 10f, 0f),
        Toggle("app.hdr", "HDR+ 多帧合成", "", false),
        Slider("app.hdrframes", "HDR 帧数", "", 2f, 8f, 4f, integer = true),
        Slider("app.hdrunder", "HDR 欠曝", "", 0f, 3f, 1f),
        Toggle("app.hdrlong", "HDR 长曝光", "", false),
    )

    /**
     * associateBy keeps the last entry for any repeated key, so a duplicated key would quietly
     * hide the earlier setting from lookups by key.
     */
    val byKey: Map<String, Setting> = all.associateBy { it.key }
}
