/*
 * A custom View that shows a sideways-scrolling two-row shelf of film cartridges and, once one is
 * picked, plays an interactive loading scene on a camera back drawn over the dimmed shelf. Each
 * frame, onDraw calls drawInside, which advances the gyro sway. Outside PICK it also rebuilds the
 * camera geometry with geo and steps the springs and the stage machine in update, then draws the
 * shelf, the camera back and the loose cartridge. onTouchEvent acts by stage: scrolling and
 * tapping in PICK, dragging the cartridge in SEAT, pulling the leader in THREAD; the other stages
 * run on timers. Results leave through the onLoaded, onSkip, onInspect, onTick and onLoadScene
 * callbacks, and every drawing helper shares one Paint.
 */
package org.raldavel.film.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.widget.OverScroller
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

/**
 * 胶卷墙：两排货架挂暗盒。
 * 选一卷 → 拖进片仓 → 拉片头到收片轴 → 关后门 → 淡出。
 */
class FilmWall(context: Context, private val names: List<String>, current: Int) : View(context) {

    /**
     * Display density; every size written as `n * d` is in dp and becomes pixels through this
     * factor.
     */
    private val d = context.resources.displayMetrics.density

    /** 陀螺仪 → 惯性晃动：yaw/tilt 带阻尼弹回 */
    private var yaw = 0f; private var yawVel = 0f
    private var tilt = 0f; private var tiltVel = 0f
    /**
     * Each gyroscope sample adds its rates to the sway velocities as an impulse: axis 1 drives yaw
     * (gain 0.05) and negated axis 0 drives tilt (gain 0.02). settle later springs both back to
     * rest, and the posted frame makes the sway visible even when nothing else animates.
     */
    private val gyro = object : SensorEventListener {
        override fun onSensorChanged(e: SensorEvent) {
            yawVel += e.values[1] * 0.05f; tiltVel += -e.values[0] * 0.02f; postInvalidateOnAnimation()
        }
        override fun onAccuracyChanged(s: Sensor, a: Int) {}
    }

    /**
     * The listener is registered only while attached; with no SensorManager or no gyroscope
     * nothing is registered and yaw/tilt stay at zero unless a tap adds a kick.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val sm = context.getSystemService(SensorManager::class.java) ?: return
        sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE)?.let { sm.registerListener(gyro, it, SensorManager.SENSOR_DELAY_GAME) }
    }

    /**
     * Unregistering before super keeps sensor callbacks from arriving after the view leaves the
     * window.
     */
    override fun onDetachedFromWindow() {
        context.getSystemService(SensorManager::class.java)?.unregisterListener(gyro)
        super.onDetachedFromWindow()
    }

    /**
     * Damped spring toward zero for yaw and tilt: velocity is updated first, then position from
     * the new velocity, and both are clamped (yaw ±1.1, tilt −0.05..0.34). Example: yaw 0.5,
     * yawVel 0, dt 0.016 gives yawVel −0.304 and yaw ≈ 0.495. Once every checked value falls under
     * 0.002, all four snap to exactly 0 and false is returned.
     */
    private fun settle(dt: Float): Boolean {            // 弹回并积分；返回是否还在晃
        val k = 38f; val c = 7.5f
        yawVel += (-k * yaw - c * yawVel) * dt; tiltVel += (-k * tilt - c * tiltVel) * dt
        yaw = (yaw + yawVel * dt).coerceIn(-1.1f, 1.1f); tilt = (tilt + tiltVel * dt).coerceIn(-0.05f, 0.34f)
        val moving = abs(yaw) > 0.002f || abs(yawVel) > 0.002f || abs(tilt) > 0.002f
        if (!moving) { yaw = 0f; yawVel = 0f; tilt = 0f; tiltVel = 0f }
        return moving
    }

    /** 阻尼弹簧：k 刚度，c 阻尼 */
    private class Spring(var x: Float, var k: Float, var c: Float) {
        var v = 0f; var target = x
        /**
         * Semi-implicit Euler: the velocity absorbs spring force and damping, then x moves by the
         * new velocity. Example: x 0, target 1, k 90, c 17, dt 0.016 gives v 1.44 and x ≈ 0.023.
         */
        fun step(dt: Float) { v += (-k * (x - target) - c * v) * dt; x += v * dt }
        /**
         * Jumps straight to a value with no motion left, used while a finger drags a value
         * directly.
         */
        fun set(value: Float) { x = value; target = value; v = 0f }
        /**
         * At rest when both the offset and the velocity are small; velocity is allowed eight times
         * the position tolerance.
         */
        fun still(eps: Float) = abs(x - target) < eps && abs(v) < eps * 8f
    }

    /**
     * Haptic or sound hook: true for heavy events (cartridge seated, leader caught, door latched)
     * and false for light clicks (selection, load start, perforation ticks).
     */
    var onTick: (Boolean) -> Unit = {}
    /**
     * Receives the selected index once, either at once in calm mode or after the reveal fade
     * finishes.
     */
    var onLoaded: (Int) -> Unit = {}
    var onSkip: () -> Unit = {}
    var onInspect: (String) -> Unit = {}
    /**
     * When set, load passes the selected index here and the built-in scene never starts; calm mode
     * is checked first and wins.
     */
    var onLoadScene: ((Int) -> Unit)? = null   // 设了就由外部接管装片转场

    /**
     * Single Paint shared by every draw call; each caller sets style, color or shader before
     * drawing and clears the shader afterwards so the next fill is not tinted.
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    private val face = Typeface.create("sans-serif-condensed", Typeface.BOLD)
    /**
     * Shaders built once and reused for the wall and padding fill (wallGrain) and the camera
     * covering (leather).
     */
    private val wallGrain = grain(0xFF2C2620.toInt(), 0xFF332C25.toInt(), 0xFF241F1A.toInt())   // 墙
    private val leather = grain(0xFF161617.toInt(), 0xFF212122.toInt(), 0xFF0C0C0D.toInt())      // 相机皮

    /* ── geometry ──────────────────────────────────────────── */
    private var scroll = 0f
    /**
     * Shelf layout in dp: side margin, title band height, shelf board thickness and column width.
     */
    private val padX = 56 * d
    private val head = 58 * d          // 顶部标题区
    private val plank = 16 * d         // 搁板厚度
    private val cellW = 86 * d

    /** 2 排书架：第 2i、2i+1 格叠在同一列。第 0 排是顶板下第一层。 */
    private fun rowH() = (innerH() - head - 10 * d) / 2
    /**
     * Centre x of cartridge i: indices 2c and 2c+1 share column c, so i / 2 picks the column.
     * Example: i = 5 gives column 2 and centre padX + 2.5·cellW − scroll.
     */
    private fun cxOf(i: Int) = padX + i / 2 * cellW + cellW / 2 - scroll
    /**
     * Base line of cartridge i: even indices stand on the upper board and odd ones on the lower
     * board, each at the board's top surface (row bottom minus plank).
     */
    private fun baseOf(i: Int) = head + (i % 2 + 1) * rowH() - plank

    /**
     * Index into names of the lifted cartridge, or −1 when none is chosen.
     */
    private var selected = -1
    /**
     * Pick-up progress 0..1, animated after a selection; it scales the dimming, raise and
     * enlargement of the chosen cartridge.
     */
    private var lift = 0f
    /**
     * Hit areas refreshed while drawing, so taps test against the last drawn frame; loadKey and
     * inspectKey are only refreshed while a cartridge is selected.
     */
    private val loadKey = RectF()
    private val skipKey = RectF()
    private val inspectKey = RectF()
    private var downX = 0f; private var downY = 0f; private var lastX = 0f
    private var moved = false
    /**
     * The tracker exists only between DOWN and UP in PICK; the scroller carries the fling after
     * release.
     */
    private var tracker: VelocityTracker? = null; private val scroller = OverScroller(context)

