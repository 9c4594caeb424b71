package org.raldavel.film.gallery

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.media.ExifInterface
import android.view.View
import android.widget.TextView
import java.util.concurrent.Executors
import org.raldavel.film.ui.Coach

class LightboxActivity : Activity() {
    private var photos: List<Photos.Photo> = emptyList()
    private lateinit var table: LightTable
    private lateinit var empty: TextView

    private var pickedMode = false
    private var pendingMode = LightTable.Mode.FREE

    private var rolls: List<List<Photos.Photo>> = emptyList()
    private var rollIndex = 0

    private var generation = 0

    // Background pool for header probes and bitmap decodes.
    private val loader = Executors.newFixedThreadPool(3)
    private val cache = BitmapCache()

    private var coach: Coach? = null

    private fun clearCoachAndMark(seen: Boolean) {
        coach = null
        getSharedPreferences("coach", MODE_PRIVATE).edit().putBoolean("lightbox", true).apply()
    }
    private val probes = java.util.concurrent.ConcurrentHashMap<String, Probe>()

    private class Probe(val aspect: Float, val orientation: Int, val width: Int, val height: Int)

    private fun showRoll(index: Int, firstEntry: Boolean = false) {
        if (index !in rolls.indices) return
        if (index != rollIndex && !pickedMode) saveLayout()
        rollIndex = index
        // Each call bumps the generation so probe and decode results started for an earlier roll
        // are dropped when they arrive.
        generation++
        val gen = generation

        val list = if (pickedMode) pickedList() else rolls[index]
        empty.visibility = if ((pickedMode && list.isEmpty()) || photos.isEmpty()) View.VISIBLE else View.GONE
        if (pickedMode && list.isEmpty()) empty.text = "还没有选片：点「选片」或再点一次「自选」，挑想展示的照片"
        if (list.isEmpty()) {
            table.show(emptyList(), pendingMode, null, null, false)
            updateShelf()
            updateLabels()
            return
        }

        updateShelf()
        val target = list
        later(loader) {
            // Only successful probes are cached, so a failed one is retried on the next visit.
            for (p in target) if (probes[key(p)] == null) probe(p)?.let { probes[key(p)] = it }
            runOnUiThread {
                // Drop the result if another roll was shown meanwhile or the activity is gone.
                if (gen != generation || isDestroyed) return@runOnUiThread
                val items = target.mapIndexed { i, p ->
                    val pr = probes[key(p)]
                    // Without a probe the frame falls back to a 3:4 aspect and normal orientation.
                    LightTable.Frame(p, i + 1, pr?.aspect ?: 3f / 4f, pr?.orientation ?: ExifInterface.ORIENTATION_NORMAL)
                        .also { f -> f.bitmap = cache.get(key(p)) }
                }
                // Saved view of this roll, if one with three values was stored.
                place(items)
                // A saved view is used only if it parses to exactly three floats; otherwise the
                // table gets null.
                val sv = getLayoutPrefs().getString(viewKey(target.first().name), null)
                    ?.split(',')?.mapNotNull { it.toFloatOrNull() }?.takeIf { it.size == 3 }?.toFloatArray()
                table.show(items, pendingMode, items.lastOrNull(), sv, firstEntry)
                table.stowed = getLayoutPrefs().getBoolean(stowKey(), false)
                showStowHint()
                updateToolsForMode(pendingMode)
                updateLabels()
                if (items.isNotEmpty()) maybeTour()
                loadBitmaps(items, gen)
            }
        }
    }

    /** Reads EXIF orientation and image bounds without decoding pixels. */
    private fun probe(p: Photos.Photo): Probe? = runCatching {
        var ori = ExifInterface.ORIENTATION_NORMAL
        // Orientation and bounds are read from two separate streams, one per reader.
        contentResolver.openInputStream(p.uri)?.use { ori = ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }
        val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        contentResolver.openInputStream(p.uri)?.use { BitmapFactory.decodeStream(it, null, opt) }
        var w = opt.outWidth; var h = opt.outHeight
        // If bounds cannot be decoded, the photo's stored size is used; if that is also unusable,
        // there is no probe.
        if (w <= 0 || h <= 0) { w = p.width; h = p.height }
        if (w <= 0 || h <= 0) return null
        // For 90 and 270 degree rotation, width and height are swapped, so 4000x3000 gives aspect
        // 0.75.
        when (ori) { ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_ROTATE_270 -> { val t = w; w = h; h = t } }
        val a = w.toFloat() / h
        Probe(a, ori, w, h)
    }.getOrNull()

