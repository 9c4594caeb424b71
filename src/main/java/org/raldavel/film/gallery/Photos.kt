/*
 * Lists, saves, favorites, rotates and trashes the app's photos, which live in two places:
 * MediaStore JPEGs under FOLDER and plain .jpg files in a private app directory that the system
 * gallery never sees. A Photo with a non-null file is private, and every operation splits on that.
 * Private photos are edited directly, while MediaStore rows go through ContentResolver and may
 * return a consent PendingIntent for the caller to launch. Gallery writes follow insert (pending),
 * copy bytes, then publish, and discardOnFailure deletes the pending row if the copy fails.
 * Descriptions are also kept in the "photo_recipes" preferences keyed by file name, which list
 * falls back to when MediaStore has none.
 */
package org.raldavel.film.gallery

import android.app.PendingIntent
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.media.ExifInterface
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore

import androidx.core.content.FileProvider

import java.io.File

/**
 * 相册读取与写入。
 *
 * - 读取：MediaStore 查询本应用相册，外加私有目录里的照片。
 * - 缩略图：ImageDecoder 在解码时直接缩小到目标尺寸。
 * - 保存 JPEG：先写到 App 私有缓存，再经 OutputStream 复制入相册。
 * - 保存 DNG：把现成的 DNG 文件复制进相册的 RAW 目录。
 */
object Photos {

    /**
     * Used both as the RELATIVE_PATH when inserting and as an exact-match filter in list, so it
     * must keep its trailing slash to match the stored value.
     */
    const val FOLDER = "Pictures/RaldaVel Film/"

    /** 原始 DNG 所在的相册目录。 */
    const val RAW_FOLDER = "Pictures/RaldaVel Film/RAW/"

    /**
     * Passed to ShotInfo.writeTo when EXIF is written in saveJpeg.
     */
    const val SOFTWARE = "Photo All"

    /**
     * width and height are pixels, taken is seconds since the epoch for both sources, and bytes is
     * the file size.
     */
    data class Photo(
        val uri: Uri,
        val name: String,
        val width: Int,
        val height: Int,
        val taken: Long,
        val bytes: Long,
        val favorite: Boolean,
        val description: String,
        /** 私有照片的源文件；非 null 即不在系统相册。 */
        val file: File? = null,
    )

    /**
     * 照片所用的胶片名：先取描述里 " · " 前的部分，
     * 没有描述就从文件名解析。
     */
    fun filmOf(photo: Photo): String {
        /**
         * For example, a description of "Portra 400 · f/2" gives "Portra 400".
         */
        val head = photo.description.substringBefore(" · ").trim()
        /**
         * A head starting with "无胶片" maps to "直出", the same label the file-name path gives to
         * "digital".
         */
        if (head.isNotEmpty()) return head.takeUnless { it.startsWith("无胶片") } ?: "直出"
        // 没有描述时从文件名（FILM_日期_时间_胶片.jpg）解析
        val serial = Regex("^FILM_\\d{8}_\\d{6}(?:_\\d{3})?_(.+)\\.jpg$")
            .find(photo.name)?.groupValues?.get(1) ?: return ""
        /**
         * For example, "FILM_12345678_123456_Gold-200.jpg" gives "Gold 200". A name that doesn't
         * match the pattern gives "" from the line above.
         */
        return if (serial == "digital") "直出" else serial.replace('-', ' ')
    }

    /** 保存位置的说明文字。 */
    fun location(photo: Photo): String = if (photo.file != null) "仅本应用相册（不在手机相册）" else FOLDER

