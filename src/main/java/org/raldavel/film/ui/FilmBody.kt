/*
 * Holds colour constants, a condensed bold typeface and two lazily built tiled textures for a
 * film-camera styled body. grain fills a 48×48 bitmap pixel by pixel from a seeded Random and
 * wraps it in a repeating BitmapShader; aluGrain and paintGrain each build theirs on first access
 * and reuse it afterwards.
 */
package org.raldavel.film.ui

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Shader
import android.graphics.Typeface
import java.util.Random

private const val ALU = 0xFFA5A49F.toInt()
private const val ALU_DARK = 0xFF6A6964.toInt()
private const val ALU_DEEP = 0xFF4A4945.toInt()
private const val AMBER = 0xFFE3B341.toInt()
private const val ENGRAVE = 0xFFE6E3D9.toInt()
private const val FEET = 0xFFE08A2E.toInt()
private const val NEEDLE = 0xFFE8503F.toInt()
private const val PAINT = 0xFF1C1C1D.toInt()
private const val PAINT_DEEP = 0xFF0E0E0F.toInt()
private const val RED = 0xFFB5301F.toInt()

/** —— 键面 silkscreen —— 不用特殊字体文件，condensed 粗体接近 */
internal val condensed: Typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)

/**
 * 拉丝铝台面：每格 48px，只用三色（台面 + 一档高光 + 一档暗印记）。
 */
val aluGrain: BitmapShader by lazy { grain(ALU, 0xFFB2B1AC.toInt(), 0xFF95948F.toInt()) }

/** 喷漆面的质地。 */
val paintGrain: BitmapShader by lazy { grain(PAINT, 0xFF252526.toInt(), 0xFF141415.toInt()) }

// 固定种子：每次生成同一块 48×48 纹理，平铺使用。约 8% 高光点、10% 暗点。
fun grain(base: Int, light: Int, dark: Int): BitmapShader {
	val n = 48
	val b = Bitmap.createBitmap(n, n, Bitmap.Config.ARGB_8888)
	val r = Random(5)
	for (y in 0 until n) for (x in 0 until n) {
		val v = r.nextFloat()
		// One float per pixel: below 0.08 gives light, above 0.90 gives dark, anything else gives
		// base.
		b.setPixel(x, y, if (v < 0.08f) light else if (v > 0.90f) dark else base)
	}
	// REPEAT on both axes tiles the 48-pixel square across whatever area the shader paints.
	return BitmapShader(b, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
}