    init {
        isClickable = true
        contentDescription = "胶卷墙：选一卷胶卷，装进相机"
        // 初始滚到当前那卷所在的列
        if (current in names.indices) post {
            // Posted so it runs after layout, when innerW is known. It centres the current
            // cartridge's column and clamps to the scroll range. Example: current 6, cellW 172,
            // padX 112, innerW 1000 gives 3·172 − 500 + 112 + 86 = 214.
            scroll = (current / 2 * cellW - innerW() / 2f + padX + cellW / 2).coerceIn(0f, maxScroll())
        }
    }

    /* ── loading sequence ──────────────────────────────────── */
    private enum class Stage { PICK, OPEN, SEAT, THREAD, CLOSE, REVEAL }
    /**
     * Loading steps in order; update advances OPEN → SEAT → THREAD → CLOSE → REVEAL, and PICK is
     * left only through load.
     */
    private var stage = Stage.PICK
    /**
     * Scene blend 0..1; drawInside uses it to shrink the shelf, dim it and raise the camera.
     */
    private val scene = Spring(0f, 70f, 15f)         // 0 = 货架，1 = 相机背面
    /**
     * Inner frame of the camera body in pixels, rebuilt by geo.
     */
    private val rr = RectF()                         // 机身内框
    private var fh = 0f; private var chamberCx = 0f; private var chamberR = 0f
    private var seatH = 0f; private var seatCx = 0f; private var seatBase = 0f
    private var spoolCx = 0f; private var spoolR = 0f; private var lipX = 0f
    private var fy0 = 0f
    /**
     * Door angle in degrees, 0 closed and 88 open; update steps it as a spring except in CLOSE and
     * REVEAL, where CLOSE writes door.x directly.
     */
    private val door = Spring(0f, 46f, 8.5f)         // 后门角度，0=关 88=开
    /**
     * Screen-shake amplitude in pixels, set on seating and latching and decayed every frame.
     */
    private var hingeX = 0f; private var doorW = 0f; private var shake = 0f
    private val cartX = Spring(0f, 90f, 17f)
    private val cartY = Spring(0f, 90f, 17f)
    private val cartH = Spring(0f, 90f, 17f)         // 暗盒高度
    /**
     * seating becomes true on release over the chamber and blocks further drags; seated becomes
     * true when the cartridge reaches the base line.
     */
    private var seated = false; private var seating = false
    /**
     * Leader position as a fraction of the lip-to-spool distance; 0.1 is the rest position it
     * springs back to.
     */
    private val pull = Spring(0.1f, 120f, 17f)       // 片头拉出比例
    /**
     * Vertical offset of the leader tip that follows the finger.
     */
    private val tipDy = Spring(0f, 140f, 14f)        // 片头手指上下偏差
    private var pullHeld = false; private var caught = false
    private var spoolTurn = 0f; private var lastPerf = 0
    private var tension = 0f                         // 片带紧度 0..1
    /**
     * clock counts seconds in CLOSE and normalised progress in REVEAL; done makes onLoaded fire
     * once; latched makes the latch tick fire once.
     */
    private var clock = 0f; private var done = false; private var latched = false

    /** 0..1 → 0..1 平滑步进 */
    private fun smooth(x: Float): Float { val c = x.coerceIn(0f, 1f); return c * c * (3 - 2 * c) }

    /** 设计毫米 → 画布像素；k 为统一缩放 */
    private var k = 1f; private var bw = 0f; private var bh = 0f; private var bl = 0f; private var bt = 0f
    /**
     * Convert design millimetres into canvas pixels: scale by k, then offset by the body's left
     * (bl) or top (bt).
     */
    private fun mx(mm: Float) = bl + k * mm;  private fun my(mm: Float) = bt + k * mm

    /**
     * Fits a 144×96 mm body into 64 % of the width or into the height minus 96dp, whichever is
     * tighter, then centres it with a 10dp downward shift. Example: w 1000, h 800, d 2 gives k =
     * min(4.44, 5.43) = 4.44, bw 640, bh ≈ 427, bl 180.
     */
    private fun geo() {
        val w = innerW().toFloat();  val h = innerH().toFloat()
        k = minOf(w * .64f / 144f, (h - 96 * d) / 112f)     // 机身 144×96mm
        bw = k * 144f; bh = k * 96f
        bl = (w - bw) / 2f;  bt = 10 * d + (h - bh) / 2f
        rr.set(mx(6f), my(12f), mx(138f), my(84f))
        // The door hinges on the body's left edge and spans its whole width.
        hingeX = bl; doorW = bw
        fh = k * 35f; fy0 = my(32.5f)       // 35mm 片宽
        // chamberR is used as an x coordinate: it is the right edge of the cartridge chamber
        // rectangle in drawBack.
        chamberCx = mx(23f); chamberR = mx(37f)
        seatH = k * 46f; seatCx = chamberCx; seatBase = my(73f)
        // The leader exit sits right of seatCx by 0.56·seatH·(0.5 + 0.17); the film strip starts
        // there and the pull fraction is measured from it.
        lipX = seatCx + seatH * 0.56f / 2 + seatH * 0.56f * 0.17f     // 片头出口
        spoolR = k * 8.5f;  spoolCx = mx(122f)
    }

    /** 皮纹贴底 + 对角明暗 */
    private fun leatherette(canvas: Canvas, r: RectF, radius: Float) {
        p.style = Paint.Style.FILL
        p.shader = leather
        canvas.drawRoundRect(r, radius, radius, p)
        p.shader = LinearGradient(r.left, r.top, r.right, r.bottom,
            intArrayOf(0x14FFFFFF, 0, 0x40000000), null, Shader.TileMode.CLAMP)
        canvas.drawRoundRect(r, radius, radius, p)
        p.shader = null
    }

    /** 金属导轨：竖向渐变 + 横向镜面高光 + 底边暗线 */
    private fun rail(canvas: Canvas, l: Float, t: Float, r: Float, b: Float) {
        p.style = Paint.Style.FILL
        p.shader = LinearGradient(0f, t, 0f, b,
            intArrayOf(0xFFDCDBD6.toInt(), 0xFFA9A8A3.toInt(), 0xFF76756F.toInt(), 0xFF4C4B47.toInt()),
            floatArrayOf(0f, .35f, .7f, 1f), Shader.TileMode.CLAMP)
        canvas.drawRect(l, t, r, b, p)
        p.shader = LinearGradient(l, 0f, r, 0f,
            intArrayOf(0x00FFFFFF, 0x50FFFFFF, 0x00FFFFFF),
            floatArrayOf(0f, .3f + Skin.tiltX * .2f, .75f), Shader.TileMode.CLAMP)
        // The highlight covers 15 % to 42 % of the rail's height.
        canvas.drawRect(l, t + (b - t) * .15f, r, t + (b - t) * .42f, p)   // 顶上那道镜面高光
        p.shader = null
        p.color = 0xB3000000.toInt(); canvas.drawRect(l, b - k * .35f, r, b, p)
    }

    /** 实心元件：底色 + 光泽 */
    private fun upright(canvas: Canvas, l: Float, t: Float, r: Float, b: Float,
                        color: Int, gloss: Float, spec: Float, radius: Float = 0f) {
        p.style = Paint.Style.FILL; p.color = color
        if (radius > 0f) canvas.drawRoundRect(l, t, r, b, radius, radius, p)
        else canvas.drawRect(l, t, r, b, p)
        FilmLabel.lit(canvas, p, l, t, r, b, gloss, spec, .45f, radius)
    }

