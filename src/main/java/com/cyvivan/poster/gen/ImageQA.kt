package com.cyvivan.poster.gen

import android.graphics.Bitmap
import android.graphics.Color
import kotlin.math.sqrt

/**
 * Local sanity check of a generated background, run before it is composed.
 *
 * Samples a 32x32 grid of pixels and looks at their luminance: a nearly flat
 * image (tiny spread), a far-too-dark or a far-too-bright one is rejected. The
 * [Result.reason] completes the pipeline's retry sentence "the previous attempt
 * was rejected because <reason>".
 */
object ImageQA {
    private const val GRID = 32
    private const val MIN_STD_DEV = 8.0
    private const val MIN_MEAN = 30.0
    private const val MAX_MEAN = 240.0

    data class Result(val ok: Boolean, val reason: String = "")

    fun check(bitmap: Bitmap): Result {
        val w = bitmap.width
        val h = bitmap.height
        if (w <= 0 || h <= 0) return Result(false, "the image was empty")
        val cols = minOf(GRID, w)
        val rows = minOf(GRID, h)
        var sum = 0.0
        var sumSq = 0.0
        var n = 0
        for (gy in 0 until rows) {
            // Sample the centre of each grid cell.
            val y = ((gy + 0.5) * h / rows).toInt().coerceIn(0, h - 1)
            for (gx in 0 until cols) {
                val x = ((gx + 0.5) * w / cols).toInt().coerceIn(0, w - 1)
                val c = bitmap.getPixel(x, y)
                // Rec. 601 luma, 0..255.
                val lum = 0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)
                sum += lum
                sumSq += lum * lum
                n++
            }
        }
        val mean = sum / n
        val std = sqrt((sumSq / n - mean * mean).coerceAtLeast(0.0))
        return when {
            std < MIN_STD_DEV ->
                Result(false, "the image was almost a single flat colour with no visible scene")
            mean < MIN_MEAN ->
                Result(false, "the image was far too dark to see the scene")
            mean > MAX_MEAN ->
                Result(false, "the image was far too bright and washed out")
            else -> Result(true)
        }
    }
}