    /** 私有目录，不进系统相册。 */
    fun privateDir(context: Context): File =
        File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "RaldaVel")
            .apply { mkdirs() }

    /** 私有 DNG 底片目录。 */
    private fun privateRawDir(context: Context): File =
        File(privateDir(context), "RAW").apply { mkdirs() }

    /**
     * Must match the authority of the FileProvider declared for the app, or getUriForFile throws
     * for private files.
     */
    private const val AUTHORITY = "org.raldavel.film.files"
    private fun uriOf(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, AUTHORITY, file)

    /**
     * Any decode failure, such as an unreadable or missing uri, yields null instead of throwing.
     */
    fun thumbnail(context: Context, photo: Photo): Bitmap? = runCatching {
        val source = ImageDecoder.createSource(context.contentResolver, photo.uri)
        ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
            // 长边不超过 480，按比例缩小，小图不放大。
            val longest = maxOf(info.size.width, info.size.height)
            // For example, 4000×3000 gives scale 0.12 and a target of 480×360, while 300×200 gives
            // scale 1 and keeps its size.
            val scale = minOf(1f, 480f / longest.toFloat())
            val w = (info.size.width * scale).toInt().coerceAtLeast(1)
            val h = (info.size.height * scale).toInt().coerceAtLeast(1)
            decoder.setTargetSize(w, h)
        }
    }.getOrNull()

    /** 按胶片和私有筛选。 */
    fun filter(photos: List<Photo>, film: String?, privateOnly: Boolean): List<Photo> =
        photos.filter { p ->
            (film == null || filmOf(p) == film) &&
                (!privateOnly || p.file != null)
        }

    /**
     * Merges gallery JPEGs and private files into one list, newest first.
     */
    fun list(context: Context, favoritesOnly: Boolean = false): List<Photo> {
        val projection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.IS_FAVORITE,
            MediaStore.Images.Media.DESCRIPTION,
        )
        // Only JPEGs in exactly FOLDER are listed, so DNGs in RAW_FOLDER and files in subfolders
        // are excluded.
        var selection =
            "${MediaStore.Images.Media.RELATIVE_PATH} = ? AND ${MediaStore.Images.Media.MIME_TYPE} = ?"
        // Adds a literal condition, so args keeps exactly two entries for the two placeholders.
        if (favoritesOnly) selection += " AND ${MediaStore.Images.Media.IS_FAVORITE} = 1"
        val args = mutableListOf(FOLDER, "image/jpeg")
        val out = mutableListOf<Photo>()
        // Loaded once and shared with listPrivate for the description fallback.
        val prefs = recipePrefs(context)
        context.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            projection,
            selection,
            args.toTypedArray(),
            "${MediaStore.Images.Media.DATE_ADDED} DESC",
        )?.use { c ->
            while (c.moveToNext()) {
                // Column indices 0–7 follow the order of projection, so reordering it means
                // updating every getter below.
                val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0))
                out += Photo(
                    uri = uri,
                    name = c.getString(1),
                    width = c.getInt(2),
                    height = c.getInt(3),
                    taken = c.getLong(4),
                    bytes = c.getLong(5),
                    favorite = c.getInt(6) == 1,
                    description = c.getString(7)?.takeIf { it.isNotEmpty() }
                        ?: prefs.getString(c.getString(1), "") ?: "",
                )
            }
        }
        // Private photos carry no MediaStore row, so favorites are filtered from their own name
        // set inside listPrivate.
        out += listPrivate(context, favoritesOnly, prefs)
        // Re-sorts because the private entries are appended after the already sorted query
        // results. Both sources use seconds, so the order is consistent.
        return out.sortedByDescending { it.taken }
    }

    // 只列私有目录里的 .jpg 文件。
    private fun listPrivate(context: Context,
                            favoritesOnly: Boolean,
                            prefs: SharedPreferences): List<Photo> {
        // Private favorites are stored as a set of file names under the key "names". setFavorite
        // writes the same key.
        val favs = privateFavorites(context).getStringSet("names", emptySet()) ?: emptySet()
        return privateDir(context).listFiles { f -> f.isFile && f.name.endsWith(".jpg") }
            ?.filter { !favoritesOnly || it.name in favs }
            ?.map { f ->
                val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // With inJustDecodeBounds, only outWidth and outHeight are filled and no bitmap is
                // allocated.
                BitmapFactory.decodeFile(f.path, opts)
                // taken divides lastModified (milliseconds) by 1000 to match DATE_ADDED seconds,
                // for example 1,700,000,000,123 ms becomes 1,700,000,000.
                Photo(
                    uri = uriOf(context, f),
                    name = f.name,
                    width = opts.outWidth,
                    height = opts.outHeight,
                    taken = f.lastModified() / 1000,
                    bytes = f.length(),
                    favorite = f.name in favs,
                    description = prefs.getString(f.name, "") ?: "",
                    file = f,
                )
            }
            ?: emptyList()
    }

    /**
     * Separate from photo_recipes. It holds only the favorite name set.
     */
    private fun privateFavorites(context: Context) =
        context.getSharedPreferences("private_favorites", Context.MODE_PRIVATE)

    /**
     * 把位图编码成 JPEG 保存。
     * 先写到缓存临时文件，再插入相册、复制过去并 publish。
     * @param temp 为 true 时存进私有目录，不进相册。
     */
    fun saveJpeg(context: Context, bitmap: Bitmap, name: String, quality: Int,
                 description: String = "",
                 shot: ShotInfo? = null,
                 temp: Boolean = false): Uri {
        // The bitmap is encoded to disk first, so EXIF can be written with a path-based
        // ExifInterface before anything reaches the gallery.
        val tmp = File.createTempFile("save", ".jpg", context.cacheDir)
        try {
            tmp.outputStream().use { out ->
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                    throw IllegalStateException("保存失败")
                }
            }
            // EXIF failures are swallowed, so a photo still saves without shot metadata.
            shot?.let { runCatching { ExifInterface(tmp.path).also { ei -> it.writeTo(ei, SOFTWARE); ei.saveAttributes() } } }
            // Stored for both temp and gallery saves, keyed by name, which is how list and
            // listPrivate find descriptions later.
            if (description.isNotEmpty())
                recipePrefs(context).edit().putString(name, description).apply()
            // Temp saves bypass MediaStore, so no consent or publish step applies and a same-named
            // private file is overwritten.
            if (temp) {
                val f = File(privateDir(context), name)
                tmp.copyTo(f, overwrite = true)
                return uriOf(context, f)
            }
            // The row is created pending, so the gallery doesn't show a half-written file.
            val uri = insert(context, name, "image/jpeg", FOLDER, description)
            // If the copy or publish throws, the pending row is deleted and the exception
            // propagates.
            discardOnFailure(context, uri) {
                context.contentResolver.openOutputStream(uri)?.use { out ->
                    tmp.inputStream().use { it.copyTo(out) }
                } ?: throw IllegalStateException("保存失败")
                publish(context, uri)
            }
            return uri
        } finally {
            // Runs on every path, including both returns and the thrown failures, so the cache
            // file never outlives the call.
            tmp.delete()
        }
    }

    /** 把 [source] 复制成一个新文件，原图不动。 */
    fun saveCopy(
        context: Context,
        source: Uri,
        name: String,
        mime: String,
        description: String = "",
        temp: Boolean = false,
    ): Uri {
        // Saved before copying, so the description is recorded even if the copy later fails.
        if (description.isNotEmpty()) {
            recipePrefs(context).edit().putString(name, description).apply()
        }
        // Wrapped in a lambda so the source is opened only when needed. In the gallery path it
        // opens after the output stream, and an unreadable source throws inside discardOnFailure,
        // which removes the pending row.
        val open = { context.contentResolver.openInputStream(source)
            ?: throw IllegalStateException("读不出原图") }
        // The private file is created only once the source has opened, because open() runs before
        // f.outputStream().
        if (temp) {
            val f = File(privateDir(context), name)
            open().use { i -> f.outputStream().use { o -> i.copyTo(o) } }
            return uriOf(context, f)
        }
        // mime is passed through as given, so the caller decides the stored type.
        val uri = insert(context, name, mime, FOLDER, description)
        discardOnFailure(context, uri) {
            context.contentResolver.openOutputStream(uri)?.use { out ->
                open().use { it.copyTo(out) }
            } ?: throw IllegalStateException("保存失败")
            publish(context, uri)
        }
        return uri
    }

    /** 把 DNG 文件复制进相册的 RAW 目录；[temp] 为 true 时存进私有 RAW 目录。 */
    fun saveDng(context: Context, file: File, name: String, temp: Boolean = false): Uri {
        // Private DNGs go to the RAW subfolder, where trash looks for them by name.
        if (temp) {
            val f = File(privateRawDir(context), name)
            file.copyTo(f, overwrite = true)
            return uriOf(context, f)
        }
        // Inserted with no description, so the DNG isn't tagged with a recipe.
        val uri = insert(context, name, "image/x-adobe-dng", RAW_FOLDER)
        discardOnFailure(context, uri) {
            context.contentResolver.openOutputStream(uri)?.use { out ->
                file.inputStream().use { inp -> inp.copyTo(out) }
            } ?: throw IllegalStateException("无法写入 RAW")
            publish(context, uri)
        }
        return uri
    }

    /**
     * 设为/取消收藏。返回 PendingIntent 表示需要用户确认，
     * 由调用方发起。
     */
    fun setFavorite(context: Context, photos: List<Photo>, on: Boolean): PendingIntent? {
        // Public photos are those with no private file. Each list is handled by its own mechanism
        // below.
        val pub = photos.filterNot { it.file != null }
        val priv = photos.filter { it.file != null }
        // 私有照片没有系统收藏位，记在自己的名单里。
        if (priv.isNotEmpty()) {
            val p = privateFavorites(context)
            val names = (p.getStringSet("names", emptySet()) ?: emptySet()).toMutableSet()
            // The set is copied first because the instance returned by getStringSet must not be
            // modified. Removing names that are absent is a no-op.
            if (on) names += priv.map { it.name } else names -= priv.map { it.name }.toSet()
            p.edit().putStringSet("names", names).apply()
        }
        // When every photo is private, no consent is ever needed.
        if (pub.isEmpty()) return null
        return update(context, pub.map { it.uri }, MediaStore.Images.Media.IS_FAVORITE, on) { uris ->
            MediaStore.createFavoriteRequest(context.contentResolver, uris, on)
        }
    }

    /** 原地旋转 90°（修改 EXIF 方向，不重新编码像素）。 */
    fun rotate(context: Context, photo: Photo): PendingIntent? {
        // Private files are rewritten in place with no permission check.
        photo.file?.let {
            val e = ExifInterface(it.path)
            e.setAttribute(ExifInterface.TAG_ORIENTATION, nextOrientation(
                e.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)).toString())
            e.saveAttributes()
            return null
        }
        // The "rw" open throws SecurityException when the app doesn't own the row. The rotation
        // isn't applied then; only the write-request PendingIntent is returned.
        return try {
            context.contentResolver.openFileDescriptor(photo.uri, "rw")!!.use { pfd ->
                val e = ExifInterface(pfd.fileDescriptor)
                val o = e.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                e.setAttribute(ExifInterface.TAG_ORIENTATION, nextOrientation(o).toString())
                e.saveAttributes()
            }
            null
        } catch (e: SecurityException) {
            // 没有写入权限时请求用户授权。
            MediaStore.createWriteRequest(context.contentResolver, listOf(photo.uri))
        }
    }

    /**
     * Cycles 90→180→270→normal. Normal, undefined and mirrored values all become 90, so a mirrored
     * photo loses its mirroring.
     */
    private fun nextOrientation(o: Int) = when (o) {
        ExifInterface.ORIENTATION_ROTATE_90 -> ExifInterface.ORIENTATION_ROTATE_180
        ExifInterface.ORIENTATION_ROTATE_180 -> ExifInterface.ORIENTATION_ROTATE_270
        ExifInterface.ORIENTATION_ROTATE_270 -> ExifInterface.ORIENTATION_NORMAL
        else -> ExifInterface.ORIENTATION_ROTATE_90
    }

    /**
     * 移到系统回收站，连同同名的 DNG 底片
     * （可能返回一个确认 PendingIntent）。
     */
    fun trash(context: Context, photos: List<Photo>): PendingIntent? {
        val pub = photos.filterNot { it.file != null }
        val priv = photos.filter { it.file != null }
        // Private deletions are immediate and permanent, with no recycle bin or consent.
        for (p in priv) {
            p.file?.delete()
            // 私有照片直接删，连同私有 RAW 目录里的底片。
            Regex("^FILM_\\d{8}_\\d{6}_\\d{3}").find(p.name)
                ?.let { File(privateRawDir(context), "${it.value}.dng").delete() }
        }
        // The RAW lookup and the MediaStore update happen only when public photos remain.
        if (pub.isEmpty()) return null
        // 公共照片连同 RAW/ 里的底片一起扔。
        val victims = pub.map { it.uri } + rawOriginals(context, pub)
        // Photo uris and their DNGs are trashed together. Any row the app can't update directly is
        // grouped into one trash request.
        return update(context, victims, MediaStore.Images.Media.IS_TRASHED, true) { uris ->
            MediaStore.createTrashRequest(context.contentResolver, uris, true)
        }
    }

    /** 按文件名找出对应的 .dng 底片。 */
    private fun rawOriginals(context: Context, photos: List<Photo>): List<Uri> {
        // Only names with the three-digit sequence suffix yield a DNG name, for example "FILM_<8
        // digits>_<6 digits>_007_X.jpg" gives "FILM_<8 digits>_<6 digits>_007.dng".
        val wanted = photos.mapNotNull {
            Regex("^FILM_\\d{8}_\\d{6}_\\d{3}").find(it.name)?.value?.plus(".dng")
        }
        // Prevents an "IN ()" clause, which would be invalid SQL.
        if (wanted.isEmpty()) return emptyList()
        val out = mutableListOf<Uri>()
        // The placeholders are joined with ", " to match the count of wanted names. RAW_FOLDER
        // fills the first ? and the names fill the rest, in order.
        context.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Images.Media._ID),
            "${MediaStore.Images.Media.RELATIVE_PATH} = ? AND " +
                "${MediaStore.Images.Media.DISPLAY_NAME} IN " +
                "(${wanted.joinToString { "?" }})",
            arrayOf(RAW_FOLDER, *wanted.toTypedArray()),
            null,
        )?.use { while (it.moveToNext())
            out += ContentUris.withAppendedId(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, it.getLong(0)) }
        return out
    }

    /**
     * Tries a direct update for each uri and collects only the ones that fail into one consent
     * request. For example, with three uris of which one throws, request receives that one uri.
     * Returns null when all succeed.
     */
    private fun update(
        context: Context,
        uris: List<Uri>,
        column: String,
        on: Boolean,
        request: (List<Uri>) -> PendingIntent,
    ): PendingIntent? {
        val needConsent = uris.filter { uri ->
            runCatching {
                context.contentResolver.update(uri, ContentValues().apply {
                    put(column, if (on) 1 else 0)
                }, null, null)
            }.isFailure
        }
        return if (needConsent.isNotEmpty()) request(needConsent) else null
    }

    /**
     * Throws if the resolver returns null, so callers always get a usable uri.
     */
    private fun insert(
        context: Context,
        name: String,
        mime: String,
        relativePath: String,
        description: String = "",
    ): Uri {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, mime)
            put(MediaStore.Images.Media.RELATIVE_PATH, relativePath)
            if (description.isNotEmpty())
                put(MediaStore.Images.Media.DESCRIPTION, description)
            put(MediaStore.Images.Media.IS_PENDING, 1)   // 写完前相册看不见
        }
        return context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw IllegalStateException("无法写入相册")
    }

    /**
     * Clearing IS_PENDING makes the entry visible. Until then the row exists but the gallery hides
     * it.
     */
    private fun publish(context: Context, uri: Uri) {
        context.contentResolver.update(uri, ContentValues().apply {
            put(MediaStore.Images.Media.IS_PENDING, 0)  // 落定，相册里出现
        }, null, null)
    }

    /** 写入失败时删掉尚未落定的相册条目，再抛出原异常。 */
    private inline fun discardOnFailure(context: Context, uri: Uri, block: () -> Unit) {
        // Inline, so block may use non-local returns. The caller's exception is rethrown
        // unchanged.
        try {
            block()
        } catch (e: Exception) {
            // A failing delete is ignored, so it can't mask the original exception.
            runCatching { context.contentResolver.delete(uri, null, null) }
            throw e
        }
    }

    /**
     * Descriptions keyed by file name, written by the save methods and read by list and
     * listPrivate.
     */
    private fun recipePrefs(context: Context) =
        context.getSharedPreferences("photo_recipes", Context.MODE_PRIVATE)
}