    /* ═══ 相机：从后门看 ═══════════════ */
    private fun drawBack(canvas: Canvas) {
        // 机身底板 + 投影
        p.shader = null; p.style = Paint.Style.FILL; p.color = 0xFF000000.toInt()
        // Shadow layer only for the black base plate; it is cleared at once so later fills cast no
        // shadow.
        p.setShadowLayer(18 * d, 0f, 10 * d, 0xC8000000.toInt())
        canvas.drawRoundRect(bl, bt, bl + bw, bt + bh, k * 7f, k * 7f, p)
        p.clearShadowLayer()

        // ❶ 左上拨盘
        upright(canvas, mx(14f), my(-9f), mx(32f), my(-1f), 0xFF2A2A2C.toInt(), 12f, .35f, k * 1.2f)
        upright(canvas, mx(21.5f), my(-12f), mx(24.5f), my(-9f), 0xFF8D8C87.toInt(), 8f, .5f)

        // ❷ 顶部中间的梯形棱
        path.reset()
        path.moveTo(mx(52f), my(-.5f))
        path.lineTo(mx(58f), my(-15f))
        path.lineTo(mx(86f), my(-15f))
        path.lineTo(mx(92f), my(-.5f))
        path.close()
        p.color = 0xFF1D1D1F.toInt(); canvas.drawPath(path, p)
        p.shader = LinearGradient(mx(52f), 0f, mx(92f), 0f,
            intArrayOf(0x30FFFFFF, 0, 0x55000000), null, Shader.TileMode.CLAMP)
        canvas.drawPath(path, p); p.shader = null
        p.color = 0x40FFFFFF; canvas.drawRect(mx(58.5f), my(-15f), mx(85.5f), my(-14.5f), p)

        // ❸ 右上两颗按键
        upright(canvas, mx(102f), my(-7f), mx(122f), my(-1f), 0xFF2C2C2E.toInt(), 10f, .3f, k * 1f)
        upright(canvas, mx(126f), my(-6f), mx(136f), my(-1f), 0xFFA5A49F.toInt(), 8f, .55f, k * 1f)
        // 顶沿金属条
        p.shader = LinearGradient(0f, my(-1.5f), 0f, my(2f),
            intArrayOf(0xFFE8E7E2.toInt(), 0xFFB5B4AF.toInt(), 0xFF6F6E69.toInt()),
            null, Shader.TileMode.CLAMP)
        canvas.drawRoundRect(mx(3f), my(-1.5f), mx(141f), my(2.5f), k * 1.2f, k * 1.2f, p)
        p.shader = null
        // ❸′ 皮面
        leatherette(canvas, RectF(bl, bt, bl + bw, bt + bh), k * 7f)
        p.color = 0xFF0B0B0C.toInt()                  // 底沿暗带
        canvas.drawRect(mx(2f), my(90f), mx(142f), my(91f), p)

        // ❹ 内框
        p.color = 0xFF050506.toInt()
        canvas.drawRoundRect(rr.left - k * 2.2f, rr.top - k * 2.2f, rr.right + k * 2.2f, rr.bottom + k * 2.2f,
            k * 3.5f, k * 3.5f, p)
        // Grain shader at alpha 70 over the near-black frame; alpha is reset to 255 before the
        // next fill.
        p.shader = wallGrain; p.alpha = 70
        canvas.drawRoundRect(rr.left - k * 2.2f, rr.top - k * 2.2f, rr.right + k * 2.2f, rr.bottom + k * 2.2f,
            k * 3.5f, k * 3.5f, p)
        p.alpha = 255; p.shader = null
        p.color = 0xFF121214.toInt(); canvas.drawRoundRect(rr, k * 2.5f, k * 2.5f, p)

        // ❺ 暗盒仓（左）
        p.shader = LinearGradient(mx(9f), 0f, chamberR, 0f,
            intArrayOf(0xFF020203.toInt(), 0xFF0A0A0B.toInt(), 0xFF1C1C1F.toInt(), 0xFF0A0A0B.toInt()),
            floatArrayOf(0f, .35f, .82f, 1f), Shader.TileMode.CLAMP)
        canvas.drawRoundRect(mx(9f), my(15f), chamberR, my(81f), k * 3f, k * 3f, p)
        p.shader = null
        upright(canvas, mx(19f), my(78f), mx(27f), my(80.5f), 0xFF3A3A3C.toInt(), 10f, .3f)
        // ❻ 快门幕：5 片叶
        p.color = 0xFF060607.toInt()
        canvas.drawRoundRect(mx(50f), my(35f), mx(94f), my(65f), k * 1.5f, k * 1.5f, p)
        // Five shutter slats, each 24/5 mm tall, with a light top line and a dark bottom line.
        repeat(5) { i ->
            val top = my(38f + i * 24f / 5); val bot = my(38f + (i + 1) * 24f / 5)
            p.shader = LinearGradient(0f, top, 0f, bot,
                intArrayOf(0xFF3A3B3F.toInt(), 0xFF26272A.toInt(), 0xFF1B1C1E.toInt()), null, Shader.TileMode.CLAMP)
            canvas.drawRect(mx(54f), top, mx(90f), bot, p); p.shader = null
            p.color = 0x2EFFFFFF; canvas.drawRect(mx(54f), top, mx(90f), top + k * .3f, p)   // 每片顶边高光
            p.color = 0x99000000.toInt(); canvas.drawRect(mx(54f), bot - k * .4f, mx(90f), bot, p)
        }
        // A fading dark band over the top 4 mm of the slats.
        p.shader = LinearGradient(0f, my(38f), 0f, my(42f), 0x99000000.toInt(), 0, Shader.TileMode.CLAMP)
        canvas.drawRect(mx(54f), my(38f), mx(90f), my(42f), p); p.shader = null
        // ❼ 导轨
        rail(canvas, mx(44f), my(30.5f), mx(100f), my(33.8f))
        rail(canvas, mx(44f), my(66.2f), mx(100f), my(69.5f))
        rail(canvas, mx(50f), my(35.2f), mx(94f), my(36.6f))
        rail(canvas, mx(50f), my(63.4f), mx(94f), my(64.8f))
        // ❽ 四角螺丝
        for (px in listOf(46f, 98f)) for (py in listOf(28.6f, 71.4f)) {
            upright(canvas, mx(px - 1.2f), my(py - 1.2f), mx(px + 1.2f), my(py + 1.2f),
                0xFF7B7A75.toInt(), 8f, .4f, k * 1.2f)
            p.color = 0xFF1D1D1F.toInt()                                   // 螺丝槽
            canvas.drawRect(mx(px - .9f), my(py - .15f), mx(px + .9f), my(py + .15f), p)
        }

        // ❾ 收片仓（右）
        p.shader = LinearGradient(mx(109f), 0f, mx(136f), 0f,
            intArrayOf(0xFF1A1A1C.toInt(), 0xFF09090A.toInt(), 0xFF020203.toInt()),
            null, Shader.TileMode.CLAMP)
        canvas.drawRoundRect(mx(109f), my(15f), mx(136f), my(81f), k * 3f, k * 3f, p)
        p.shader = null
        // 收片轴：上下端盖 + 轴身
        upright(canvas, spoolCx - spoolR - k * 1.5f, my(25f), spoolCx + spoolR + k * 1.5f, my(28.5f),
            0xFF4A4A4D.toInt(), 9f, .35f)
        upright(canvas, spoolCx - spoolR - k * 1.5f, my(71.5f), spoolCx + spoolR + k * 1.5f, my(75f),
            0xFF4A4A4D.toInt(), 9f, .35f)
        upright(canvas, spoolCx - spoolR, my(28.5f), spoolCx + spoolR, my(71.5f),
            0xFF8B8A85.toInt(), 9f, .6f)
        // Four grooves 90° apart on a turning cylinder: x = centre + R·sin(angle), and the width
        // is scaled by cos(angle) for foreshortening.
        p.color = 0xCC0A0A0B.toInt()                                // 轴上 4 道槽，随 spoolTurn 转
        repeat(4) { i ->
            val sx = spoolCx + spoolR * sin(spoolTurn + i * PI.toFloat() / 2f)
            // Only grooves facing the viewer (cos > 0.05) are drawn.
            if (cos(spoolTurn + i * PI.toFloat() / 2f) > .05f)                  // 仅前半圈画
                canvas.drawRect(sx - k * 1.2f * cos(spoolTurn + i * PI.toFloat() / 2f), my(33f),
                    sx + k * 1.2f * cos(spoolTurn + i * PI.toFloat() / 2f), my(67f), p)
        }
        // 输片齿轮：金属轴 + 8 颗齿
        val axL = mx(100.5f); val axR = mx(107.5f)
        upright(canvas, axL, my(29.5f), axR, my(70.5f), 0xFF7F7E79.toInt(), 9f, .55f)
        // Sprocket angle: it turns 1.4 times as fast as the spool, plus the leader's travel
        // divided by the sprocket radius (k·3.5), so teeth roll along with the pulled film.
        val wind = spoolTurn * 1.4f + pull.x * (spoolCx - lipX) / (k * 3.5f)
        // Eight teeth 45° apart, projected and culled like the spool grooves, at the top and
        // bottom film edges.
        repeat(8) { i ->
            val wx = axL + (axR - axL) / 2f + k * 3.5f * sin(wind + i * PI.toFloat() / 4f)
            if (cos(wind + i * PI.toFloat() / 4f) > .1f) {
                p.color = 0xFFCFCEC9.toInt()
                canvas.drawRect(wx - k * .75f * cos(wind + i * PI.toFloat() / 4f), my(33.8f),
                    wx + k * .75f * cos(wind + i * PI.toFloat() / 4f), my(36.2f), p)
                canvas.drawRect(wx - k * .75f * cos(wind + i * PI.toFloat() / 4f), my(63.8f),
                    wx + k * .75f * cos(wind + i * PI.toFloat() / 4f), my(66.2f), p)
                // The right part of each visible tooth is shaded darker.
                p.color = 0x66000000
                canvas.drawRect(wx + k * .225f * cos(wind + i * PI.toFloat() / 4f), my(33.8f), wx + k * .75f * cos(wind + i * PI.toFloat() / 4f), my(36.2f), p)
                canvas.drawRect(wx + k * .225f * cos(wind + i * PI.toFloat() / 4f), my(63.8f), wx + k * .75f * cos(wind + i * PI.toFloat() / 4f), my(66.2f), p)
            }
        }
        // ❿ 片带
        if (stage.ordinal >= Stage.THREAD.ordinal) drawFilm(canvas)
        // ⓫ 已落位的暗盒 + 回片杆
        if (seated) {
            CartridgeSprites.draw(canvas, cartX.x, cartY.x, cartH.x, names[selected]) { postInvalidateOnAnimation() }
            upright(canvas, chamberCx - k * 1.4f, my(15f), chamberCx + k * 1.4f,
                cartY.x - cartH.x + k * 2.5f, 0xFFA5A49F.toInt(), 8f, .5f)
        }

        // 内框上沿、左沿的阴影
        p.shader = LinearGradient(0f, rr.top, 0f, rr.top + k * 6f, 0xCC000000.toInt(), 0, Shader.TileMode.CLAMP)
        canvas.drawRect(rr.left, rr.top, rr.right, rr.top + k * 6f, p)
        p.shader = LinearGradient(rr.left, 0f, rr.left + k * 4f, 0f, 0x99000000.toInt(), 0, Shader.TileMode.CLAMP)
        canvas.drawRect(rr.left, rr.top, rr.left + k * 4f, rr.bottom, p); p.shader = null

        // ⓬ 后门（最后画：盖住一切）
        drawDoor(canvas)
    }

