/*
 * Runs a bitmap through FilmEngine on a single screen and shows the developed result, along with
 * timing and memory figures. onCreate builds the engine on a worker thread. If that succeeds, the
 * first develop starts; after that, develop runs when a photo is picked or the film stock changes.
 * The film index, source bitmap and long edge are shared between the buttons and the worker
 * threads. The busy flag lets only one develop run at a time, and all results and status text are
 * posted back to the UI thread.
 */
package org.raldavel.film

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ImageDecoder
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.os.Bundle
import android.util.Log
import android.view.WindowInsets
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import kotlin.concurrent.thread
import org.raldavel.film.engine.DevelopOptions
import org.raldavel.film.engine.FilmEngine
import org.raldavel.film.ui.Style

/**
 * 单屏引擎验证界面：选照片 → 冲洗 → 看结果，并记录耗时与显存峰值。
 * 可由 intent 带入外部文件目录下的图片名（"image"）与输出长边（"edge"）。
 */
class MainActivity : Activity() {
    /**
     * Stays null until the background start in onCreate succeeds; develop returns early while it
     * is null, so buttons pressed during startup do nothing.
     */
    private var engine: FilmEngine? = null
    /**
     * Begins as the generated test chart so develop always has input, and is replaced by the
     * intent image or a picked photo.
     */
    private var source: Bitmap = testChart()
    /**
     * Index into FilmEngine.filmStocks, sent to the engine as the float "film" parameter.
     */
    private var film = 4
    /**
     * Set and cleared only on the UI thread, so clicks while a develop is running are dropped
     * rather than queued.
     */
    private var busy = false
    private lateinit var preview: ImageView
    private lateinit var status: TextView
    /**
     * The "edge" intent extra overrides this, and it reaches the engine through DevelopOptions.
     */
    private var longEdge = 4096

    override fun onCreate(savedInstanceState: Bundle?) {
        Style.apply(this)
        super.onCreate(savedInstanceState)
        status = TextView(this).apply { setPadding(24, 24, 24, 24) }
        preview = ImageView(this).apply {
            adjustViewBounds = true
            // Width match_parent and height 0 with weight 1, so the preview takes all the height
            // left after the status text and controls.
            layoutParams = LinearLayout.LayoutParams(-1, 0, 1f)
        }
        val controls = LinearLayout(this)
        controls.addView(button("选照片") { pickPhoto() })
        controls.addView(button("上一卷") {
            // Adding size - 1 before the modulo steps back without going negative: with 10 stocks
            // and film 0, (0 + 9) % 10 = 9.
            film = (film + FilmEngine.filmStocks.size - 1) % FilmEngine.filmStocks.size; develop()
        })
        controls.addView(button("下一卷") { film = (film + 1) % FilmEngine.filmStocks.size; develop() })
        controls.addView(button("冲洗") { develop() })
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(status)
            addView(preview)
            addView(controls)
            // Padding the root by the system-bar and cutout insets keeps the status text and
            // buttons clear of the bars and the notch.
            setOnApplyWindowInsetsListener { v, insets ->
                val bars = insets.getInsets(
                    WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout(),
                )
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                insets
            }
        })
        // The name is resolved inside the app's external files directory; if the file is missing
        // or cannot be decoded, the test chart stays as the source.
        intent.getStringExtra("image")?.let { BitmapFactory.decodeFile(File(getExternalFilesDir(null), it).path)?.let { b -> source = b } }
        longEdge = intent.getIntExtra("edge", longEdge)
        status.text = "正在启动 GPU…"
        // Any Throwable from engine creation becomes the status text instead of crashing, and the
        // first develop runs only when the engine was actually set.
        thread {
            var created: FilmEngine? = null
            val msg = try {
                val e = FilmEngine.create(assets)
                created = e
                "GPU: ${e.deviceName}"
            } catch (e: Throwable) {
                "引擎无法启动：${e.message}"
            }
            runOnUiThread {
                if (isDestroyed) { created?.close(); return@runOnUiThread }
                engine = created
                status.text = msg; if (engine != null) develop()
            }
        }
    }

    override fun onDestroy() {
        engine?.close()
        super.onDestroy()
    }

    private val REQUEST_PICK = 1

    @Deprecated("Activity result API without AndroidX")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (uri != null) {
            // The software allocator gives an ordinary heap bitmap rather than a hardware one, the
            // same kind BitmapFactory and the test chart produce.
            try {
                source = ImageDecoder.decodeBitmap(ImageDecoder.createSource(contentResolver, uri)) { d, _, _ ->
                    d.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                }
            } catch (e: Exception) {
                status.text = "无法读取照片：${e.message}"
                return
            }
            develop()
        }
    }

    private fun pickPhoto() {
        @Suppress("DEPRECATION")
        startActivityForResult(
            Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE),
            REQUEST_PICK,
        )
    }

    /**
     * Reads film, source and longEdge when called, so a button that changes film first has the new
     * stock developed.
     */
    private fun develop() {
        val eng = engine ?: return
        if (busy) return
        busy = true
        val f = film
        val name = FilmEngine.filmStocks[f]
        status.text = "冲洗中：$name"
        thread {
            val msg = try {
                val t0 = System.nanoTime()
                // The timer wraps the whole develop call, so the total time also covers work
                // outside the gpuMs the engine reports.
                val result = eng.develop(
                    source, mapOf("film" to f.toFloat()),
                    DevelopOptions(maxLongEdge = longEdge),
                )
                // Converts nanoseconds to milliseconds, for example 2,500,000 ns gives 2.5 ms.
                val ms = (System.nanoTime() - t0) / 1e6
                // The image is posted as soon as it is ready; the status line follows separately.
                runOnUiThread { preview.setImageBitmap(result.bitmap) }
                "%s · %dx%d · %d 道工序 · GPU %.0f ms · 总 %.0f ms · 显存峰值 %d MiB".format(
                    name, result.bitmap.width, result.bitmap.height, result.passes,
                    result.gpuMs, ms, result.peakImageBytes / (1024 * 1024),
                )
            } catch (e: Throwable) {
                "冲洗失败：${e.message}"
            }
            Log.i("FilmBench", msg)
            // The catch turns failures into a message too, so busy is cleared on both paths and
            // the next develop can start.
            runOnUiThread { status.text = msg; busy = false }
        }
    }

    private fun button(label: String, onClick: () -> Unit) = Button(this).apply {
        text = label; setOnClickListener { onClick() }
    }

    /** 测试图：上部彩条渐变，下部黑到白的灰阶渐变。 */
    private fun testChart(): Bitmap {
        // The top 700 rows hold hue bars and the remaining 367 rows hold a black-to-white ramp.
        val w = 1600; val h = 1067
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val bars = intArrayOf(0xFFD03030.toInt(), 0xFFD0B030.toInt(), 0xFF30A040.toInt(), 0xFF3070D0.toInt(), 0xFFA040C0.toInt(), 0xFFD03030.toInt())
        val paint = Paint()
        paint.shader = LinearGradient(0f, 0f, w.toFloat(), 0f, bars, null, Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, w.toFloat(), 700f, paint)
        paint.shader = LinearGradient(0f, 0f, w.toFloat(), 0f, 0xFF000000.toInt(), 0xFFFFFFFF.toInt(), Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 700f, w.toFloat(), h.toFloat(), paint)
        return bmp
    }
}