    /** Decodes missing bitmaps capped to a screen-based size, nearest to the last frame first; never upscales. */
    private fun loadBitmaps(items: List<LightTable.Frame>, gen: Int) {
        val dm = resources.displayMetrics
        // Decode cap is 1.25 times the screen width within 720 to 1600, e.g. 1080 px wide gives
        // 1350.
        val screenPx = (dm.widthPixels * 1.25f).toInt().coerceIn(720, 1600)
        val centre = items.lastIndex
        // With the centre at the last index, decodes are queued from the last frame backward.
        val ordered = items.sortedBy { kotlin.math.abs(items.indexOf(it) - centre) }
        for (f in ordered) {
            if (f.bitmap != null) continue
            later(loader) {
                if (gen != generation) return@later
                val k = key(f.photo)
                val bmp = cache.get(k) ?: runCatching {
                    val src = ImageDecoder.createSource(contentResolver, f.photo.uri)
                    ImageDecoder.decodeBitmap(src) { decoder, info, _ ->
                        val s = kotlin.math.min(1f, screenPx.toFloat() / maxOf(info.size.width, info.size.height))
                        decoder.setTargetSize(maxOf(1, (info.size.width * s).toInt()), maxOf(1, (info.size.height * s).toInt()))
                    }
                }.getOrNull()?.also { cache.put(k, it) } ?: return@later
                runOnUiThread {
                    if (gen != generation) return@runOnUiThread
                    f.bitmap = bmp
                    table.refresh()
                }
            }
        }
    }

    /** Frames with a saved placement keep it; new frames are spread out below the placed ones
     *  and stacked above them. */
    private fun place(items: List<LightTable.Frame>) {
        val fresh = ArrayList<LightTable.Frame>()
        for (f in items) {
            val s = getLayoutPrefs().getString(placeKey(f), null)?.split(',')?.mapNotNull { it.toFloatOrNull() }
            // A saved placement needs four values and a positive width; anything else is laid out
            // afresh.
            if (s != null && s.size == 4 && s[2] > 0f) { f.x = s[0]; f.y = s[1]; f.w = s[2]; f.z = s[3].toInt() } else fresh.add(f)
        }
        if (fresh.isEmpty()) return
        val kept = items - fresh.toSet()
        // New frames start below the lowest edge of the kept ones.
        val top: Float = if (kept.isEmpty()) 0f else kept.maxOf { it.y + table.pieceBelow(it) }
        val maxZ = kept.maxOfOrNull { it.z } ?: 0
        for ((f, p) in spreadOf(fresh)) {
            f.x = p.first; f.y = p.second + top; f.w = p.third
        }
        // New frames get z values above every kept frame, in list order.
        fresh.forEachIndexed { i, f -> f.z = maxZ + i + 1 }
    }

    /** Fixed-column grid (columns pref, 2 to 6), scaled so the widest natural piece fills a cell. */
    private fun spreadOf(items: List<LightTable.Frame>): Map<LightTable.Frame, Triple<Float, Float, Float>> {
        val out = LinkedHashMap<LightTable.Frame, Triple<Float, Float, Float>>()
        if (items.isEmpty()) return out
        val cols = getPrefs().getInt("columns", 2).coerceIn(2, 6)
        // With 2 columns, gap is 79 and cell width 381.5; with 6, gap is 33 and cell width about
        // 128.2.
        val gap = 138f / cols + 10f
        val cellW = (1000f - (cols + 1) * gap) / cols
        var nat = table.pieceSize(spreadWidth(items[0], 1f), items[0].aspect).first
        for (f in items.drop(1)) nat = kotlin.math.max(nat, table.pieceSize(spreadWidth(f, 1f), f.aspect).first)
        // k scales the widest natural piece to exactly one cell width.
        val k = cellW / nat
        var y = gap
        for (row in items.chunked(cols)) {
            val sizes = row.map { table.pieceSize(spreadWidth(it, k), it.aspect) }
            val rowH = sizes.maxOf { it.second }
            row.forEachIndexed { i, f -> out[f] = Triple(gap + cellW / 2f + i * (cellW + gap), y + rowH / 2f, spreadWidth(f, k)) }
            y += rowH + gap
        }
        return out
    }

    /**
     * Landscape frames get width k; portrait frames are narrowed by their aspect.
     */
    private fun spreadWidth(f: LightTable.Frame, k: Float) = if (f.aspect >= 1f) k else k * f.aspect

    /**
     * Stow state is stored per roll, keyed by its first photo's name, and shared across picked
     * mode.
     */
    private fun stowKey() = if (pickedMode) "stowed:picked" else "stowed:${rolls.getOrNull(rollIndex)?.firstOrNull()?.name}"
    private fun stow() { getLayoutPrefs().edit().putBoolean(stowKey(), true).apply(); table.stow(); showStowHint() }

}