    private fun drawFilm(canvas: Canvas) {
        // The tip moves linearly from lipX toward spoolCx with pull, never closer to the lip than
        // 4 %.
        val traceX = spoolCx - lipX
        val tipX = lipX + traceX * pull.x.coerceIn(.04f, 1f); val ty = fy0 + fh / 2
        // Sag shrinks as tension rises and grows in over the first half of the pull.
        val sag = (1 - tension) * fh * .08f * smooth(pull.x * 2f)   // 越绷越直
        // After the catch the cut leader segment moves right with spool rotation
        // (spoolTurn·spoolR·1.6), pulling the taper past the spool.
        val blockX = tipX + (if (caught) spoolTurn * spoolR * 1.6f else 0f)
        val blockLen = k * 22f                              // 片头斜切段
        val n = 26
        // 片带中线：下垂 + 片头手指偏移
        fun cy(u: Float) = (1 - u) * u * 2 * (2 * sag + tipDy.x * .4f) + ty + u * u * tipDy.x
        path.reset()
        for (i in 0..n) {
            val u = i / n.toFloat(); val x = lipX + (tipX - lipX) * u
            // The top edge drops by up to 0.46·fh over 0.4 of blockLen starting blockLen before
            // blockX, so the strip narrows into the tapered leader near the tip.
            val y = cy(u) - fh / 2 + smooth((x - (blockX - blockLen)) / (blockLen * .4f)) * fh * .46f
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        // The bottom edge is walked back from tip to lip so path.close() yields one filled
        // outline.
        for (i in n downTo 0) {
            val u = i / n.toFloat(); val x = lipX + (tipX - lipX) * u
            path.lineTo(x, cy(u) + fh / 2)
        }
        path.close()
        p.style = Paint.Style.FILL; p.color = 0xFF5A3A22.toInt()      // 片基
        // A looser strip gets a larger, lower shadow; at full tension the blur is 2dp and the
        // offset 1.5dp.
        p.setShadowLayer((2 + 5 * (1 - tension)) * d, 1.5f * d, (1.5f + 3.5f * (1 - tension)) * d, 0xB0000000.toInt())
        canvas.drawPath(path, p); p.clearShadowLayer()
        // Frames and perforations are clipped to the strip outline.
        canvas.save(); canvas.clipPath(path)
        // Start x of the frame pattern, one pitch before the lip. After the catch its phase
        // follows spool travel so frames appear to feed; before it, it follows the tip distance.
        val pitch = k * 4.75f; var bx = lipX - pitch + (if (caught) (spoolTurn * spoolR) % pitch else (tipX - lipX) % pitch - pitch * .8f)
        while (bx < tipX + pitch) {               // 画面带 + 上下齿孔
            // Since x is linear in u, this maps a frame's x back to u so holes follow the sagging
            // centre line.
            val holeC = ((bx - lipX) / (tipX - lipX)).coerceIn(0f, 1f)
            val ypn = cy(holeC)
            p.color = 0xFF3B2516.toInt(); canvas.drawRect(bx, ypn - fh * .31f, bx + pitch + 1f, ypn + fh * .31f, p)
            p.color = 0xFF100B07.toInt()
            canvas.drawRoundRect(bx + k * .6f, ypn - fh * .455f, bx + k * 2.6f, ypn - fh * .395f, k * .4f, k * .4f, p)
            canvas.drawRoundRect(bx + k * .6f, ypn + fh * .395f, bx + k * 2.6f, ypn + fh * .455f, k * .4f, k * .4f, p)
            bx += pitch
        }
        // 片带上一道随倾斜移动的反光
        val ax = lipX + (tipX - lipX) * (.3f + Skin.tiltX * .2f)
        p.shader = LinearGradient(ax - k * 9f, 0f, ax + k * 9f, 0f,
            intArrayOf(0x00FFE4C0, Color.argb((40 + 50 * (1 - tension)).toInt(), 255, 228, 192), 0x00FFE4C0), null, Shader.TileMode.CLAMP)
        canvas.drawRect(ax - k * 9f, fy0 - fh, ax + k * 9f, fy0 + fh * 2f, p); p.shader = null
        canvas.restore()
        if (caught) drawWrap(canvas)
    }

    /** 收片轴上绕着的片圈 */
    private fun drawWrap(canvas: Canvas) {
        // Completed spool turns; nothing is drawn before the spool starts turning.
        val turns = spoolTurn / (PI.toFloat() * 2f)
        if (turns <= 0f) return
        // The wrap's visible width reaches full after 1/1.3 ≈ 0.77 turns.
        val width = (turns * 1.3f).coerceAtMost(1f)
        // The wrap grows k·0.25 thicker per turn, capped at 4 turns.
        val thick = spoolR + k * .25f * turns.coerceAtMost(4f)
        val left = spoolCx - thick; val top = fy0; val right = left + thick * 2f * width; val bottom = fy0 + fh
        p.style = Paint.Style.FILL; p.color = 0xFF5A3A22.toInt()
        canvas.drawRect(left, top, right, bottom, p)
        canvas.save()
        canvas.clipRect(left, top, right, bottom)
        // 齿孔
        p.color = 0xFF100B07.toInt()
        // Ten perforations around the wrap, projected and culled by cos like the spool grooves.
        repeat(10) { i ->
            val a = spoolTurn * 1.0f + i * PI.toFloat() * 2f / 10
            val sx = spoolCx + thick * sin(a)
            if (cos(a) > .05f) {
                canvas.drawRect(sx - k * cos(a), top + fh * .045f, sx + k * cos(a), top + fh * .105f, p)
                canvas.drawRect(sx - k * cos(a), bottom - fh * .105f, sx + k * cos(a), bottom - fh * .045f, p)
            }
        }
        p.color = 0xFF3B2516.toInt()
        canvas.drawRect(left, top + fh * .19f, right, bottom - fh * .19f, p)
        canvas.restore()
        // Cylinder shading over the full wrap diameter, even while the wrap is only partly drawn.
        FilmLabel.lit(canvas, p, left, top, left + thick * 2f, bottom, 14f, .45f, .5f)   // 圆柱明暗
        p.color = 0x99000000.toInt(); canvas.drawRect(left, top, left + k * .4f, bottom, p)
    }

    /** 后门：铰链在左，按角度横向压缩 */
    private fun drawDoor(canvas: Canvas) {
        // The angle is capped at 89.3°, so cos stays just above zero.
        val a = Math.toRadians(min(door.x, 89.3f).toDouble())
        val shut = cos(a).toFloat()                 // 1 全闭 → 0 全开
        // Nothing is drawn once the projected width is under 1 pixel. Example: door.x 60 gives
        // shut 0.5, so right = hingeX + doorW/2.
        if (doorW * shut < 1f) return
        val top = my(6f); val bottom = my(90f); val right = hingeX + doorW * shut
        p.style = Paint.Style.FILL
        // 门边投影：门越开越宽
        p.shader = LinearGradient(right, 0f, right + 30f * k * sin(a).toFloat() + 2f * k, 0f,
            android.graphics.Color.argb((210f * shut).toInt(), 0, 0, 0), 0, Shader.TileMode.CLAMP)
        canvas.drawRect(right, rr.top, right + 30f * k * sin(a).toFloat() + 2f * k, rr.bottom, p)
        p.shader = null
        val face = RectF(hingeX, top, right, bottom)
        leatherette(canvas, face, k * 6f * shut)            // 皮面
        // Turned-away darkening grows with sin², up to alpha 90 at right angles.
        p.color = android.graphics.Color.argb((90f * sin(a) * sin(a)).toInt(), 0, 0, 0)
        canvas.drawRoundRect(face, k * 6f * shut, k * 6f * shut, p)
        p.style = Paint.Style.STROKE; p.strokeWidth = .6f * k; p.color = 0xFF2A2A2C.toInt()
        canvas.drawRoundRect(face.left + k * 1.2f * shut, face.top + k * 1.2f,
            face.right - k * 1.2f * shut, face.bottom - k * 1.2f, k * 5f * shut, k * 5f * shut, p)
        p.style = Paint.Style.FILL
        // The memo window and latch are drawn only while the door is less than 60° open (shut >
        // 0.5).
        if (shut > .5f) {
            // 备忘窗：锁上或门几乎关上后露出片盒标签
            val kx1 = hingeX + 104f * k * shut; val kx2 = hingeX + 128f * k * shut
            val ky1 = my(38f); val ky2 = my(58f)
            upright(canvas, kx1 - k * 1.5f * shut, ky1 - k * 1.5f, kx2 + k * 1.5f * shut, ky2 + k * 1.5f,
                0xFFA5A49F.toInt(), 8f, .45f, k * 1f)
            // The label shows once latched or while the door is nearly shut (under 5°); otherwise
            // the window stays dark.
            if (latched || door.x < 5f) {
                val look = FilmLabel.of(names[selected])
                p.color = look.base; canvas.drawRect(kx1, ky1, kx2, ky2, p)
                p.color = look.band; canvas.drawRect(kx1, ky1, kx2, ky1 + (ky2 - ky1) * .26f, p)
                write(look.title, (kx1 + kx2) / 2, ky1 + (ky2 - ky1) * .62f, 8f, look.ink, Paint.Align.CENTER, canvas)
                write(look.iso, (kx1 + kx2) / 2, ky1 + (ky2 - ky1) * .92f, 9f, look.ink, Paint.Align.CENTER, canvas)
                p.color = 0x22FFFFFF; canvas.drawRect(kx1, ky1, kx2, ky1 + (ky2 - ky1) * .45f, p)
            } else { p.color = 0xFF0C0C0D.toInt(); canvas.drawRect(kx1, ky1, kx2, ky2, p) }
            // 门扣
            p.color = 0xFF1B1B1D.toInt()
            canvas.drawRoundRect(right - k * 6f * shut, my(44f), right - k * 2f * shut, my(56f), k * 1f, k * 1f, p)
        }
        // 关门后一道扫光
        if (stage == Stage.CLOSE && clock in .85f..1.45f) {
            val t = (clock - .85f) / .6f
            val x = face.left + face.width() * (-.2f + 1.4f * t)
            canvas.save(); canvas.clipRect(face)
            p.shader = LinearGradient(x - 50f * k, 0f, x + 50f * k, 0f,
                intArrayOf(0x00FFFFFF, 0x1CFFFFFF, 0x00FFFFFF), null, Shader.TileMode.CLAMP)
            canvas.rotate(-18f, x, face.centerY())
            canvas.drawRect(x - 50f * k, face.top - 60f * k, x + 50f * k, face.bottom + 60f * k, p)
            canvas.restore(); p.shader = null
        }
        // 合页轴
        upright(canvas, hingeX - k * 1.2f, my(10f), hingeX + k * 1.2f, my(86f), 0xFF8D8C87.toInt(), 8f, .5f)
    }

    /**
     * Called by View during drawing; copies the fling position into scroll, clamped to the valid
     * range.
     */
    override fun computeScroll() {
        if (scroller.computeScrollOffset()) scroll = scroller.currX.toFloat().coerceIn(0f, maxScroll())
    }
    /**
     * Column count is names.size rounded up over two. Example: 7 names give 4 columns, so max =
     * 4·cellW + 2·padX − innerW, floored at 0.
     */
    private fun maxScroll() = max(0f, ((names.size + 1) / 2 * cellW + padX * 2 - innerW()))

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            // Records the touch start; moved stays false until the finger leaves an 8dp slop
            // circle.
            MotionEvent.ACTION_DOWN -> { downX = e.x; downY = e.y; lastX = e.x; moved = false
                when (stage) {
                    // A new touch stops any fling and starts velocity tracking.
                    Stage.PICK -> { scroller.forceFinished(true); tracker = VelocityTracker.obtain().also { it.addMovement(e) } }
                    // Grab test: x within half the cartridge height of its centre, y from 20dp
                    // above its top (cartY − cartH) to 20dp below its base. The grab offset keeps
                    // the cartridge under the finger at the same spot.
                    Stage.SEAT -> if (!seating && abs(e.x - cartX.x) < cartH.x * .5f && e.y < cartY.x + 20 * d && e.y > cartY.x - cartH.x - 20 * d) {
                        dragCart = true; grabX = cartX.x - e.x; grabY = cartY.x - e.y
                    }
                    // The leader can be grabbed anywhere in a box from 30dp left of the lip to
                    // 40dp right of the spool, 30dp around the film band.
                    Stage.THREAD -> if (!caught && e.x > lipX - 30 * d && e.x < spoolCx + 40 * d && e.y > fy0 - 30 * d && e.y < fy0 + fh + 30 * d)
                        pullHeld = true
                    else -> {}
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (hypot(e.x - downX, e.y - downY) > 8 * d) moved = true
                if (stage == Stage.PICK) {
                    // Scroll follows the finger only after the slop, so a tap does not nudge the
                    // shelf.
                    tracker?.addMovement(e); if (moved) scroll = (scroll - (e.x - lastX)).coerceIn(0f, maxScroll())
                } else if (dragCart) {
                    // Set, not a target, so the cartridge tracks the finger exactly; update skips
                    // stepping these springs while dragCart is true.
                    cartX.set(e.x + grabX); cartY.set(e.y + grabY)
                    // The cartridge is drawn 4 % larger at the seat and up to 12 % larger half a
                    // body width away.
                    val far = (hypot(cartX.x - seatCx, cartY.x - seatBase) / (bw * .5f)).coerceIn(0f, 1f)
                    cartH.set(seatH * (1.04f + .08f * far))
                } else if (pullHeld) {
                    val raw = ((e.x - lipX) / (spoolCx - lipX)).coerceIn(.06f, 1.1f)
                    // Resistance past 45 %: further travel counts at 72 %. Example: raw 1.1 gives
                    // 0.45 + 0.65·0.72 ≈ 0.918, and the catch at 0.8 needs raw ≈ 0.936.
                    pull.set(if (raw < .45f) raw else .45f + (raw - .45f) * .72f)   // 过半后越拉越重
                    // The tip follows finger height within ±0.34·fh, damped as the pull grows (70
                    // % less at full pull).
                    tipDy.set(((e.y - (fy0 + fh / 2)).coerceIn(-fh * .34f, fh * .34f)) * (1 - pull.x * .7f))
                    // Tension is 0 up to pull 0.3 and eases to 0.7 at pull 0.8; update raises it
                    // to 1 after the catch.
                    tension = smooth((pull.x - .3f) / .5f) * .7f
                    // Perforation counter along the pulled length (one step per 0.135·fh); a tick
                    // is sent per step only past 62 % pull.
                    val perf = (pull.x * (spoolCx - lipX) / (fh * .135f)).toInt()       // 每过一个齿孔咔哒一下
                    if (perf != lastPerf) { lastPerf = perf; if (pull.x > .62f) onTick(false) }
                    if (pull.x >= .8f) catchLeader()
                }
                lastX = e.x
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (stage == Stage.PICK) {
                    tracker?.let { tt ->
                        tt.addMovement(e); tt.computeCurrentVelocity(1000)
                        // Velocity is negated because scroll increases as the finger moves left.
                        if (moved) scroller.fling(scroll.toInt(), 0, -tt.xVelocity.toInt(), 0, 0, maxScroll().toInt(), 0, 0)
                        tt.recycle(); tracker = null
                    }
                    // Only a real UP without movement counts as a tap; CANCEL never taps.
                    if (!moved && e.actionMasked == MotionEvent.ACTION_UP) tap(e.x, e.y)
                } else if (dragCart) { dragCart = false
                    // On release, the cartridge seats if it was only tapped or dropped within 34k
                    // of the hover point above the seat; otherwise it springs back to hover.
                    if (e.actionMasked == MotionEvent.ACTION_UP && (!moved || hypot(cartX.x - seatCx, cartY.x - (seatBase - 30f * k)) < 34f * k)) seat() else hover()
                } else if (pullHeld) {
                    // Without a catch the leader springs back to 0.1 and the tension resets.
                    pullHeld = false; if (!caught) { pull.target = .1f; tipDy.target = 0f; tension = 0f }   // 松手弹回
                } else if (stage != Stage.PICK && skipKey.contains(e.x, e.y) && !moved && e.actionMasked == MotionEvent.ACTION_UP) onSkip()
                performClick()
            }
        }
        return true
    }
    override fun performClick(): Boolean = super.performClick()

