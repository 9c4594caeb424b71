/*
 * Draws an animated, pill-shaped tile with one of ten scenes, chosen once at construction from the
 * skin or theme state. Each onDraw first sets the outer rectangle `r` and the inset window `win`,
 * then takes two full-view bitmaps from cache: `under` holds the window background and `over`
 * holds the bezel and glass. Between them the frame's scene is drawn inside a pill clip, from `t`
 * in seconds. All helpers share the paints `p`, `line` and `text` and the scratch rects and paths,
 * so each sets its own colour and shader and clears the shader when done. While the view is shown
 * and not calm, a redraw is posted every 33 ms; both caches are freed on resize and detach.
 */
package org.raldavel.film.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.view.View
import org.raldavel.film.camera.Rangefinder
import java.util.Random
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * 工具页入口：圆角窗里按当前皮肤 / 主题播放一段小动画。
 * 底与外框各缓存成一张与视图同大的位图，窗内场景每帧重画。
 */
class StudioEntry(context: Context) : View(context) {

    /**
     * Screen density; every size below is multiplied by it, so lengths are written in dp.
     */
    private val d = resources.displayMetrics.density
    /**
     * Set as the fill colour before any shader is attached, because the paint's alpha scales the
     * shader's output, and a translucent colour left over from earlier would fade the gradient.
     */
    private val OPAQUE = 0xFF000000.toInt()
    /**
     * Shared fill paint; bitmap filtering matters for the cached layers and the tiled leather
     * shader.
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * Shared stroke paint; round caps and joins keep short ticks and thin outlines soft at their
     * ends.
     */
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    /**
     * Centre-aligned by default; cartridgeScene switches it to LEFT for the edge text and switches
     * it back before returning.
     */
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val r = RectF()      // 外框（四边各留 2dp）
    private val win = RectF()    // 窗口（外框内缩一圈框宽）
    /**
     * Scratch rectangles reused by many helpers, so a value set in one call does not survive a
     * call to another helper.
     */
    private val tmp = RectF()
    private val tmp2 = RectF()
    /**
     * Scratch paths; `path.op(path2, …)` rewrites only `path`, so `path2` can still be used as the
     * window shape afterwards.
     */
    private val path = Path()
    private val path2 = Path()
    /**
     * Used only to build clip shapes; the canvas takes the clip when clipPath is called, so later
     * helpers can reset and reuse it while that clip is still in force.
     */
    private val clip = Path()
    /**
     * Time origin of the animation; `t` in onDraw is seconds since this view was constructed.
     */
    private val born = System.nanoTime()
    private val condensed = Typeface.create("sans-serif-condensed", Typeface.BOLD)
    private val mono = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)

    /** 场景编号：有皮肤时取皮肤种类 + 4，否则取主题序号（0..4） */
    private val face = if (Skin.active) Skin.kind + 4 else Style.themeIndex.coerceIn(0, 4)

    /** 按下状态：按压时窗口压暗，格纹场景的线条加亮 */
    private var pressed = false

    /**
     * Making the view clickable lets it receive pressed drawable states, which
     * drawableStateChanged turns into the darkened look.
     */
    init {
        isClickable = true
        // Spoken description for accessibility services, since the tile itself draws no readable
        // label.
        contentDescription = "工具：预设、观片台、胶卷架与更多"
        Style.pressable(this)
    }

    /**
     * Copies isPressed into `pressed` and invalidates only on a real change, so a static (calm)
     * tile still redraws once when pressed or released.
     */
    override fun drawableStateChanged() {
        super.drawableStateChanged()
        val now = isPressed
        if (now == pressed) return
        pressed = now
        invalidate()
    }

    /** 底层缓存：窗口底色与纹理 */
    private var under: Bitmap? = null
    /** 顶层缓存：外框与玻璃高光 */
    private var over: Bitmap? = null
    /** 只有可见且未开启静态模式时才持续重绘 */
    private val moving: Boolean
        get() = !Skin.calm && isAttachedToWindow && isShown && windowVisibility == VISIBLE

    /**
     * onDraw stops posting frames while the window is hidden, so becoming visible again needs this
     * invalidate to restart the 33 ms loop.
     */
    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (visibility == VISIBLE) invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // 尺寸变了，下一帧按新尺寸重建缓存
        under?.recycle(); over?.recycle(); under = null; over = null
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // 位图是原生内存，离开窗口就释放
        under?.recycle(); over?.recycle(); under = null; over = null
    }

    /**
     * Order matters: the cached background goes first, then the scene and the press shade under
     * the window clip, and the cached frame last, so the bezel and glass always cover the scene's
     * edges.
     */
    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        // Zero size happens before layout; drawing then would also ask layer for a zero-sized
        // bitmap.
        if (w <= 0 || h <= 0) return
        // In calm mode time is frozen at 3.1 s, so every static redraw shows the same
        // mid-animation frame instead of the first frame.
        val t = if (Skin.calm) 3.1f else ((System.nanoTime() - born) / 1e9).toFloat()

        // Example: a 100 × 40 dp view at density 2 gives r = (4, 4, 196, 76) px; with a 2.6 dp
        // bezel the window becomes (9.2, 9.2, 190.8, 70.8).
        val lip = 2f * d
        r.set(lip, lip, w - lip, h - lip)
        // The window is inset from `r` by the bezel on every side, so the bezel band is where
        // `over` draws the frame.
        val bezel = bezelWidth()
        win.set(r.left + bezel, r.top + bezel, r.right - bezel, r.bottom - bezel)

        // 底与框只在缓存为空时画一次
        if (under == null) under = layer { background(it) }
        // A null cache is rebuilt here; if layer failed it stays null and is tried again on the
        // next frame.
        if (over == null) over = layer { frame(it) }
        // Copied to a local so the nullable property can be smart-cast for drawing.
        val b = under
        if (b != null) c.drawBitmap(b, 0f, 0f, p)
        c.save()
        clip.reset()
        // Corner radius is half the window height, which makes both ends full semicircles.
        clip.addRoundRect(win, win.height() / 2f, win.height() / 2f, Path.Direction.CW)
        c.clipPath(clip)
        // Clears shaders left on the shared paints by the cache drawing or by the previous frame's
        // scene.
        p.shader = null; line.shader = null
        // Faces 0–7 and 9 have their own scenes; face 8 and any other value fall through to the
        // lattice scene, which matches background's else branch.
        val scene = when (face) {
            0 -> ::cartridgeScene
            1 -> ::darkroomScene
            2 -> ::lightboxScene
            3 -> ::drumScene
            4 -> ::irisScene
            5 -> ::gloryScene
            6 -> ::lensScene
            7 -> ::comicScene
            9 -> ::finderScene
            else -> ::latticeScene
        }
        // Scenes get the clipped canvas and the time in seconds and draw only inside the window.
        scene(c, t)
        // 按压压暗
        if (pressed) {
            // A 0x26 black fill (about 15 %) over the clipped window darkens the scene while
            // pressed.
            p.shader = null; p.color = 0x26000000; c.drawRect(win, p)
        }
        // Removing the window clip lets the frame bitmap cover the bezel band.
        c.restore()
        // 外框按不透明画，不受场景最后留下的画笔透明度影响
        p.color = OPAQUE
        val o = over
        if (o != null) c.drawBitmap(o, 0f, 0f, p)
        // About 30 frames per second; nothing is posted when calm, detached or hidden, so the loop
        // ends by itself.
        if (moving) postInvalidateDelayed(33)
    }

    /** 一层与视图同大的离屏位图：跑一段绘制，失败就给 null（调用方空跳过） */
    private inline fun layer(draw: (Canvas) -> Unit): Bitmap? = runCatching {
        // Creates an ARGB_8888 bitmap the size of the whole view and runs the drawing on it;
        // runCatching catches any Throwable, including out-of-memory, and turns it into null.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { draw(Canvas(it)) }
    }.getOrNull()

    /** 外框宽度：夹具与海报款各自不同 */
    private fun bezelWidth(): Float = (when (face) {
        // The solid-border faces 2 and 8 get a thinner bezel and the offset poster frame of face 7
        // a thicker one; e.g. at density 2, 2.6 dp is 5.2 px.
        2, 8 -> 2.2f; 7 -> 3.2f; else -> 2.6f
    }) * d

    /** 窗口底：按场景铺渐变、纹理与颗粒 */
    private fun background(c: Canvas) {
        // Everything here is clipped to the same pill as onDraw's scene clip, so the cached
        // texture never spills into the bezel.
        val wr = win.height() / 2f
        c.save()
        clip.reset()
        clip.addRoundRect(win, wr, wr, Path.Direction.CW)
        c.clipPath(clip)
        when (face) {
            // Each branch lays a base (gradient, brushed metal, leather or flat white), and some
            // add grain with a fixed seed so rebuilding the cache gives the same dots.
            0 -> { vertical(c, 0xFF1D1915.toInt(), 0xFF0C0A08.toInt()); grain(c, 0x14FFFFFF, 900, 7) }
            1 -> {
                vertical(c, 0xFF1A0605.toInt(), 0xFF0A0202.toInt())
                // Darkroom grid: horizontal lines at 0.10, 0.27, 0.44 and 0.61 of the height
                // (steps of 0.17 below 0.62), and vertical lines every 0.26 H that stop at the
                // same 0.62 depth.
                line.color = 0x22FF4A30; line.strokeWidth = d * 0.6f
                var ty = win.top + win.height() * 0.10f
                while (ty < win.top + win.height() * 0.62f) {
                    c.drawLine(win.left, ty, win.right, ty, line); ty += win.height() * 0.17f
                }
                var tx = win.left
                while (tx < win.right) {
                    c.drawLine(tx, win.top, tx, win.top + win.height() * 0.62f, line)
                    tx += win.height() * 0.26f
                }
                grain(c, 0x10FF8A70, 500, 3)
            }
            2 -> { vertical(c, 0xFFFDFBF5.toInt(), 0xFFEEE8DA.toInt()); grain(c, 0x0C000000, 700, 11) }
            3 -> { brushed(c, 0xFFCAA45A.toInt(), 0xFF8A6A2C.toInt(), 0x22FFF2CC, 0x18241A08) }
            4 -> { brushed(c, 0xFFE8EDF1.toInt(), 0xFF8F979F.toInt(), 0x30FFFFFF, 0x14000000) }
            5 -> { vertical(c, 0xFFF3EEE2.toInt(), 0xFFE4DCC8.toInt()); grain(c, 0x0E6A5020, 600, 5) }
            6 -> {
                // The leather shader is built on first use here and then kept for the life of the
                // view.
                p.shader = leather; c.drawRect(win, p); p.shader = null
            }
            7 -> { p.color = 0xFFFFFFFF.toInt(); c.drawRect(win, p) }
            9 -> {
                vertical(c, 0xFF1C2129.toInt(), 0xFF08090B.toInt())
            }
            else -> {  // 格纹：纸底 + 淡格线 + 底边刻度
                vertical(c, 0xFFF1EEE6.toInt(), 0xFFE4E0D4.toInt())
                line.color = 0x1A121212; line.strokeWidth = d * 0.5f
                // Grid step is a fifth of the window height, so exactly five cells stack
                // vertically.
                val g = win.height() / 5
                // Starting twelve steps left of centre puts one vertical line through the centre;
                // lines left of the window are clipped away.
                var x = win.centerX() - g * 12
                while (x < win.right) { c.drawLine(x, win.top, x, win.bottom, line); x += g }
                // centerY − 3g lies half a cell above the top, so the horizontal lines fall at 0.5
                // g, 1.5 g, … and one of them passes through the centre.
                var y = win.centerY() - g * 3
                while (y < win.bottom) { c.drawLine(win.left, y, win.right, y, line); y += g }
                line.color = 0x55121212; line.strokeWidth = d * 0.6f
                // Ticks rise from the bottom edge every half cell, inset 0.4 H from each end; n =
                // 0, 5, 10 … get the longer 3.2 dp tick.
                var ix = win.left + win.height() * 0.4f
                var n = 0
                while (ix < win.right - win.height() * 0.4f) {
                    c.drawLine(ix, win.bottom, ix, win.bottom - (if (n % 5 == 0) 3.2f else 1.8f) * d, line)
                    ix += g / 2f; n++
                }
                grain(c, 0x0A000000, 500, 13)
            }
        }
        c.restore()
    }

    /** 外框 + 窗口上沿压暗 + 玻璃高光 */
    private fun frame(c: Canvas) {
        // Both radii are half their rectangle's height, matching the pill shapes used for the
        // clips.
        val rr = r.height() / 2f; val wr = win.height() / 2f
        when (face) {
            2, 8 -> {   // 实色边框 + 细描边
                path.reset(); path.addRoundRect(r, rr, rr, Path.Direction.CW)
                path2.reset(); path2.addRoundRect(win, wr, wr, Path.Direction.CW)
                // DIFFERENCE leaves only the ring between the outer pill and the window pill; face
                // 2 and face 8 fill it with slightly different off-whites.
                path.op(path2, Path.Op.DIFFERENCE); p.color = if (face == 2) 0xFFFBF8F1.toInt() else 0xFFF3F1EA.toInt()
                c.drawPath(path, p)
                line.color = 0xFF1D1B18.toInt(); line.strokeWidth = d * 1.1f
                c.drawRoundRect(r, rr, rr, line)
                line.color = 0x33000000; line.strokeWidth = d * 0.6f
                c.drawRoundRect(win, wr, wr, line)
                // These faces get a weaker glass highlight (0.45) than the metal frames (1.0).
                glass(c, 0.45f)
                return
            }
            7 -> {   // 海报：错位的墨色硬边
                // The outer pill's left and top move in by k while its right and bottom stay, and
                // the stroked outline is shifted the other way, so the two ink edges sit offset
                // from each other.
                val k = d * 2.4f
                p.color = 0xFF1B1464.toInt()
                path.reset(); path.addRoundRect(RectF(r.left + k, r.top + k, r.right, r.bottom),
                    rr, rr, Path.Direction.CW)
                path2.reset(); path2.addRoundRect(win, wr, wr, Path.Direction.CW)
                path.op(path2, Path.Op.DIFFERENCE); c.drawPath(path, p)
                line.color = 0xFF1B1464.toInt(); line.strokeWidth = d * 2.6f
                c.drawRoundRect(RectF(r.left + d * 1.3f, r.top + d * 1.3f, r.right - k, r.bottom - k),
                    rr - d * 1.3f, rr - d * 1.3f, line)
                return
            }
        }
        // All remaining faces get a metal bezel; the pair is the top and bottom colour of its
        // vertical gradient.
        val (hi, lo) = when (face) {
            0 -> 0xFF8A6A3A.toInt() to 0xFF2A2016.toInt()
            1 -> 0xFF6A2A22.toInt() to 0xFF1A0605.toInt()
            3 -> 0xFFF0D79A.toInt() to 0xFF5A4318.toInt()
            4 -> 0xFFFBFDFF.toInt() to 0xFF5B636C.toInt()
            5 -> 0xFFD9B866.toInt() to 0xFF5E4416.toInt()
            else -> 0xFFE8E7E2.toInt() to 0xFF3C3B38.toInt()
        }
        // 外框：竖向金属渐变 + 外描边 + 内高光线
        path.reset(); path.addRoundRect(r, rr, rr, Path.Direction.CW)
        path2.reset(); path2.addRoundRect(win, wr, wr, Path.Direction.CW)
        path.op(path2, Path.Op.DIFFERENCE)  // 只铺框带，中间挖空
        p.color = OPAQUE
        // Three stops, with the exact midpoint colour of hi and lo placed at 45 %, so the metal
        // turns a little above centre.
        p.shader = LinearGradient(0f, r.top, 0f, r.bottom, intArrayOf(hi, mix(hi, lo, 0.5f), lo),
            floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP)
        c.drawPath(path, p)
        p.shader = null
        line.color = 0x66000000; line.strokeWidth = d * 0.8f
        c.drawRoundRect(r, rr, rr, line)
        line.color = 0x55FFFFFF; line.strokeWidth = d * 0.6f
        c.drawRoundRect(RectF(r.left + d * 0.7f, r.top + d * 0.7f, r.right - d * 0.7f, r.bottom - d * 0.7f),
            rr, rr, line)
        // 窗口上沿压暗
        c.save()
        // path2 still holds the window pill, because the op above changed only `path`.
        c.clipPath(path2)
        p.color = OPAQUE
        // Shades the top 35 % of the window from 0x99 black down to transparent, as if the bezel
        // cast a shadow onto the glass.
        p.shader = LinearGradient(0f, win.top, 0f, win.top + win.height() * 0.35f,
            intArrayOf(0x99000000.toInt(), 0), null, Shader.TileMode.CLAMP)
        c.drawRect(win, p); p.shader = null
        c.restore()
        // 窗口内描边
        line.color = 0xAA000000.toInt(); line.strokeWidth = d * 0.9f
        // Drawn after the shading so the inner edge line stays crisp on top of it.
        c.drawRoundRect(win, wr, wr, line)
        glass(c, 1f)
    }

    /** 玻璃高光：窗上沿一道白雾 + 左上一段亮弧，k 调强度 */
    private fun glass(c: Canvas, k: Float) {
        // The radius is half the window height and clips the highlight to the window pill.
        val rr = win.height() / 2
        c.save()
        clip.reset(); clip.addRoundRect(win, rr, rr, Path.Direction.CW); c.clipPath(clip)
        // 上沿白雾椭圆（软边）
        tmp.set(win.left - win.width() * 0.1f, win.top - win.height() * 0.95f,
            win.right + win.width() * 0.1f, win.top + win.height() * 0.42f)
        // k scales the peak alpha of the haze: at k = 0.45, 0x30 × 0.45 = 21.6 becomes 21; `shl`
        // and `or` bind left to right, so the result is (alpha shl 24) or white.
        p.color = OPAQUE
        p.shader = LinearGradient(0f, tmp.top, 0f, tmp.bottom,
            intArrayOf(0x00FFFFFF, (0x30 * k).toInt() shl 24 or 0xFFFFFF), null, Shader.TileMode.CLAMP)
        c.drawOval(tmp, p); p.shader = null
        // 亮弧
        line.color = (0x70 * k).toInt() shl 24 or 0xFFFFFF; line.strokeWidth = d * 1.2f
        tmp.set(win.left + rr * 0.35f, win.top + win.height() * 0.12f,
            win.left + rr * 1.6f, win.top + win.height() * 1.2f)
        // 40° of an oval starting at 200°, which places the bright arc at the window's upper left.
        c.drawArc(tmp, 200f, 40f, false, line)
        c.restore()
    }

    /** 铺一张竖向线性渐变 */
    private fun vertical(c: Canvas, top: Int, bottom: Int) {
        // Fills the whole window with a top-to-bottom gradient, which the callers use as their
        // base layer.
        p.color = OPAQUE
        p.shader = LinearGradient(0f, win.top, 0f, win.bottom, top, bottom, Shader.TileMode.CLAMP)
        c.drawRect(win, p); p.shader = null
    }

    /** 颗粒：数量按窗口面积缩放，seed 固定让每次画出的颗粒一样 */
    private fun grain(c: Canvas, peak: Int, count: Int, seed: Long) {
        // A fresh Random with a fixed seed gives identical dots on every cache rebuild.
        val rnd = Random(seed)
        p.color = peak
        // The count is given for a 90 × 44 dp window and scaled by area: at 180 × 44 dp, count 900
        // becomes 1800 dots; the dots have radii from 0.3 to 0.8 dp.
        val n = (count * win.width() * win.height() / (90 * d * 44 * d)).toInt()
        repeat(n) { c.drawCircle(win.left + rnd.nextFloat() * win.width(),
            win.top + rnd.nextFloat() * win.height(), (rnd.nextFloat() * 0.5f + 0.3f) * d, p) }
    }

    /** 拉丝金属：竖向渐变上铺明暗交替的细横线 */
    private fun brushed(c: Canvas, top: Int, bottom: Int, light: Int, shade: Int) {
        vertical(c, top, bottom)
        // Seed 4 fixes the pattern, so the brushed lines look the same after every rebuild.
        val rnd = Random(4)
        line.strokeWidth = 0.5f * d
        var y = win.top
        while (y < win.bottom) {
            // Each line is at random light or shade, with the next one 0.8 to 1.8 dp lower.
            line.color = if (rnd.nextBoolean()) light else shade
            c.drawLine(win.left, y, win.right, y, line); y += (0.8f + rnd.nextFloat()) * d
        }
    }

    /** 径向辉光（渐变到同色透明，避免黑边） */
    private fun glow(c: Canvas, cx: Float, cy: Float, r: Float, color: Int) {
        // RadialGradient rejects a radius that is not positive, so such calls draw nothing.
        if (r <= 0) return
        p.color = OPAQUE
        // Fading to the same RGB at zero alpha, not to transparent black, keeps the rim from
        // darkening as it blends.
        p.shader = RadialGradient(cx, cy, r, intArrayOf(color, color and 0xFFFFFF),
            null, Shader.TileMode.CLAMP)
        c.drawCircle(cx, cy, r, p)
        p.shader = null
    }

    /** 按比例缩放颜色原有的透明度 */
    private fun alpha(color: Int, a: Float): Int {
        // Multiplies the colour's own alpha, not a full 255: alpha(0x55FFFFFF, 0.5) gives 85 × 0.5
        // = 42.5, which becomes 42, with the RGB unchanged; `a` is clamped to 0..1.
        val aa = (color ushr 24).toFloat() * a.coerceIn(0f, 1f)
        return (aa.toInt() shl 24) or (color and 0xFFFFFF)
    }

    /**
     * Pulls out the 8-bit channel at shift s from both colours, blends them linearly and shifts
     * back; the float is truncated toward zero.
     */
    private fun mixCh(a: Int, k: Float, b: Int, s: Int): Int =
        (((a shr s) and 0xFF) * (1 - k) + ((b shr s) and 0xFF) * k).toInt() shl s
    /** 两色按 k 线性混合，结果不透明 */
    private fun mix(a: Int, b: Int, k: Float): Int =
        0xFF shl 24 or mixCh(a, k, b, 16) or mixCh(a, k, b, 8) or mixCh(a, k, b, 0)

    /** smoothstep：让运动干净地启停 */
    private fun ease(x: Float): Float {
        // Smoothstep on the clamped input: 0 → 0, 0.25 → 0.156, 0.5 → 0.5, 1 → 1, with zero slope
        // at both ends.
        val k = x.coerceIn(0f, 1f); return k * k * (3 - 2 * k)
    }

    /** 分段演出：每个 period 里前 move 比例缓动前进一格，余下停住 */
    private fun stepped(t: Float, period: Float, move: Float): Float {
        // Grows by exactly 1 per period, eased during the first `move` fraction and flat for the
        // rest. Example with period 2.4 and move 0.42 at t = 3.0: cycle 1, k = 0.25, k/move =
        // 0.595, ease ≈ 0.641, result 1.641. From k = 0.42 on it stays at 2 until the next period
        // starts.
        val cycle = (t / period).let { kotlin.math.floor(it) }
        val k = (t - cycle * period) / period
        return cycle + ease(k / move)
    }

    /** 漂浮光尘：按种子固定分布，随时间横移、上下浮动并闪烁 */
    private fun motes(c: Canvas, t: Float, count: Int, color: Int, area: RectF, seed: Int) {
        // The generator is re-seeded on every frame, so each mote keeps its base position, speed,
        // phase and size, and only t moves it; it draws the same five random numbers per mote in a
        // fixed order.
        val rnd = Random(seed.toLong())
        repeat(count) {
            val x0 = rnd.nextFloat()
            val y0 = rnd.nextFloat()
            val speed = rnd.nextFloat() * 0.06f + 0.04f
            val phase = rnd.nextFloat() * 6.28f
            // Horizontal drift wraps with % 1; t is not negative, so the fraction stays in 0..1.
            val x = area.left + (t * speed * 0.5f + x0) % 1f * area.width()
            // The sine bob can push y below zero, so (v % 1 + 1) % 1 wraps it back into 0..1; e.g.
            // −0.04 becomes 0.96.
            val y = area.top + ((sin(0.7f * t + phase) * 0.06f + y0) % 1f + 1f) % 1f * area.height()
            // Twinkle alpha runs from 0.35 to 1.0 and is applied to the colour's own alpha through
            // alpha().
            val a = (sin(2.3f * t + phase) * 0.5f + 0.5f) * 0.65f + 0.35f
            p.color = alpha(color, a)
            c.drawCircle(x, y, (rnd.nextFloat() * 0.5f + 0.45f) * d, p)
        }
    }

    // ── 场景一：暗盒 ────────────────────────────────
    private fun cartridgeScene(c: Canvas, t: Float) {
        // Layers from back to front: light beam and glow, the strip pulled out with frames, holes
        // and edge text, the cartridge body over the strip's root, then dust.
        val H = win.height(); val cy = win.centerY()
        // 底：斜射光束随呼吸明暗
        val breath = 0.5f + 0.5f * sin(2f * t * PI.toFloat() / 4.2f)
        path.reset()
        // The quad starts above and right of the window and ends below it; the scene clip trims it
        // to a diagonal shaft.
        path.moveTo(win.right - H * 0.2f, win.top - H * 0.2f)
        path.lineTo(win.right + H * 0.4f, win.top)
        path.lineTo(win.left + win.width() * 0.45f, win.bottom + H * 0.2f)
        path.lineTo(win.left + win.width() * 0.22f, win.bottom + H * 0.2f)
        path.close()
        p.color = OPAQUE
        p.shader = LinearGradient(win.right, win.top, win.left + win.width() * 0.3f, win.bottom,
            intArrayOf(alpha(0xFFFFB347.toInt(), breath * 0.15f + 0.3f), 0x00FFB347),
            null, Shader.TileMode.CLAMP)
        c.drawPath(path, p); p.shader = null
        glow(c, win.right - H * 0.25f, win.top + H * 0.1f, (breath * 0.2f + 0.9f) * H,
            alpha(0xFFFFA040.toInt(), 0.2f * breath + 0.35f))
        val wind = stepped(t, 2.4f, 0.42f)  // 卷一下，停一下
        // Each wind step moves the film four pitches, and pitch equals the hole spacing hp below,
        // so the holes land back on their own spacing after every step. The offset is not wrapped,
        // so the frames and the edge text, whose spacings differ, keep moving smoothly.
        val pitch = H * 0.15f; val w = wind * pitch * 4
        // The strip starts 0.95 H from the window's left edge, which lies under the cartridge body
        // drawn later, so its root is hidden.
        val headX = win.left + H * 0.95f; val headH = H * 0.56f
        val headTop = cy - headH / 2
        // 拉出的片带
        path.reset()
        path.moveTo(headX, headTop)
        // Both long edges bend with quadTo and run past the window's right edge, so the strip
        // seems to continue out of view.
        path.quadTo(win.right - H * 0.6f, headTop - 0.02f * H, win.right + H * 0.1f, headTop - H * 0.1f)
        path.lineTo(win.right + H * 0.1f, headTop + headH - 0.06f * H)
        path.quadTo(win.right - H * 0.6f, headTop + headH, headX, headTop + headH)
        path.close()
        p.color = OPAQUE
        p.shader = LinearGradient(0f, headTop, 0f, headTop + headH,
            intArrayOf(0xFF4A3820.toInt(), 0xFF2C2012.toInt(), 0xFF3E2F1A.toInt()),
            floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
        c.drawPath(path, p); p.shader = null
        // 片带上的画格与太阳点
        c.save(); c.clipPath(path)
        // Frames repeat every 0.70 H (0.62 frame plus 0.08 gap). Kotlin's % keeps the sign of −w,
        // so the first frame starts between one and two spacings left of headX: with H = 40,
        // spacing 28 and w = 39.4, −39.4 % 28 = −11.4 and fx = headX − 39.4.
        var fx = -w % (H * 0.62f + H * 0.08f) + headX - (H * 0.62f + H * 0.08f)
        while (fx < win.right + H * 0.62f) {
            // Brightness varies with x, so each frame's tint changes as it scrolls, between 0.12
            // and 0.32.
            val lit = sin(fx * 0.05f) * 0.1f + 0.22f
            p.color = alpha(0xFFE3A84A.toInt(), lit)
            c.drawRoundRect(fx, headTop + 0.24f * headH, fx + H * 0.62f, headTop + 0.76f * headH,
                d * 1.4f, d * 1.4f, p)
            p.color = alpha(0xFFFFF0C0.toInt(), lit * 0.6f)
            c.drawCircle(fx + 0.68f * (H * 0.62f), headTop + headH * 0.42f, 0.07f * headH, p)
            fx += H * 0.62f + H * 0.08f
        }
        // 片孔
        p.color = 0xFF0C0A08.toInt()
        val hp = 0.15f * H
        // Same negative-modulo start as the frames; holes are half a pitch wide, in bands at 5–16
        // % and 84–95 % of the strip height.
        var hx = headX + -w % hp - hp
        while (hx < win.right + hp) {
            c.drawRoundRect(hx, headTop + headH * 0.05f, hp * 0.5f + hx, headTop + 0.16f * headH,
                d * 0.6f, d * 0.6f, p)
            c.drawRoundRect(hx, headTop + 0.84f * headH, hx + hp * 0.5f, headTop + headH * 0.95f,
                d * 0.6f, d * 0.6f, p)
            hx += hp
        }
        // 片边字
        text.typeface = mono; text.textSize = 0.085f * headH
        // Left alignment lets the text tiles butt against each other at multiples of the measured
        // width.
        text.color = alpha(0xFFE39A36.toInt(), 0.85f); text.textAlign = Paint.Align.LEFT
        val brand = "KESTREL 400  \u25b8 12A    \u25b8 13    \u25b8 13A    \u25b8 14    "
        // The text repeats every measured width and scrolls with w; its first copy starts between
        // one width left of headX and headX.
        val tw = text.measureText(brand)
        var tx = headX - w % tw
        while (tx < win.right) { c.drawText(brand, tx, headTop + 0.215f * headH, text); tx += tw }
        // Put back because cartridge() and the other scenes draw text centre-aligned.
        text.textAlign = Paint.Align.CENTER
        c.restore()
        // 暗盒本体
        val round = wind * 1.3f
        // Drawn after the strip so the body covers the strip's root and the slot edge.
        cartridge(c, win.left + H * 0.62f, cy, H, round)
        // 尘
        tmp.set(win.left + win.width() * 0.3f, win.top, win.right, win.bottom)
        motes(c, t, 14, 0xFFFFE0B0.toInt(), tmp, 3)
    }

    /** 暗盒：筒身 + 上下端盖 + 顶部转轴 */
    private fun cartridge(c: Canvas, cx: Float, cy: Float, H: Float, spin: Float) {
        // The body is 0.62 H wide and 0.78 H tall, centred on (cx, cy); the end-cap height rim is
        // 12 % of the body height.
        val w = H * 0.62f; val h = H * 0.78f; val bx = cx - w / 2; val by = cy - h / 2
        val rim = h * 0.12f
        // 出片口
        p.color = 0xFF0A0908.toInt()
        // A dark slot along the right side where the strip leaves the body.
        c.drawRect(bx + w - d * 1.2f, cy - H * 0.31f, bx + w + d * 1.6f, cy + 0.31f * H, p)
        // 筒身
        p.color = OPAQUE
        p.shader = LinearGradient(bx, 0f, bx + w, 0f,
            intArrayOf(0xFFA9781F.toInt(), 0xFFF7D77A.toInt(), 0xFFE9B941.toInt(),
                0xFFC8952E.toInt(), 0xFF7A5414.toInt()),
            floatArrayOf(0f, 0.22f, 0.45f, 0.75f, 1f), Shader.TileMode.CLAMP)
        // The shell gradient stops 0.8 rim short of each end, so the caps drawn below overlap its
        // ends.
        c.drawRect(bx, by + rim * 0.8f, bx + w, by + h - 0.8f * rim, p); p.shader = null
        p.color = 0xFF15120E.toInt()
        // A dark label band across the middle 26 % of the height, with a red stripe drawn below
        // it.
        c.drawRect(bx, cy - h * 0.13f, bx + w, cy + 0.13f * h, p)
        text.typeface = condensed; text.textSize = h * 0.2f
        text.color = 0xFFF2C94C.toInt()
        c.drawText("400", cx, cy + 0.07f * h, text)
        p.color = 0xFFC8321F.toInt()
        c.drawRect(bx, cy + 0.19f * h, bx + w, cy + h * 0.24f, p)
        p.color = 0x66FFFFFF  // 高光条
        c.drawRect(bx + 0.18f * w, by + rim, bx + 0.24f * w, by + h - rim, p)
        // 上下端盖
        for (end in booleanArrayOf(true, false)) {
            val ex = bx - rim * 0.25f; val ey = if (end) by - 0.3f * rim else by + h - 0.9f * rim
            p.color = OPAQUE
            p.shader = LinearGradient(bx, 0f, bx + w, 0f,
                intArrayOf(0xFF3D3C39.toInt(), 0xFFA9A7A1.toInt(), 0xFF55534F.toInt(), 0xFF1C1B1A.toInt()),
                floatArrayOf(0f, 0.25f, 0.6f, 1f), Shader.TileMode.CLAMP)
            c.drawRoundRect(ex, ey, 0.25f * rim + (bx + w), rim * 1.2f + ey, rim * 0.35f, 0.35f * rim, p)
            p.shader = null
            line.color = 0x55000000; line.strokeWidth = d * 0.5f  // 压纹
            var px = bx
            // Nine vertical ridge lines, spaced w / 9 apart, pressed into each cap.
            while (px < bx + w) { c.drawLine(px, ey + rim * 0.2f, px, ey + rim, line); px += w / 9 }
        }
        // 顶部转轴，随卷片转动
        val rcx = cx; val rcy = by - rim * 0.55f; val rr = 0.2f * w
        // The spindle is a flattened ellipse (0.55 of its width) sitting on a short post above the
        // top cap.
        tmp.set(rcx - rr, rcy - rr * 0.55f, rcx + rr, 0.55f * rr + rcy)
        p.color = 0xFF201F1D.toInt(); c.drawOval(tmp, p)
        p.color = 0xFF4A4844.toInt(); c.drawRect(rcx - rr, rcy, rcx + rr, 0.6f * rim + rcy, p)
        val a = spin * PI.toFloat()
        line.color = 0xFF8A8780.toInt(); line.strokeWidth = d * 1.1f
        // The slot turns with the strip; its y reach is half its x reach, so it looks
        // foreshortened on the flat ellipse.
        c.drawLine(rcx - rr * 0.7f * cos(a), rcy - rr * 0.35f * sin(a),
            rcx + 0.7f * rr * cos(a), rcy + 0.35f * rr * sin(a), line)
    }

    // ── 场景二：暗室 ────────────────────────────────
    private fun darkroomScene(c: Canvas, t: Float) {
        // Layers from back to front: the lamp's light cone and glow, the tray with the developing
        // print and ripples, then the lamp housing and dust.
        val H = win.height()
        // 安全灯：两个频率叠出不规则闪烁
        val flicker = sin(37f * t) * 0.08f * sin(13f * t) + 0.92f
        // A 3.8 s swell between 0.55 and 1.0, multiplied by the flicker, so the light level stays
        // between about 0.46 and 1.0.
        val breath = ((sin(t * 2f * PI.toFloat() / 3.8f) * 0.5f + 0.5f) * 0.45f + 0.55f) * flicker
        val lx = win.left + win.width() * 0.3f; val ly = win.top + H * 0.3f  // 灯头
        // The cone widens from just below the lamp to the bottom edge and tapers to transparent
        // along its length.
        path.reset()
        path.moveTo(lx - H * 0.22f, ly + H * 0.1f)
        path.lineTo(lx + 0.22f * H, ly + H * 0.1f)
        path.lineTo(win.right, win.bottom)
        path.lineTo(win.left + win.width() * 0.25f, win.bottom)
        path.close()
        p.color = OPAQUE
        p.shader = LinearGradient(lx, ly, lx + H, win.bottom,
            intArrayOf(alpha(0xFFFF3A22.toInt(), breath * 0.45f), 0x00FF3A22),
            null, Shader.TileMode.CLAMP)
        c.drawPath(path, p); p.shader = null
        glow(c, lx, ly, H * 1.1f, alpha(0xFFD01E10.toInt(), breath * 0.55f))
        // 显影盘：梯形
        val trayX = win.left + win.width() * 0.42f; val trayR = win.right - H * 0.25f
        val trayTop = win.top + H * 0.6f; val trayBot = win.bottom - H * 0.05f
        path.reset()
        path.moveTo(trayX + H * 0.12f, trayTop)
        path.lineTo(trayR - H * 0.05f, trayTop)
        path.lineTo(trayR + H * 0.08f, trayBot)
        path.lineTo(trayX, trayBot)
        path.close()
        p.color = 0xFF2A0C0A.toInt(); c.drawPath(path, p)
        line.color = alpha(0xFFFF6A4D.toInt(), breath * 0.5f); line.strokeWidth = d * 0.9f
        c.drawPath(path, line)
        // 药液：盘沿内缩一圈
        val ins = H * 0.05f
        path2.reset(); path2.moveTo(trayX + 0.12f * H + ins, trayTop + ins * 0.6f)
        path2.lineTo(trayR - H * 0.05f - ins, ins * 0.6f + trayTop)
        path2.lineTo(trayR + H * 0.08f - ins * 1.4f, trayBot - ins * 0.6f)
        path2.lineTo(ins * 1.4f + trayX, trayBot - ins * 0.6f)
        path2.close()
        p.color = OPAQUE
        p.shader = LinearGradient(0f, trayTop, 0f, trayBot,
            intArrayOf(0xFF5A120C.toInt(), 0xFF2A0605.toInt()), null, Shader.TileMode.CLAMP)
        c.drawPath(path2, p); p.shader = null
        // The paper, its image and the ripples all stay inside the liquid.
        c.save(); c.clipPath(path2)
        // 相纸在药液里轻轻摇晃，影像逐渐显出
        val tilt = sin(t * 2f * PI.toFloat() / 2.2f) * 4f
        val tcx = (trayX + trayR) / 2f + 0.03f * H; val tcy = (trayTop + trayBot) / 2f
        c.save(); c.rotate(tilt, tcx, tcy)
        val pw = (trayR - trayX) * 0.62f; val ph = (trayBot - trayTop) * 0.6f
        tmp.set(tcx - pw / 2, tcy - ph / 2, tcx + pw / 2, tcy + ph / 2)
        p.color = 0xFFD9A59A.toInt(); c.drawRect(tmp, p)
        // The image darkens over 5 s, holds for 2 s, then starts clear again every 7 s; at t = 9.5
        // it is 2.5 / 5 = 0.5 developed.
        val grow = (t % 7f / 5f).coerceIn(0f, 1f)
        p.color = alpha(0xFF3A0806.toInt(), grow)
        c.drawCircle(tmp.left + 0.32f * pw, tmp.top + ph * 0.45f, 0.2f * ph, p)
        c.drawRect(tmp.left, tmp.bottom - ph * 0.3f, tmp.right, tmp.bottom - ph * 0.08f, p)
        c.restore()
        // 药液波纹
        line.strokeWidth = d * 0.6f
        // Three ripple lines at 25, 50 and 75 % of the tray depth; each has 17 points across the
        // tray, waves 0.012 H high, and a phase that moves with t and differs per line.
        repeat(3) { k ->
            val baseY = trayTop + (trayBot - trayTop) * (k * 0.25f + 0.25f)
            line.color = alpha(0xFFFF8A6A.toInt(), 0.35f * breath)
            path.reset()
            repeat(17) { s ->
                val x = (trayR - trayX + H * 0.1f) * s / 16f + trayX
                val y = 0.012f * H * sin(s * 0.9f + 3f * t + k) + baseY
                if (s == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            c.drawPath(path, line)
        }
        c.restore()
        // 安全灯灯箱
        val fw = H * 0.5f; val fh = H * 0.36f
        tmp.set(lx - fw / 2, ly - fh / 2, lx + fw / 2, ly + fh / 2)
        p.color = OPAQUE
        p.shader = LinearGradient(0f, tmp.top, 0f, tmp.bottom,
            intArrayOf(0xFF3A1A16.toInt(), 0xFF140605.toInt()), null, Shader.TileMode.CLAMP)
        c.drawRoundRect(tmp, d * 2.2f, d * 2.2f, p); p.shader = null
        tmp2.set(tmp); tmp2.inset(H * 0.05f, H * 0.05f)
        p.color = OPAQUE
        p.shader = RadialGradient(lx, ly, fw * 0.6f,
            intArrayOf(alpha(0xFFFFB090.toInt(), breath), 0xFFE0281A.toInt(), 0xFF6A0A06.toInt()),
            floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP)
        c.drawRect(tmp2, p); p.shader = null
        line.color = 0x66300806; line.strokeWidth = d * 0.6f       // 灯罩竖格
        // Slats at 1/5 to 4/5 of the lens width; the −1 margin stops rounding error from adding a
        // line on the right edge.
        var sx = tmp2.left + tmp2.width() / 5
        while (sx < tmp2.right - 1) { c.drawLine(sx, tmp2.top, sx, tmp2.bottom, line); sx += tmp2.width() / 5 }
        // 四角螺钉
        p.color = 0xFF9A8A86.toInt()
        listOf(tmp.left + d * 1.4f to tmp.top + d * 1.4f, tmp.right - d * 1.4f to tmp.top + d * 1.4f,
            tmp.left + d * 1.4f to tmp.bottom - d * 1.4f, tmp.right - d * 1.4f to tmp.bottom - d * 1.4f)
            .forEach { (ex, ey) -> c.drawCircle(ex, ey, d * 0.7f, p) }
        // 灯罩顶盖 + 吊线
        p.color = 0xFF2A100C.toInt()
        c.drawRoundRect(tmp.left - H * 0.05f, tmp.top - 0.09f * H, tmp.right + 0.05f * H,
            tmp.top + 0.01f * H, 1.2f * d, 1.2f * d, p)
        line.color = 0xFF2A100C.toInt(); line.strokeWidth = d * 1.0f
        // The hanging cord runs from the top cap to the window's top edge.
        c.drawLine(lx, tmp.top - 0.09f * H, lx, win.top, line)
        tmp.set(win.left, win.top, win.right, win.top + 0.75f * H)
        motes(c, t, 10, 0xFFFF9A80.toInt(), tmp, 9)
    }

    // ── 场景三：观片台 ──────────────────────────────
    private fun lightboxScene(c: Canvas, t: Float) {
        // Layers from back to front: diffuse light, the strip with three pictures, the red ring
        // and pencil, then the loupe.
        val H = win.height()
        // 底：整窗一团暖白漫射光
        glow(c, win.centerX(), win.centerY(), win.width() * 0.7f, 0x55FFF6DC)
        // 片条：深色片基 + 上下两排片孔
        val sh = H * 0.62f
        val top = win.centerY() - sh / 2
        val sl = win.left + H * 0.25f; val sr = win.right - 0.25f * H
        p.color = 0xFF2B2118.toInt()
        c.drawRect(sl, top, sr, top + sh, p)
        p.color = 0xFFF6F1E4.toInt()
        // Holes every 0.13 H along the strip, in bands at 5–15 % and 85–95 % of its height.
        val hp = H * 0.13f
        var hx = hp * 0.3f + sl
        while (hx < sr - hp * 0.3f) {
            c.drawRoundRect(hx, 0.05f * sh + top, hp * 0.45f + hx, top + 0.15f * sh, d * 0.5f, d * 0.5f, p)
            c.drawRoundRect(hx, top + 0.85f * sh, hx + 0.45f * hp, top + 0.95f * sh, d * 0.5f, d * 0.5f, p)
            hx += hp
        }
        // 三格正片
        val fw = (sr - sl - 0.16f * H) / 3
        val frames = Array(3) { RectF() }
        for (i in 0 until 3) {
            frames[i].set(sl + H * 0.04f + i * (fw + H * 0.04f), top + 0.2f * sh,
                sl + H * 0.04f + i * (fw + 0.04f * H) + fw, top + 0.8f * sh)
            miniPicture(c, frames[i], i)
        }
        // 一个周期：放大镜扫过片条，回到中格后收起，红笔把中格圈出来
        val period = 8f; val k = t % period / period
        // The loupe sweeps from 15 % to 85 % of the strip, then eases back by 35 % to exactly 50
        // %, the middle frame, where it rests.
        val loupeX = if (k < 0.55f) {
            sl + (sr - sl) * (ease(k / 0.55f) * 0.7f + 0.15f)
        } else if (k < 0.7f) {
            sl + (sr - sl) * (0.85f - ease((k - 0.55f) / 0.15f) * 0.35f)
        } else {
            (sr - sl) * 0.5f + sl
        }
        // The loupe fades out over 6 % of the cycle and draws nothing once its alpha reaches zero.
        val loupeOn = if (k < 0.72f) 1f else (1f - (k - 0.72f) / 0.06f).coerceIn(0f, 1f)
        // Ring progress goes 0 to 1 between 0.74 and 0.88 of the cycle.
        val ring = ((k - 0.74f) / 0.14f).coerceIn(0f, 1f)
        if (ring > 0f) {
            val f = frames[1]
            path.reset()
            tmp.set(f.left - H * 0.06f, f.top - H * 0.08f, f.right + 0.06f * H, f.bottom + 0.08f * H)
            path.addOval(tmp, Path.Direction.CW)
            val pm = PathMeasure(path, false)
            path2.reset()
            // The stop is stretched by 8 %, so the stroke reaches the end of the oval once ring
            // passes about 0.93, before the pencil disappears at 1.
            pm.getSegment(0f, pm.length * ring * 1.08f, path2, true)
            val fade = if (k > 0.96f) 1f - (k - 0.96f) / 0.04f else 1f   // 周期末尾淡出
            line.color = alpha(0xFFD8271D.toInt(), 0.9f * fade); line.strokeWidth = d * 1.7f
            c.drawPath(path2, line)
            // The pencil is shown only while the ring is still being drawn; it is placed at the
            // current stroke end.
            if (ring < 1f) {  // 画圈时笔尖跟着走
                val pos = FloatArray(2)
                pm.getPosTan(pm.length * ring, pos, null)
                pencil(c, pos[0], pos[1])
            }
        }
        // Drawn last, so the loupe lies over the strip and the ring while it is visible.
        if (loupeOn > 0f) loupe(c, loupeX, win.centerY(), H * 0.42f, frames, loupeOn)
    }

    /** 迷你正片：天空渐变 + 太阳 + 地面轮廓 */
    private fun miniPicture(c: Canvas, f: RectF, kind: Int) {
        // kind indexes three-element colour tables, so it must be 0, 1 or 2; the callers pass
        // frame indices 0..2.
        c.save(); c.clipRect(f)
        val sky = intArrayOf(0xFF7A9CBC.toInt(), 0xFFD99A70.toInt(), 0xFF8AA7A0.toInt())[kind]
        val land = intArrayOf(0xFF3E4B38.toInt(), 0xFF5A3A2A.toInt(), 0xFF2E3A40.toInt())[kind]
        p.color = OPAQUE
        // The sky goes from its base colour at the top to 40 % toward white at the bottom.
        p.shader = LinearGradient(0f, f.top, 0f, f.bottom, sky, mix(sky, 0xFFFFFFFF.toInt(), 0.4f),
            Shader.TileMode.CLAMP)
        c.drawRect(f, p); p.shader = null
        p.color = 0xFFF8E2A8.toInt()
        // The sun's x is at 30, 50 and 70 % of the frame width for kinds 0, 1 and 2.
        c.drawCircle(f.left + f.width() * (kind * 0.2f + 0.3f), f.top + f.height() * 0.35f,
            f.height() * 0.12f, p)
        path.reset()
        path.moveTo(f.left, f.bottom)
        // The horizon starts lower on the left for kind 0 and gets higher with each kind; the
        // curve's control point moves the other way.
        path.lineTo(f.left, f.top + f.height() * (0.65f - kind * 0.05f))
        path.quadTo(f.centerX(), f.top + f.height() * (kind * 0.08f + 0.45f), f.right, f.top + f.height() * 0.7f)
        path.lineTo(f.right, f.bottom)
        path.close()
        p.color = land; c.drawPath(path, p)
        c.restore()
    }

    /** 放大镜：投影 + 镜内放大的片条 + 金属镜圈 + 高光弧，a 为整体透明度 */
    private fun loupe(c: Canvas, cx: Float, cy: Float, r: Float, frames: Array<RectF>, a: Float) {
        // A translucent shadow offset down and to the right, slightly larger than the lens; its
        // alpha follows the loupe fade.
        p.color = alpha(0x33000000, a)  // 投影
        c.drawCircle(0.12f * r + cx, r * 0.16f + cy, 1.02f * r, p)
        c.save()
        clip.reset(); clip.addCircle(cx, cy, r, Path.Direction.CW); c.clipPath(clip)
        p.color = 0xFF2B2118.toInt(); c.drawCircle(cx, cy, r, p)
        // Scaling 1.9 × about the lens centre redraws all three pictures under the lens, so they
        // look magnified through it.
        c.save(); c.scale(1.9f, 1.9f, cx, cy)
        frames.forEachIndexed { i, f -> miniPicture(c, f, i) }
        c.restore()
        // A soft highlight at the upper left inside the lens.
        glow(c, cx - 0.3f * r, cy - 0.35f * r, 0.8f * r, alpha(0x55FFFFFF, a))
        c.restore()
        // Colour goes first, because setting a colour also resets the alpha; the fade is then
        // applied through line.alpha and reset to 255 after the ring is drawn.
        line.color = OPAQUE; line.strokeWidth = r * 0.16f
        line.shader = LinearGradient(cx - r, cy - r, cx + r, cy + r,
            intArrayOf(0xFFF4F4F2.toInt(), 0xFF8A8A86.toInt(), 0xFFDADAD6.toInt(), 0xFF5A5A56.toInt()),
            floatArrayOf(0f, 0.4f, 0.7f, 1f), Shader.TileMode.CLAMP)
        line.alpha = (255 * a).toInt(); c.drawCircle(cx, cy, r, line); line.shader = null
        line.alpha = 255
        line.color = alpha(0xCCFFFFFF.toInt(), a); line.strokeWidth = d * 1.0f
        tmp.set(cx - r * 0.75f, cy - r * 0.75f, r * 0.75f + cx, 0.75f * r + cy)
        // A 50° arc from 200° marks the glint on the rim at the upper left.
        c.drawArc(tmp, 200f, 50f, false, line)
    }

    /** 红笔：笔杆 + 削尖的木头 + 笔芯点 */
    private fun pencil(c: Canvas, x: Float, y: Float) {
        // Rotated −35° about the tip (x, y), so the tip lands on the ring point from getPosTan
        // while the body slants away.
        c.save(); c.rotate(-35f, x, y)
        p.color = 0xFFD8271D.toInt()
        // The red barrel runs from 9 dp to 2.5 dp above the tip, then a wooden cone narrows to the
        // tip, and a red lead dot sits near it.
        c.drawRect(x - d * 1.1f, y - 9 * d, x + d * 1.1f, y - d * 2.5f, p)
        p.color = 0xFFF1D6B0.toInt()
        path.reset(); path.moveTo(x - d * 1.1f, y - d * 2.5f)
        path.lineTo(d * 1.1f + x, y - d * 2.5f); path.lineTo(x, y)
        path.close(); c.drawPath(path, p)
        p.color = 0xFFD8271D.toInt(); c.drawCircle(x, y - d * 0.6f, d * 0.5f, p)  // 笔芯
        c.restore()
    }

    // ── 场景四：快门速度鼓 ──────────────────────────
    private fun drumScene(c: Canvas, t: Float) {
        // The drum rolls one speed label per 1.6 s step; the labels are laid on a cylinder by
        // angle, then come the knurled wheels, the pointer, the sweep of light and the screws.
        val H = win.height(); val cx = win.centerX(); val cy = win.centerY()
        val speeds = arrayOf("B", "1", "2", "4", "8", "15", "30", "60", "125", "250", "500", "1000")
        // Moves during the first 28 % of each 1.6 s step and holds for the rest.
        val stop = stepped(t, 1.6f, 0.28f)  // 每 1.6 秒转一档
        val dw = win.width() * 0.62f; val dh = H * 0.62f
        // 鼓面：横向金属渐变
        tmp.set(cx - dw / 2, cy - dh / 2, cx + dw / 2, cy + dh / 2)
        p.color = OPAQUE
        p.shader = LinearGradient(tmp.left, 0f, tmp.right, 0f,
            intArrayOf(0xFF3A2C10.toInt(), 0xFFB8954A.toInt(), 0xFFF6E2A8.toInt(),
                0xFFB8954A.toInt(), 0xFF3A2C10.toInt()), null, Shader.TileMode.CLAMP)
        c.drawRoundRect(tmp, d * 2, d * 2, p); p.shader = null
        // 数字刻在柱面上：离中心越远横向压得越扁、越淡
        val R = dw / 2
        text.typeface = condensed
        val n = speeds.size
        // Six labels around the current position are tried, each 0.78 rad apart. Example stop =
        // 4.3: i = 4 is at −0.23 rad and lands just left of centre; i = 6 at 1.33 rad is drawn
        // squashed; i = 7 (2.1 rad) and i = 2 (−1.8 rad) are beyond 1.45 and skipped.
        for (j in -2..3) {
            val i = floor(stop).toInt() + j
            val angle = (i - stop) * 0.78f
            if (abs(angle) > 1.45f) continue
            val x = sin(angle) * R + cx
            val squash = cos(angle)
            // Alpha falls with cos² of the angle, from 1.0 at the front to 0.15 at the edges.
            text.textSize = dh * 0.42f
            text.color = alpha(0xFF1E1608.toInt(), 0.85f * squash * squash + 0.15f)
            // Compresses the label horizontally about its own x by cos(angle), as a label curving
            // away on a cylinder would look.
            c.save(); c.scale(squash.coerceAtLeast(0.05f), 1f, x, cy)
            // This wraps negative indices too: i = −1 becomes 11, so the labels just before "B"
            // show "1000" and the drum reads as a loop.
            c.drawText(speeds[(i % n + n) % n], x, 0.18f * dh + cy, text)
            c.restore()
            // 档间刻线
            line.color = alpha(0xFF1E1608.toInt(), squash * 0.5f); line.strokeWidth = d * 0.6f
            // Half a label step (0.39 rad) to the right of each label, placing the tick between
            // two neighbouring labels.
            val lx = cx + R * sin(0.39f + angle)
            c.drawLine(lx, tmp.top + 0.12f * dh, lx, tmp.top + 0.24f * dh, line)
        }
        // 两侧滚花轮，随档位滚动
        for (side in floatArrayOf(-1f, 1f)) {
            val kx0 = if (side < 0) win.left + 0.35f * H else tmp.right + 0.06f * H
            val kx1 = if (side < 0) tmp.left - 0.06f * H else win.right - 0.35f * H
            // Each wheel fills the space between a window end and the drum face and is 10 % taller
            // than the face.
            tmp2.set(kx0, cy - 0.55f * dh, kx1, 0.55f * dh + cy)
            p.color = OPAQUE
            p.shader = LinearGradient(0f, tmp2.top, 0f, tmp2.bottom,
                intArrayOf(0xFF5A4318.toInt(), 0xFFE8CF8E.toInt(), 0xFF5A4318.toInt()), null, Shader.TileMode.CLAMP)
            c.drawRoundRect(tmp2, d * 1.5f, d * 1.5f, p); p.shader = null
            c.save(); c.clipRect(tmp2)
            line.strokeWidth = d * 0.7f
            val pitch = H * 0.07f
            // `%` binds like `*`, so this is (stop × pitch × 2.5) % pitch: an offset in 0..pitch
            // that moves the diagonal ridges 2.5 pitches per detent.
            var ly = tmp2.top - pitch + stop * pitch * 2.5f % pitch
            while (ly < tmp2.bottom + pitch) {
                line.color = 0x88241A08.toInt()
                // Each ridge is a dark diagonal with a light one 0.8 dp below it, so it looks
                // raised.
                c.drawLine(tmp2.left, ly, tmp2.right, ly + pitch * 0.6f, line)
                line.color = 0x55FFF2CC
                c.drawLine(tmp2.left, ly + d * 0.8f, tmp2.right, d * 0.8f + (ly + pitch * 0.6f), line)
                ly += pitch
            }
            c.restore()
        }
        // 顶部三角指针
        path.reset(); path.moveTo(cx - H * 0.08f, win.top + H * 0.04f)
        path.lineTo(H * 0.08f + cx, win.top + 0.04f * H); path.lineTo(cx, win.top + 0.17f * H)
        path.close(); p.color = 0xFFB8321F.toInt(); c.drawPath(path, p)
        // 每档前半段一道亮带扫过鼓面
        val since = t % 1.6f / 1.6f
        if (since < 0.5f) {
            val gx = tmp.left + tmp.width() * ease(since / 0.5f)
            p.color = OPAQUE
            p.shader = LinearGradient(gx - H * 0.2f, 0f, gx + H * 0.2f, 0f,
                intArrayOf(0x00FFFFFF, 0x66FFFAF0, 0x00FFFFFF), null, Shader.TileMode.CLAMP)
            c.drawRect(win, p); p.shader = null
        }
        // 两端螺钉
        for (sx in floatArrayOf(win.left + H * 0.2f, win.right - 0.2f * H)) {
            p.color = 0xFF5A4318.toInt()
            c.drawCircle(sx, cy, 0.085f * H, p)
            p.color = OPAQUE
            p.shader = RadialGradient(sx - H * 0.02f, cy - H * 0.02f, H * 0.08f,
                0xFFF4E0A8.toInt(), 0xFFA07C34.toInt(), Shader.TileMode.CLAMP)
            c.drawCircle(sx, cy, 0.068f * H, p); p.shader = null
            line.color = 0xFF4A3818.toInt(); line.strokeWidth = d * 0.8f  // 一字槽
            c.drawLine(sx - H * 0.05f, H * 0.02f + cy, sx + H * 0.05f, cy - 0.02f * H, line)
        }
    }

    // ── 场景五：光阑 ────────────────────────────────
    private fun irisScene(c: Canvas, t: Float) {
        // The lens is centred 0.3 H left of the window centre to leave room for the f-number
        // readout on the right.
        val H = win.height(); val cx = win.centerX() - H * 0.3f; val cy = win.centerY()
        val stops = floatArrayOf(1.4f, 2f, 2.8f, 4f, 5.6f, 8f, 11f, 16f)
        // One stop per 0.9 s, moving for 40 % of each step.
        val trip = stepped(t, 0.9f, 0.4f)
        val n = stops.size - 1
        // The triangle wave over 14 steps goes from stop 0 up to 7 and back. Example trip = 9.5:
        // seg 9.5, pos 14 − 9.5 = 4.5, openness 1 − 4.5 / 7 ≈ 0.36.
        val seg = trip % (n * 2)  // 从最大开到最小再回来
        val pos = if (seg <= n) seg else n * 2 - seg
        val openness = 1f - pos / n  // 1 = 全开
        // 当前光圈值
        val fi = pos.roundToInt().coerceIn(0, n)
        text.typeface = condensed; text.textSize = H * 0.2f
        text.color = 0xFF2B3036.toInt()
        val f2 = stops[fi]
        // Whole stops print without a decimal ("f/2"), the others with one ("f/1.4").
        val label = "f/" + (if (f2 == floor(f2)) f2.toInt().toString() else f2.toString())
        val lx = win.right - 0.62f * H
        c.drawText(label, lx, 0.02f * H + cy, text)
        // 档位刻度，当前档加长
        line.color = 0x882B3036.toInt(); line.strokeWidth = d * 0.6f
        for (i in 0..n) {
            // Eight ticks spread over 0.6 H under the label; the tick of the current stop is drawn
            // longer.
            val x = lx - H * 0.3f + i * H * 0.6f / n
            c.drawLine(x, 0.14f * H + cy, x, (if (i == fi) 0.28f else 0.2f) * H + cy, line)
        }
        // 镜筒
        val R = H * 0.44f
        p.color = OPAQUE
        p.shader = RadialGradient(cx, cy - 0.2f * R, R * 1.3f,
            0xFF3A4048.toInt(), 0xFF111418.toInt(), Shader.TileMode.CLAMP)
        c.drawCircle(cx, cy, R, p); p.shader = null
        p.color = 0x99E8EEF4.toInt()  // 一圈缓慢转动的刻点
        // Twenty dots on a ring at 0.9 R, turning 0.1 rad per second.
        repeat(20) { i ->
            val ang = (i * 2 * PI / 20).toFloat() + 0.1f * t
            c.drawCircle(cx + R * 0.9f * cos(ang), cy + R * 0.9f * sin(ang), d * 0.45f, p)
        }
        // 光阑后面的天空与云
        val sun = R * 0.78f
        c.save(); clip.reset(); clip.addCircle(cx, cy, sun, Path.Direction.CW); c.clipPath(clip)
        p.color = OPAQUE
        p.shader = RadialGradient(cx, cy, sun,
            intArrayOf(0xFFE8F7FF.toInt(), 0xFF8FD0FF.toInt(), 0xFF2C5A80.toInt()),
            floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP)
        c.drawCircle(cx, cy, sun, p); p.shader = null
        // Re-seeded every frame, so the six clouds keep their places and sizes and only their sine
        // and cosine drift moves them.
        val rnd = Random(12L)
        repeat(6) { i ->
            glow(c, cx + (rnd.nextFloat() - 0.5f) * sun * 1.6f + sin(t * 0.5f + i) * sun * 0.15f,
                (rnd.nextFloat() - 0.5f) * sun * 1.6f + cy + cos(t * 0.4f + i) * sun * 0.12f,
                (rnd.nextFloat() * 0.12f + 0.18f) * sun, 0x66FFFFFF)
        }
        // 七枚叶片：开口半径随 openness 变化，收小时整体转动
        val open = sun * (0.78f * openness + 0.12f)
        // The blade ring turns up to 0.9 rad as it closes.
        val spin = (1f - openness) * 0.9f
        // Each blade sits along direction ang, with its inner curved edge at the opening radius
        // and offset along the normal (nx, ny), and reaches 1.6 sun outward; seven overlapping
        // blades leave a rounded heptagon opening.
        repeat(7) { i ->
            val ang = (i * 2 * PI / 7).toFloat() + spin
            val dx = cos(ang); val dy = sin(ang)
            val nx = -dy; val ny = dx
            val bx = cx + dx * open - nx * sun * 0.25f
            val by = cy + dy * open - ny * sun * 0.25f
            path.reset()
            path.moveTo(dx * open + cx + nx * sun * 1.3f, cy + dy * open + ny * sun * 1.3f)
            path.quadTo(cx + (open - sun * 0.08f) * dx + nx * sun * 0.5f,
                cy + (open - 0.08f * sun) * dy + ny * sun * 0.5f, bx, by)
            path.lineTo(dx * sun * 1.6f + cx - nx * sun * 0.25f, dy * sun * 1.6f + cy - ny * sun * 0.25f)
            path.lineTo(dx * sun * 1.6f + cx + nx * sun * 1.3f, dy * sun * 1.6f + cy + ny * sun * 1.3f)
            path.close()
            p.color = OPAQUE
            // Each blade is shaded from its inner corner outward, and a light edge line separates
            // overlapping blades.
            p.shader = LinearGradient(bx, by, bx + dx * sun, by + dy * sun,
                0xFF4A525C.toInt(), 0xFF1A1E23.toInt(), Shader.TileMode.CLAMP)
            c.drawPath(path, p); p.shader = null
            line.color = 0xAA8A949E.toInt(); line.strokeWidth = d * 0.5f
            c.drawPath(path, line)
        }
        c.restore()
        // 镜筒外圈 + 高光
        line.color = 0xFFD8DEE4.toInt(); line.strokeWidth = d * 1.0f
        c.drawCircle(cx, cy, R, line)
        // A small highlight on the upper-left rim of the barrel.
        glow(c, cx - R * 0.35f, cy - R * 0.4f, 0.35f * R, 0x66FFFFFF)
    }

    /** 外摆线花纹；按半径缓存，半径不变就直接复用 */
    private val rosette = Path()
    private var rosetteFor = 0f
    /**
     * The cache key is compared as an exact float; the same window height gives the same r, so the
     * 721-point path is rebuilt only after a resize.
     */
    private fun rosette(r: Float): Path {
        if (rosetteFor == r) return rosette
        rosetteFor = r; rosette.reset()
        val R = r * 0.62f; val rr = r * 0.11f; val dd = r * 0.38f
        // With these ratios k = (0.62 + 0.11) / 0.11 ≈ 6.64, which is not a whole number, so the
        // curve does not end where it started after one turn and close() joins the ends.
        val k = (R + rr) / rr; val steps = 720
        for (s in 0..steps) {
            val ang = s.toFloat() / steps * 2f * PI.toFloat()
            // Drawn around the origin; callers translate it to the centre before drawing.
            val px = (R + rr) * cos(ang) - cos(k * ang) * dd
            val py = (R + rr) * sin(ang) - sin(k * ang) * dd
            if (s == 0) rosette.moveTo(px, py) else rosette.lineTo(px, py)
        }
        rosette.close()
        return rosette
    }

    /** 皮革纹理：48px 随机三色点阵，平铺使用 */
    private val leather: BitmapShader by lazy {
        // A 48 px tile, each pixel picked at random: light below 0.12, dark above 0.86, mid grey
        // for the rest (74 %).
        val s = 48
        val b = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
        val rnd = Random(5L)
        for (y in 0 until s) {
            for (x in 0 until s) {
                val v = rnd.nextFloat()
                b.setPixel(x, y, if (v < 0.12f) 0xFF2E2E2F.toInt() else if (v > 0.86f) 0xFF0D0D0E.toInt() else 0xFF1B1B1C.toInt())
            }
        }
        // The shader has no local matrix, so the tiles line up with the canvas origin and tile in
        // both directions.
        BitmapShader(b, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
    }

    // ── 场景六：光环 ────────────────────────────────
    private fun gloryScene(c: Canvas, t: Float) {
        // Layers from back to front: glow, rotating rays, two rosettes turning opposite ways, the
        // medal, orbiting glints, and an inner gold line.
        val H = win.height(); val cx = win.centerX(); val cy = win.centerY()
        // A 4.5 s breath drives the glow alpha (0.35–0.55) and a 3 % swell of the medal.
        val breath = 0.5f + 0.5f * sin(2f * t * PI.toFloat() / 4.5f)
        // 底光
        glow(c, cx, cy, 0.55f * win.width(), alpha(0xFFE9C766.toInt(), 0.2f * breath + 0.35f))
        // 放射线：长短交替，缓慢旋转
        repeat(64) { i ->
            val ang = (i * 2 * PI / 64).toFloat() + t * 0.18f
            // 64 rays start 0.3 H from the centre; the even ones are long gold lines, the odd ones
            // short dark lines, and all turn 0.18 rad per second.
            val major = i % 2 == 0
            line.color = if (major) 0x99A88435.toInt() else 0x33161514
            line.strokeWidth = (if (major) 0.7f else 0.45f) * d
            val len = (if (major) 0.6f else 0.4f) * win.width()
            c.drawLine(cx + H * 0.3f * cos(ang), cy + 0.3f * H * sin(ang),
                cx + len * cos(ang), cy + len * sin(ang), line)
        }
        // 两层反向旋转的花纹
        val rr2 = rosette(0.62f * H)
        line.strokeWidth = d * 0.5f
        c.save(); c.translate(cx, cy); c.rotate(9f * t)
        line.color = 0x88A88435.toInt(); c.drawPath(rr2, line); c.restore()
        c.save(); c.translate(cx, cy); c.rotate(-t * 6f + 7f); c.scale(0.78f, 0.78f)
        line.color = 0x66161514; c.drawPath(rr2, line); c.restore()
        // 中央奖章：外圈 + 凸面 + 刻线 + 中心
        val ball = 0.24f * H * (0.03f * breath + 1f)
        p.color = OPAQUE
        p.shader = LinearGradient(cx - ball, cy - ball, cx + ball, cy + ball,
            intArrayOf(0xFFF6DD8A.toInt(), 0xFFA88435.toInt(), 0xFF6A4C14.toInt()), null, Shader.TileMode.CLAMP)
        c.drawCircle(cx, cy, ball, p); p.shader = null
        p.color = OPAQUE
        p.shader = RadialGradient(cx - ball * 0.3f, cy - ball * 0.35f, ball * 1.1f,
            intArrayOf(0xFFFFF0C0.toInt(), 0xFFD2A84C.toInt(), 0xFF8A6420.toInt()),
            floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
        c.drawCircle(cx, cy, ball * 0.8f, p); p.shader = null
        line.color = 0x885A3C0C.toInt(); line.strokeWidth = d * 0.5f
        // Sixteen ticks between 82 % and 97 % of the medal radius, around its domed centre.
        repeat(16) { i ->
            val ang = (i * 2 * PI / 16).toFloat()
            c.drawLine(ball * 0.82f * cos(ang) + cx, 0.82f * ball * sin(ang) + cy,
                cx + ball * 0.97f * cos(ang), ball * 0.97f * sin(ang) + cy, line)
        }
        p.color = OPAQUE
        p.shader = RadialGradient(cx - 0.08f * ball, cy - 0.1f * ball, ball * 0.35f,
            intArrayOf(0xFFFF8A6A.toInt(), 0xFFB23A25.toInt(), 0xFF5A120A.toInt()),
            floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
        c.drawCircle(cx, cy, ball * 0.3f, p); p.shader = null
        // 绕行的十字闪光
        repeat(4) { i ->
            val ang = t * 0.8f + i * PI.toFloat() / 2
            // Four glints a quarter turn apart go round an ellipse 0.32 w by 0.3 H at 0.8 rad/s;
            // each cross's arms grow and shrink between 0 and 2.6 dp.
            val gx = cx + win.width() * 0.32f * cos(ang)
            val gy = cy + H * 0.3f * sin(ang)
            val life = (sin(3f * t + i * 1.7f) * 0.5f + 0.5f) * 2.6f * d
            line.color = 0xCCFFF4C8.toInt(); line.strokeWidth = d * 0.8f
            c.drawLine(gx - life, gy, gx + life, gy, line)
            c.drawLine(gx, gy - life, gx, gy + life, line)
        }
        // 窗内一圈细金线
        line.color = 0xFFA88435.toInt(); line.strokeWidth = d * 0.6f
        // The inset and the corner radius shrink by the same 2.2 dp, so the line stays parallel to
        // the window edge.
        val rr3 = d * 2.2f; val rrr = win.height() / 2
        c.drawRoundRect(win.left + rr3, win.top + rr3, win.right - rr3, win.bottom - rr3, rrr - rr3, rrr - rr3, line)
    }

    // ── 场景七：旁轴取景 ────────────────────────────
    private fun finderScene(c: Canvas, t: Float) {
        // Layers from back to front: random buildings with lit windows, the frame lines, the focus
        // patch with its double image, and the speed figures.
        val H = win.height(); val cx = win.centerX(); val cy = win.centerY()
        // 夜景楼群：随机宽高的楼体，窗灯按时间明灭
        p.color = 0xFF0D0F13.toInt()
        // Re-seeded every frame; each building draws the same count of random numbers whether its
        // windows are lit or not (the `warm` choice comes before the `on` test), so the skyline
        // never jumps between frames.
        var bx = win.left; val rnd2 = Random(3L)
        while (bx < win.right) {
            // Buildings are 0.35–0.85 H wide, with tops between 0.15 and 0.50 H below the window
            // top, and 0.04 H gaps.
            val bw = H * (rnd2.nextFloat() * 0.5f + 0.35f)
            val top = win.top + (rnd2.nextFloat() * 0.35f + 0.15f) * H
            c.drawRect(bx, top, bx + bw, win.bottom, p)
            repeat(6) { i ->
                val wx = bx + (rnd2.nextFloat() * 0.7f + 0.15f) * bw
                val wy = top + (win.bottom - top) * (rnd2.nextFloat() * 0.75f + 0.1f)
                // A window is lit while the sine is above −0.6, so most are lit; index and
                // building x give each its own phase.
                val on = sin(0.7f * t + i + bx) > -0.6f
                val warm = rnd2.nextBoolean()
                if (on) {
                    p.color = if (warm) 0xFFFFD59A.toInt() else 0xFFE8EEF7.toInt()
                    c.drawRect(wx, wy, 0.035f * H + wx, H * 0.05f + wy, p)
                    // Resets the fill to the building colour for the next building body.
                    p.color = 0xFF0D0F13.toInt()
                }
            }
            bx += bw + 0.04f * H
        }
        // 取景框：随对焦呼吸微微平移
        val br = 0.5f + 0.5f * sin(2f * t * PI.toFloat() / 4.5f); val grow = 0.05f * ((1f - br) * H)
        val bf = win.left + H * 0.55f + grow; val bfr = win.right - 0.55f * H + grow
        val bft = win.top + 0.14f * H + grow * 0.5f; val bfb = win.bottom - H * 0.16f + grow * 0.5f
        line.color = 0xFFF7F2E6.toInt(); line.strokeWidth = d * 1.1f
        // The gap in the bottom line is 30 % of the frame width, centred under the frame (moving
        // with it), for the speed figures.
        val gap = (bfr - bf) * 0.3f
        // 底边中间留出缺口放速度数字
        path.reset()
        path.moveTo(cx - gap / 2 + grow, bfb)
        path.lineTo(bf, bfb); path.lineTo(bf, bft); path.lineTo(bfr, bft); path.lineTo(bfr, bfb)
        path.lineTo(gap / 2 + cx + grow, bfb)
        c.drawPath(path, line)
        // 中央测距斑
        val pw = H * 0.5f; val ph = 0.36f * H
        tmp.set(cx - pw / 2, cy - ph / 2 - H * 0.04f, cx + pw / 2, cy + ph / 2 - 0.04f * H)
        p.color = 0x33FFF1C2
        c.drawRect(tmp, p)
        // 重影：合焦时两条竖线重合
        c.save(); c.clipRect(tmp)
        line.strokeWidth = d * 1.6f
        line.color = 0xDDF3EAD6.toInt(); c.drawLine(cx, tmp.top, cx, tmp.bottom, line)
        line.color = 0x88F3EAD6.toInt()
        // The ghost line sits (1 − br) × 0.22 H right of the fixed line and meets it only at br =
        // 1, the moment of focus.
        c.drawLine((1f - br) * H * 0.22f + cx, tmp.top, (1f - br) * H * 0.22f + cx, tmp.bottom, line)
        c.restore()
        // 快门速度读数
        val inSpeeds = arrayOf("60", "125", "250", "500", "250", "125")
        val shown = inSpeeds[((t / 1.1f).toInt()) % inSpeeds.size]
        // Passed the gap's centre x, the bottom frame line as y, a size of 0.16 H and the current
        // speed string.
        Rangefinder.figures(c, cx + grow, bfb, H * 0.16f, shown)
    }

    // ── 场景八：镜头 ────────────────────────────────
    private fun lensScene(c: Canvas, t: Float) {
        // Layers from back to front: side screws, body with focus knurls, aperture ring with
        // marks, front glass, coating arcs, blade lines, window reflection, and a small glint.
        val H = win.height(); val cx = win.centerX(); val cy = win.centerY()
        val R = H * 0.47f
        // Focus swings ±0.5 rad with a 6 s period and turns both the knurls and the aperture
        // marks.
        val focus = sin(2f * t * PI.toFloat() / 6f) * 0.5f  // 对焦环来回转
        // 两侧螺钉
        for (sx in floatArrayOf(win.left + H * 0.36f, win.right - 0.36f * H)) {
            p.color = 0xFF0A0A0A.toInt(); c.drawCircle(sx, cy, H * 0.1f, p)
            p.color = OPAQUE
            p.shader = RadialGradient(sx - H * 0.03f, cy - 0.03f * H, H * 0.1f,
                intArrayOf(0xFFF6F5F0.toInt(), 0xFF9A9994.toInt(), 0xFF4A4945.toInt()),
                floatArrayOf(0f, 0.6f, 1f), Shader.TileMode.CLAMP)
            c.drawCircle(sx, cy, 0.082f * H, p); p.shader = null
            line.color = 0xFF2A2A28.toInt(); line.strokeWidth = d * 0.8f
            c.drawLine(sx - H * 0.06f, H * 0.025f + cy, 0.06f * H + sx, cy - 0.025f * H, line)
        }
        // 镜身 + 对焦滚花
        p.color = OPAQUE
        p.shader = RadialGradient(cx, cy, R, intArrayOf(0xFF2A2A2A.toInt(), 0xFF111111.toInt()),
            null, Shader.TileMode.CLAMP)
        c.drawCircle(cx, cy, R, p); p.shader = null
        line.color = 0x55FFFFFF; line.strokeWidth = d * 0.6f
        // Forty ticks between 0.88 R and 0.99 R that turn with the focus angle.
        repeat(40) { i ->
            val ang = (i * 2 * PI / 40).toFloat() + focus
            c.drawLine(cx + R * 0.88f * cos(ang), R * 0.88f * sin(ang) + cy,
                0.99f * R * cos(ang) + cx, cy + 0.99f * R * sin(ang), line)
        }
        // 光圈环：金属渐变 + 沿环排列的光圈数字
        val R2 = R * 0.84f
        p.color = OPAQUE
        p.shader = LinearGradient(cx - R2, cy - R2, cx + R2, cy + R2,
            intArrayOf(0xFFF2F1EC.toInt(), 0xFF8C8B86.toInt(), 0xFFE0DFDA.toInt(), 0xFF5A5955.toInt()),
            floatArrayOf(0f, 0.4f, 0.7f, 1f), Shader.TileMode.CLAMP)
        c.drawCircle(cx, cy, R2, p); p.shader = null
        text.typeface = condensed; text.textSize = 0.13f * R
        text.color = 0xFF1A1A1A.toInt()
        val marks = arrayOf("2", "2.8", "4", "5.6", "8", "11", "16")
        // The seven marks are 0.26 rad apart (1.56 rad in all) and drift at 0.4 × the focus angle,
        // in the opposite direction to the knurls.
        marks.forEachIndexed { k, m ->
            val a = k * 0.26f + -2.670354f - 0.4f * focus
            c.save()
            // The text is drawn straight above the centre (−π/2); rotating by a + π/2 moves it to
            // angle a, with its baseline along the ring.
            c.rotate(Math.toDegrees(a + PI / 2).toFloat(), cx, cy)
            c.drawText(m, cx, cy - R2 * 0.8f, text)
            c.restore()
        }
        // 前镜片
        val gR = R * 0.64f
        p.color = 0xFF050608.toInt()
        // A slightly larger black disc makes a thin dark rim around the glass.
        c.drawCircle(cx, cy, 1.04f * gR, p)
        p.color = OPAQUE
        p.shader = RadialGradient(cx - gR * 0.25f, cy - 0.3f * gR, gR * 1.2f,
            intArrayOf(0xFF26364A.toInt(), 0xFF0A0E16.toInt(), 0xFF020305.toInt()),
            floatArrayOf(0f, 0.6f, 1f), Shader.TileMode.CLAMP)
        c.drawCircle(cx, cy, gR, p); p.shader = null
        // 镀膜反光：三道不同速度转动的彩色弧
        val spin = t * 0.7f
        line.strokeWidth = d * 1.3f
        val coats = intArrayOf(0x999B6BFF.toInt(), 0x7758E0A0, 0x77FFB050)
        // Three arcs at 82, 62 and 42 % of the glass radius, turning at 1, 1.4 and 1.8 × spin,
        // offset 70° apart and sweeping 60°, 50° and 40°.
        for (k in 0 until 3) {
            val r2 = gR * (0.82f - k * 0.2f)
            tmp.set(cx - r2, cy - r2, cx + r2, cy + r2)
            line.color = coats[k]
            c.drawArc(tmp, Math.toDegrees(((k * 0.4f + 1f) * spin).toDouble()).toFloat() + k * 70f,
                60f - k * 10f, false, line)
        }
        // 镜内光阑叶片的暗线
        line.color = 0x332A3A4A; line.strokeWidth = d * 0.6f
        // Six faint lines from 0.25 to 0.55 of the glass radius, bent 0.9 rad, turning slowly at
        // 0.2 × spin.
        repeat(6) { i2 ->
            val ang = (i2 * 2 * PI / 6).toFloat() + 0.2f * spin
            c.drawLine(gR * 0.25f * cos(ang) + cx, gR * 0.25f * sin(ang) + cy,
                0.55f * gR * cos(0.9f + ang) + cx, 0.55f * gR * sin(0.9f + ang) + cy, line)
        }
        // 窗格反光：一块倾斜的亮块带十字窗棂，左右轻晃
        val dx = cx - 0.45f * gR + 0.15f * gR * sin(t * 0.6f); val dy = cy - 0.42f * gR
        p.color = 0xBBFFFFFF.toInt()
        c.save(); c.rotate(-12f, dx, dy)
        tmp.set(dx - 0.16f * gR, dy - 0.12f * gR, 0.16f * gR + dx, 0.12f * gR + dy)
        c.drawRoundRect(tmp, d, d, p)
        line.color = 0xFF10141A.toInt(); line.strokeWidth = d * 0.7f
        c.drawLine(tmp.centerX(), tmp.top, tmp.centerX(), tmp.bottom, line)
        c.drawLine(tmp.left, tmp.centerY(), tmp.right, tmp.centerY(), line)
        c.restore()
        // 右下小光点
        glow(c, cx + gR * 0.4f, cy + 0.4f * gR, gR * 0.25f, 0x55FFFFFF)
    }

    // ── 场景九：漫画 ────────────────────────────────
    private fun comicScene(c: Canvas, t: Float) {
        // Layers from back to front: halftone dots, speed lines, the jagged burst, the centre star
        // with its highlight, and twinkling sparkles.
        val H = win.height(); val cx = win.centerX(); val cy = win.centerY()
        // A 1.4 s beat drives the dot size, the burst scale and, with a 0.6 phase lead, the star
        // size.
        val beat = sin(t * 2f * PI.toFloat() / 1.4f) * 0.5f + 0.5f  // 节拍
        // 网点：中间留白，越往两侧点越大，随节拍微微胀缩
        p.color = 0xFFFF6FA3.toInt()
        val dots = d * 4.2f
        var ny = win.top + d * 2f
        var row = 0
        while (ny < win.bottom) {
            // Alternate rows shift by half a dot spacing and rows sit 0.86 spacing apart, giving a
            // staggered grid.
            var nx = win.left + if (row % 2 == 0) 0f else dots / 2
            while (nx < win.right) {
                // Dots are zero within 35 % of the half-width from the centre and grow outward; at
                // 67.5 % the factor is 0.5, giving 0.5 × 1.8 dp × (0.75–1.0); dots under 0.25 dp
                // are skipped.
                val size = ((abs(nx - cx) / (win.width() / 2) - 0.35f) / 0.65f).coerceIn(0f, 1f) *
                    (beat * 0.25f + 0.75f) * 1.8f * d
                if (size > d * 0.25f) c.drawCircle(nx, ny, size, p)
                nx += dots
            }
            ny += 0.86f * dots; row++
        }
        // 速度线：从中心向外放射
        line.color = 0xFF1B1464.toInt()
        repeat(18) { i ->
            val ang = (i * 2 * PI / 18).toFloat() + 0.15f * t
            line.strokeWidth = d * (if (i % 3 == 0) 1.1f else 0.6f)
            // i × 7 % 3 cycles 0, 1, 2, so the 18 lines start at 0.55, 0.65 and 0.75 H in turn,
            // every third one thicker.
            val r0 = H * (i * 7 % 3 * 0.1f + 0.55f)
            // The y terms are scaled by 0.6, which flattens the lines into an ellipse; they end a
            // full width away, beyond the clip.
            c.drawLine(cos(ang) * r0 + cx, sin(ang) * r0 * 0.6f + cy,
                win.width() * cos(ang) + cx, win.width() * sin(ang) * 0.6f + cy, line)
        }
        // 爆炸框：锯齿星形，随节拍缩放
        val sc = beat * 0.06f + 1f
        path.reset()
        val spikes = 14
        // 28 points alternate between 0.46 and 0.32 H; x is stretched 1.35 ×, and a fixed ±6 %
        // wobble per point keeps the spikes uneven.
        for (i in 0 until spikes * 2) {
            val ang = (i * PI / spikes).toFloat() + 0.1f
            val rr = (if (i % 2 == 0) 0.46f else 0.32f) * H * sc * (sin(i * 1.7f) * 0.06f + 1f)
            val x = cos(ang) * rr * 1.35f + cx
            val y = sin(ang) * rr + cy
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        path.close()
        p.color = 0xFFFFE14A.toInt(); c.drawPath(path, p)
        line.color = 0xFF1B1464.toInt(); line.strokeWidth = d * 1.6f
        c.drawPath(path, line)
        // 中心的星：白底描边 + 黄色内星 + 高光点
        val tw = sin(t * 2f * PI.toFloat() / 1.4f + 0.6f) * 0.5f + 0.5f
        // The star grows from 0.30 to 0.34 H and rocks ±10° with a sine of about 5.7 s.
        val s = H * (0.04f * tw + 0.3f); val spin = sin(t * 1.1f) * 10f
        star(c, cx, cy, s, spin, 0xFFFFFFFF.toInt(), 0xFF1B1464.toInt())
        // ink 0 has zero alpha, so the inner yellow star has no outline.
        star(c, cx, cy, s * 0.72f, spin, 0xFFFFD23A.toInt(), 0)
        p.color = 0xCCFFFFFF.toInt()
        c.drawCircle(cx - 0.18f * s, cy - 0.22f * s, 0.12f * s, p)
        // 周围一闪一闪的四角星
        repeat(4) { i ->
            val life = (0.9f * t + i / 4f) % 1f
            val ang = i * 1.9f + 0.4f
            // Positions spread round an ellipse 0.33 w by 0.34 H at fixed angles 1.9 rad apart.
            val bx = cos(ang) * win.width() * 0.33f + cx
            val by = cy + sin(ang) * H * 0.34f
            val size = sin(life * PI.toFloat()) * 3f * d
            if (size > d * 0.3f) {
                path.reset()
                path.moveTo(bx, by - size)
                path.lineTo(size * 0.25f + bx, by - size * 0.25f)
                path.lineTo(bx + size, by); path.lineTo(size * 0.25f + bx, size * 0.25f + by)
                path.lineTo(bx, by + size); path.lineTo(bx - size * 0.25f, size * 0.25f + by)
                path.lineTo(bx - size, by); path.lineTo(bx - size * 0.25f, by - size * 0.25f)
                path.close()
                p.color = 0xFF1B1464.toInt(); c.drawPath(path, p)
            }
        }
    }

    /** 五角星：rot 为角度，ink 透明时不描边 */
    private fun star(c: Canvas, cx: Float, cy: Float, r: Float, rot: Float, fill: Int, ink: Int) {
        // Ten points 36° apart, starting straight up (−π/2) and turned by rot degrees, alternate
        // between r and 0.45 r.
        path.reset()
        val turn = Math.toRadians(rot.toDouble()).toFloat()
        repeat(10) { i ->
            val ang = (i * (PI / 5) - PI / 2).toFloat() + turn
            val rr = if (i % 2 == 0) r else 0.45f * r
            val px = cos(ang) * rr + cx; val py = sin(ang) * rr + cy
            if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
        }
        path.close()
        p.color = fill; c.drawPath(path, p)
        // Outlined only when ink has a non-zero alpha byte.
        if (ink ushr 24 != 0) { line.color = ink; line.strokeWidth = d * 1.5f; c.drawPath(path, line) }
    }

    // ── 场景十：格纹 ────────────────────────────────
    private fun latticeScene(c: Canvas, t: Float) {
        // Layers from back to front: a ruler along the centre line, the leader line, the blue
        // block with a drifting diamond pattern and a band of light, the sliding square, and the
        // spinning diamond.
        val H = win.height(); val w = win.width(); val cy = win.centerY()
        val ultra = 0xFF1F2BD0.toInt(); val ink = 0xFF121212.toInt()
        // 标尺：中线 + 每四格一长刻度
        line.color = ink; line.strokeWidth = d * 0.8f
        c.drawLine(H * 0.25f + win.left, cy, win.right - H * 0.25f, cy, line)
        line.strokeWidth = d * 0.6f
        var tx = win.left + H * 0.35f
        var k = 0
        // Ticks every 0.12 H; every fourth (k = 0, 4, 8, …) is twice as tall.
        while (tx < win.right - H * 0.3f) {
            c.drawLine(tx, cy - (if (k % 4 == 0) 0.1f * H else H * 0.05f), tx, cy, line)
            tx += 0.12f * H; k++
        }
        // 引线：头先伸出，尾随后收回
        val dk = t % 4.6f / 4.6f
        val head = ease((dk / 0.4f).coerceIn(0f, 1f))
        val tail = ease(((dk - 0.6f) / 0.35f).coerceIn(0f, 1f))
        // bx0 is the block's right edge (its left at 0.1 w plus its width 0.3 w), so the leader
        // line starts just to the right of the block.
        val bx0 = win.left + w * 0.1f + w * 0.3f
        val x0 = bx0 + 0.12f * H; val y0 = win.bottom - H * 0.1f
        val x1 = bx0 + H * 0.5f; val y1 = cy + 0.04f * H
        if (head > tail) {
            line.color = ink; line.strokeWidth = d * 0.9f
            c.drawLine(x0 + (x1 - x0) * tail, y0 + (y1 - y0) * tail,
                x0 + (x1 - x0) * head, y0 + (y1 - y0) * head, line)
        }
        // 群青方块：带投影，内部菱形格纹斜向漂移，一道光带横扫
        val bw = w * 0.3f; val bh = H * 0.66f
        val bx = win.left + w * 0.1f; val by = cy - bh / 2
        tmp.set(bx, by, bx + bw, by + bh)
        p.color = 0xFF8E93C8.toInt()
        // A lighter copy offset 2 dp down and right is drawn first as the block's shadow.
        c.drawRect(tmp.left + d * 2, tmp.top + d * 2, tmp.right + d * 2, tmp.bottom + d * 2, p)
        p.color = ultra
        c.drawRect(tmp, p)
        c.save(); c.clipRect(tmp)
        val cell = H * 0.11f
        // The pattern drifts diagonally by up to two cells, repeating every 4 s; two cells is one
        // full repeat, so it never jumps.
        val drift = t * 0.25f % 1f * cell * 2
        val sweep = t % 3.2f / 3.2f
        // The band of light crosses from 0.3 bw left of the block to 0.3 bw past it every 3.2 s.
        val lightX = tmp.left - 0.3f * bw + 1.6f * bw * sweep
        // Starting at −1 adds a row above the top; in Kotlin −1 % 2 is −1, so that row gets no
        // offset and the even rows get the one-cell shift.
        var row = -1
        var yy = tmp.top - cell * 2 + drift
        while (yy < tmp.bottom + cell * 2) {
            var xx = tmp.left - cell * 2 + drift + (if (row % 2 == 0) cell else 0f)
            while (xx < tmp.right + cell * 2) {
                // Weight 1 under the light, falling linearly to 0 at 0.28 bw; fill alpha grows
                // with its square (up to 0.55) and dot alpha from 0.35 to 0.95.
                val near = (1f - abs(xx - lightX) / (0.28f * bw)).coerceIn(0f, 1f)
                path.reset()
                path.moveTo(xx, yy - cell)
                path.lineTo(xx + cell, yy)
                path.lineTo(xx, yy + cell)
                path.lineTo(xx - cell, yy)
                path.close()
                if (near > 0f) {
                    p.color = alpha(0xFF9FB0FF.toInt(), near * 0.55f * near)
                    c.drawPath(path, p)
                }
                // The diamond outlines brighten from 0.55 to 0.9 alpha while pressed, on top of
                // the window shade from onDraw.
                line.color = alpha(0xFFFFFFFF.toInt(), if (pressed) 0.9f else 0.55f)
                line.strokeWidth = d * 0.6f
                c.drawPath(path, line)
                p.color = alpha(0xFFFFFFFF.toInt(), near * 0.6f + 0.35f)
                c.drawCircle(xx, yy, d * 0.7f, p)
                xx += cell * 2
            }
            yy += cell; row++
        }
        c.restore()
        line.color = ink; line.strokeWidth = d * 1.0f
        c.drawRect(tmp, line)
        // 小方块沿中线来回滑动
        val sk = t % 5f / 5f
        // One 5 s cycle: ease out over 0–0.4, hold at the far end to 0.5, ease back over 0.5–0.9,
        // then hold at the start.
        val along = if (sk < 0.4f) ease(sk / 0.4f)
            else if (sk < 0.5f) 1f
            else if (sk < 0.9f) 1f - ease((sk - 0.5f) / 0.4f)
            else 0f
        val sw = H * 0.24f
        // The square slides between 0.2 H right of the block and 0.5 H plus its own width short of
        // the window's right edge.
        val from = tmp.right + H * 0.2f
        val to = win.right - 0.5f * H - sw
        val sx = from + (to - from) * along
        p.color = ultra
        c.drawRect(sx, cy - sw / 2, sx + sw, cy + sw / 2, p)
        line.color = ink; line.strokeWidth = d * 0.8f
        c.drawRect(sx, cy - sw / 2, sx + sw, cy + sw / 2, line)
        // 右上旋转的菱形 + 中心点
        val ox = to + sw / 2
        val oy = win.top + 0.2f * H
        val os = 0.1f * H
        c.save()
        c.rotate(30f * t, ox, oy)
        path.reset()
        path.moveTo(ox, oy - os)
        path.lineTo(ox + os, oy)
        path.lineTo(ox, oy + os)
        path.lineTo(ox - os, oy)
        path.close()
        line.color = ultra; line.strokeWidth = d * 1.1f
        c.drawPath(path, line)
        c.restore()
        p.color = ultra
        c.drawCircle(ox, oy, d * 1.2f, p)
    }
}