    /** 点按：跳过 / 装片 / 细看 / 选中货架上的一卷 */
    private fun tap(x: Float, y: Float) {
        if (skipKey.contains(x, y)) { onSkip(); return }
        if (selected >= 0 && loadKey.contains(x, y)) { load(); return }
        if (selected >= 0 && inspectKey.contains(x, y)) { onInspect(names[selected]); return }
        // First index whose column contains x and whose row band (from a row height above the base
        // to the board's bottom) contains y.
        names.indices.firstOrNull {
            abs(x - cxOf(it)) < cellW / 2 && y < baseOf(it) + plank && y > baseOf(it) - rowH() + plank
        }?.let { i ->
            if (i == selected) load()
            else { selected = i; yawVel += 4.5f; CartridgeSprites.prefetch(names[i], rowH() * .7f * 1.08f, 12.5f)
                onTick(false); ValueAnimator.ofFloat(0f, 1f).apply { duration = 260; addUpdateListener { lift = it.animatedValue as Float } }.start() }
        }
    }

    /**
     * Ignored outside PICK or with nothing selected.
     */
    private fun load() {
        if (stage != Stage.PICK || selected < 0) return
        // 安静模式直接装好；有外部场景就交给它
        if (Skin.calm) { onLoaded(selected); return }
        onLoadScene?.let { it(selected); return }
        // Geometry must exist before hover reads seatCx and seatBase.
        geo()
        // The loose cartridge starts where the shelf showed it raised, then springs toward the
        // hover point.
        cartX.set(cxOf(selected)); cartY.set(baseOf(selected) - 16 * d); cartH.set(rowH() * .7f * 1.08f)
        hover()
        // Switching to OPEN makes drawInside start calling update, which opens the door once the
        // scene blend passes 0.55.
        scene.target = 1f; stage = Stage.OPEN
        onTick(false)
    }

    private var dragCart = false
    private var grabX = 0f; private var grabY = 0f
    /**
     * Hover point 30k above the seat at 1.06× seat height, with soft springs.
     */
    private fun hover() { cartX.target = seatCx; cartY.target = seatBase - 30f * k; cartH.target = seatH * 1.06f; spring(cartX, 90f, 17f); spring(cartY, 90f, 17f) }
    /**
     * Stiffer springs for the drop; cartY is less damped, so it bounces slightly on landing.
     */
    private fun seat() {
        seating = true; cartX.target = seatCx; cartY.target = seatBase; cartH.target = seatH
        spring(cartX, 200f, 22f); spring(cartY, 260f, 15f); spring(cartH, 200f, 22f)
    }
    /**
     * Only changes stiffness and damping; position, velocity and target are kept.
     */
    private fun spring(s: Spring, k: Float, c: Float) { s.k = k; s.c = c }
    private var last = 0L

    /**
     * Runs once: releases the finger's hold so update springs pull to 1 and tipDy to 0.
     */
    private fun catchLeader() {
        if (caught) return; caught = true; pullHeld = false
        pull.target = 1f; tipDy.target = 0f; onTick(true)
    }

    /**
     * Steps every spring, then the current stage's logic; it is called only outside PICK.
     */
    private fun update(dt: Float) {
        scene.step(dt)
        // In CLOSE and REVEAL door.x is written from the clock, so stepping the spring would fight
        // it.
        if (stage != Stage.CLOSE && stage != Stage.REVEAL) door.step(dt)
        if (!dragCart) { cartX.step(dt); cartY.step(dt); cartH.step(dt) }
        if (!pullHeld) { pull.step(dt); tipDy.step(dt) }
        // Exponential decay: at dt 0.016 the shake keeps about 87 % per frame.
        shake *= exp(-9 * dt)
        when (stage) {
            Stage.SEAT -> if (seating) {
                // Counts as seated within 1.5dp of the base line; this fires one heavy tick and a
                // 5dp shake.
                if (!seated && cartY.x >= seatBase - 1.5f * d) { seated = true; shake = 5f * d; onTick(true) }
                // THREAD starts only after the bounce settles, and the position is snapped exactly
                // onto the base.
                if (seated && cartY.still(.6f * d)) { cartY.set(seatBase); stage = Stage.THREAD }
            }
            Stage.THREAD -> if (caught) {
                tension += (1f - tension) * min(1f, 5f * dt)
                // The spool speeds up from 6 to 16 rad/s over its first 6 rad and stops at 22 rad
                // (about 3.5 turns); CLOSE begins once the pulled leader is at rest.
                if (spoolTurn < 22f) spoolTurn += (6f + smooth(spoolTurn / 6f) * 10f) * dt   // 收片轴先慢后快
                else if (pull.still(.01f)) { stage = Stage.CLOSE; clock = 0f }
            }
            Stage.OPEN -> {                             // 相机转到面前 → 开后门
                // The door starts opening once the camera is more than halfway up.
                if (scene.x > .55f) door.target = 88f
                // SEAT starts when the door is almost fully open and the cartridge hovers still.
                if (door.x > 84f && cartY.still(1.5f * d)) stage = Stage.SEAT
            }
            Stage.CLOSE -> {
                clock += dt
                door.x = when {
                    // Closes with an accelerating curve. Example: clock 0.31 s gives 88·(1 −
                    // 0.5^2.2) ≈ 68.9°.
                    clock < .62f -> 88f * (1f - (clock / .62f).toDouble().pow(2.2).toFloat())
                    // Then a 2.6° rebound over 0.2 s, decaying to zero.
                    clock < .82f -> 2.6f * sin((clock - .62f) / .2f * PI.toFloat()) * (1f - (clock - .62f) / .2f)
                    else -> 0f                     // 合上后小幅回弹
                }
                // The latch fires when the door first reaches zero, with a 4dp shake and a heavy
                // tick.
                if (!latched && clock >= .62f) { latched = true; shake = 4f * d; onTick(true) }
                if (clock > 1.55f) { stage = Stage.REVEAL; clock = 0f }
            }
            Stage.REVEAL -> {
                // Fades the whole view over 0.75 s with smoothstep, then reports the selection
                // once.
                clock += dt / .75f; setAlpha(1f - smooth(clock))
                if (clock >= 1f && !done) { done = true; onLoaded(selected) }
            }
            else -> {}
        }
    }

    /* ── drawing ──────────────────────────────────────────── */
    private fun innerW() = width - paddingLeft - paddingRight
    /**
     * Content size inside the padding; all layout and hit tests use this space.
     */
    private fun innerH() = height - paddingTop - paddingBottom

    /**
     * Shifts touch coordinates into the content space that drawing uses, and restores them after
     * dispatch because the event belongs to the caller.
     */
    override fun dispatchTouchEvent(e: MotionEvent): Boolean {
        // 命中测试走内边距内的坐标系
        e.offsetLocation(-paddingLeft.toFloat(), -paddingTop.toFloat())
        val r = super.dispatchTouchEvent(e)
        e.offsetLocation(paddingLeft.toFloat(), paddingTop.toFloat())
        return r
    }

    /**
     * When any padding is non-zero, the padding area is filled with the wall grain; content is
     * then translated and clipped to the padded area.
     */
    override fun onDraw(canvas: Canvas) {
        // 内边距处用墙纸填满
        if (paddingLeft or paddingTop or paddingRight or paddingBottom != 0) {
            p.style = Paint.Style.FILL; p.shader = wallGrain
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), p); p.shader = null
        }
        canvas.save(); canvas.translate(paddingLeft.toFloat(), paddingTop.toFloat())
        canvas.clipRect(0, 0, width - paddingLeft - paddingRight, height - paddingTop - paddingBottom)
        drawInside(canvas); canvas.restore()
    }

    private fun drawInside(canvas: Canvas) {
        val now = System.nanoTime()
        // Frame time in seconds: 0.016 on the first frame, otherwise capped at 0.034 so a stalled
        // frame does not launch the springs.
        val dt = if (last == 0L) .016f else ((now - last) / 1e9f).coerceAtMost(.034f)
        if (settle(dt)) postInvalidateOnAnimation(); last = now
        val w = innerW().toFloat(); val h = innerH().toFloat()
        // Geometry and stage logic run only once loading has started.
        if (stage != Stage.PICK) { geo(); update(dt) }

        /* 货架随场景推进稍微缩小，相机在其上的独立平面里升起 */
        val s = scene.x.coerceIn(0f, 1f)
        // The shelf shrinks by up to 7 % around the centre as the scene blends in.
        canvas.save(); canvas.scale(1f - s * .07f, 1f - s * .07f, w / 2, h / 2)
        drawWall(canvas, w, h)
        canvas.restore()
        if (stage != Stage.PICK) {
            // 压暗货架，相机从下方升起
            p.shader = null; p.style = Paint.Style.FILL
            // Dims the shelf up to alpha 236 with smoothstep of the blend.
            p.color = android.graphics.Color.argb((236 * smooth(s)).toInt(), 0x12, 0x11, 0x11)
            canvas.drawRect(0f, 0f, w, h, p)
            canvas.save()
            // Shake is a fast sine/cosine wobble scaled by shake; the camera rises from 70 % of
            // the height below, easing as (1 − s)².
            canvas.translate(sin(now / 1e9f * 83) * shake, (1f - s) * (1f - s) * h * .7f + cos(now / 1e9f * 67) * shake * .6f)
            canvas.scale(.9f + s * .1f, .9f + s * .1f, w / 2, h / 2)
            // During REVEAL the camera sinks 22dp and shrinks 8 %, following the same smoothstep
            // as the fade.
            if (stage == Stage.REVEAL) { val e = smooth(clock)   // 下沉并缩小
                canvas.translate(0f, 22f * d * e); canvas.scale(1f - e * .08f, 1f - e * .08f, w / 2, h / 2)
            }
            drawBack(canvas)
            canvas.restore()
            // The loose cartridge is drawn over the camera, door included, until it seats. Its
            // shade is fixed at 0.3 in OPEN and otherwise grows as it nears the seat, within
            // 0.25..1.
            if (!seated) CartridgeSprites.draw(canvas, cartX.x, cartY.x, cartH.x,   // 还没落位的暗盒
                names[selected], tilt = .14f, shade = if (stage == Stage.OPEN) .3f else (1.2f - hypot(cartX.x - seatCx, cartY.x - seatBase) / (k * 60f)).coerceIn(.25f, 1f)) { postInvalidateOnAnimation() }
            val hint = when (stage) {
                Stage.SEAT -> if (!seating) "把暗盒拖进左边的片仓" else ""
                Stage.THREAD -> if (!caught) "捏住片头，向右拉到收片轴" else ""
                Stage.CLOSE -> if (clock > .9f) "已装片 · 第 1 张" else ""
                else -> ""
            }
            if (hint.isNotEmpty()) write(hint, bl + bw * .5f, bt + bh + 28 * d, 15f, 0xFFE6E3D9.toInt(), Paint.Align.CENTER, canvas)
            // The skip key is placed again each scene frame so tap tests match what is shown.
            skipKey.set(w - padX - 64 * d, 12 * d, w - padX, 44 * d)
            p.style = Paint.Style.STROKE; p.strokeWidth = d; p.color = 0xFF5F5D58.toInt()
            canvas.drawRoundRect(skipKey, 16 * d, 16 * d, p)
            write("跳过", skipKey.centerX(), skipKey.centerY() + 5 * d, 13f, 0xFFE6E3D9.toInt(), Paint.Align.CENTER, canvas)
        }
        // Another frame is requested every time, so the view keeps redrawing while visible.
        postInvalidateOnAnimation()
    }

    /** 货架墙：两排搁板、顶部阴影、板面木纹；PICK 阶段再画标题、按键和选中的暗盒。 */
    private fun drawWall(canvas: Canvas, w: Float, h: Float) {
        p.style = Paint.Style.FILL; p.shader = wallGrain
        canvas.drawRect(0f, 0f, w, h, p); p.shader = null
        val rh = rowH()

        // Each row gets a warm top-to-bottom light wash down to its board.
        repeat(2) { row ->                      // row 0 = upper
            val top = head + row * rh; val bot = top + rh
            p.shader = LinearGradient(0f, top, 0f, bot - plank,
                intArrayOf(0x78F1CF98, 0x30E8C48A, 0x0AE8C48A), floatArrayOf(0f, .45f, 1f), Shader.TileMode.CLAMP)
            canvas.drawRect(0f, top, w, bot - plank, p)
            // 每两格一盏顶灯
            var bx = padX + cellW - (scroll % (cellW * 2)) - cellW * 2
            while (bx < w + cellW * 2) {
                p.shader = RadialGradient(bx, top, rh * .9f, intArrayOf(0x2EFFF0D0, 0x00FFF0D0), null, Shader.TileMode.CLAMP)
                canvas.drawRect(bx - rh, top, bx + rh, bot - plank, p)
                bx += cellW * 2
            }
            // 上层搁板投下的阴影
            p.shader = LinearGradient(0f, top, 0f, top + 10 * d, 0x99000000.toInt(), 0, Shader.TileMode.CLAMP)
            canvas.drawRect(0f, top, w, top + 10 * d, p); p.shader = null
            // 搁板：顶面 → 前沿高光 → 正面
            val pt = bot - plank
            p.shader = LinearGradient(0f, pt, 0f, pt + 7 * d, 0xFF7A6650.toInt(), 0xFF5D4C3A.toInt(), Shader.TileMode.CLAMP)
            canvas.drawRect(0f, pt, w, pt + 7 * d, p); p.shader = null
            p.color = 0x2A000000
            // Wood veins scroll at half speed, repeating every 90dp.
            var gw = (-scroll * .5f) % (90 * d); while (gw < w) { canvas.drawRect(gw, pt + 2 * d, gw + 54 * d, pt + 2.7f * d, p); canvas.drawRect(gw + 30 * d, pt + 4.4f * d, gw + 70 * d, pt + 5 * d, p); gw += 90 * d }  // wood veins
            p.color = 0x55FFF1D8; canvas.drawRect(0f, pt + 7 * d, w, pt + 7.8f * d, p)
            p.shader = LinearGradient(0f, pt + 7.8f * d, 0f, bot, 0xFF3A3028.toInt(), 0xFF221C17.toInt(), Shader.TileMode.CLAMP)
            canvas.drawRect(0f, pt + 7.8f * d, w, bot, p); p.shader = null
        }

        // 其余暗盒静置在架上
        val ch = rh * .7f
        for (i in names.indices) {
            if (i == selected) continue
            val cx = cxOf(i)
            // Cartridges more than a column outside the view are skipped.
            if (cx < -cellW || cx > w + cellW) continue
            CartridgeSprites.draw(canvas, cx, baseOf(i), ch, names[i], tilt = .3f) { postInvalidateOnAnimation() }
        }
        if (stage != Stage.PICK) return

        write("选一卷胶卷", padX, 30 * d, 20f, 0xFFE6E3D9.toInt(), Paint.Align.LEFT, canvas)
        write(if (selected < 0) "左右滑动货架 · 点一卷把它拿起来" else "再点一次这卷，或点右边的按键，开始装片",
            padX, 48 * d, 12f, 0xFFA9A59B.toInt(), Paint.Align.LEFT, canvas)
        // The skip key gets the same placement as in the scene.
        skipKey.set(w - padX - 64 * d, 12 * d, w - padX, 44 * d)
        p.style = Paint.Style.STROKE; p.strokeWidth = d; p.color = 0xFF5F5D58.toInt()
        canvas.drawRoundRect(skipKey, 16 * d, 16 * d, p)
        write("跳过", skipKey.centerX(), skipKey.centerY() + 5 * d, 13f, 0xFFE6E3D9.toInt(), Paint.Align.CENTER, canvas)

        if (selected >= 0) {
            // Dims everything below the title band as lift rises, up to alpha 110.
            p.style = Paint.Style.FILL; p.color = android.graphics.Color.argb((110 * lift).toInt(), 0, 0, 0)
            canvas.drawRect(0f, head, w, h, p)
            // A ±2dp float with a period of about 3.8 s, scaled by lift.
            val bob = (sin(System.nanoTime() / 6e8) * 2 * d).toFloat()     // 拿起后轻轻浮动
            CartridgeSprites.draw(canvas, cxOf(selected), baseOf(selected) - 16 * d * lift + lift * bob, ch * (1 + .08f * lift),
                names[selected], yaw, .5f, 1f - lift * .5f) { postInvalidateOnAnimation() }
            val look = FilmLabel.of(names[selected])
            // The load key sits 12dp left of skip and 138dp wide; the inspect key is placed 10dp
            // below it.
            loadKey.set(skipKey.left - 150 * d, 12 * d, skipKey.left - 12 * d, 44 * d)
            p.style = Paint.Style.FILL; p.color = 0xFFE3B341.toInt()
            canvas.drawRoundRect(loadKey, 16 * d, 16 * d, p)
            write("装进相机  ▸", loadKey.centerX(), loadKey.centerY() + 5 * d, 14f, 0xFF141414.toInt(), Paint.Align.CENTER, canvas)
            inspectKey.set(loadKey.left, loadKey.bottom + 10 * d, loadKey.right, loadKey.bottom + 42 * d)
            p.style = Paint.Style.STROKE; p.strokeWidth = d; p.color = 0xFFA9A59B.toInt()
            canvas.drawRoundRect(inspectKey, 16 * d, 16 * d, p)
            p.style = Paint.Style.FILL
            write("3D 细看", inspectKey.centerX(), inspectKey.centerY() + 5 * d, 13f, 0xFFE6E3D9.toInt(),
                Paint.Align.CENTER, canvas)
            // 片名 + 规格
            write(FilmLabel.pretty(names[selected]), loadKey.left - 16 * d, 28 * d, 16f, 0xFFE6E3D9.toInt(),
                Paint.Align.RIGHT, canvas)
            // The ISO prefix appears only when the label provides one.
            write((if (look.iso.isEmpty()) "" else "ISO ${look.iso} · ") + "135 · 36 张", loadKey.left - 16 * d, 46 * d,
                12f, 0xFFA9A59B.toInt(), Paint.Align.RIGHT, canvas)
        }
    }

    /**
     * Text helper: size is in dp, and the final alpha is the color's own alpha times the alpha
     * factor; alpha returns to 255 afterwards.
     */
    private fun write(s: String, x: Float, y: Float, size: Float, color: Int, align: Paint.Align, canvas: Canvas, alpha: Float = 1f) {
        p.shader = null; p.style = Paint.Style.FILL; p.typeface = face
        p.textSize = size * d; p.textAlign = align; p.color = color
        p.alpha = ((color ushr 24) * alpha).toInt().coerceIn(0, 255)
        canvas.drawText(s, x, y, p); p.alpha = 255
    }
}
