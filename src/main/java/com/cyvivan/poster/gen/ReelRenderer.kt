/*
 * Encodes a still image into a 180-frame H.264 MP4 whose picture zooms slowly from 100% to 108%
 * around its centre. render sizes the output and configures an encoder that takes its input from a
 * Surface. It then draws each frame onto that surface with a Canvas and, after every frame, drains
 * encoded output into a MediaMuxer. The muxer track can be added only once the encoder reports its
 * output format, so drain owns both track setup and sample writing and shares track and started
 * with the frame loop. Cleanup in the finally block runs whether encoding completes or throws.
 */
package com.cyvivan.poster.gen

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Canvas
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.view.Surface
import java.io.File
import java.io.IOException

/**
 * Turns one poster Bitmap into a short video with a slow centre "Ken Burns" zoom (6s,
 * 30 fps, H.264 MP4). Fully on-device via MediaCodec + MediaMuxer.
 */
object ReelRenderer {
    private const val FPS = 30
    private const val DURATION_S = 6
    private const val BIT_RATE = 6_000_000
    private const val ZOOM_END = 1.08f // end at +8% zoom

    @Throws(IOException::class, InterruptedException::class)
    fun render(poster: Bitmap, outFile: File) {
        // Fit within 1080x1920 without upscaling; keep dimensions even for AVC.
        val maxWidth = 1080f
        val maxHeight = 1920f
        // The 1f term prevents upscaling; maxWidth bounds the width and maxHeight the height.
        // Example: a 2160x3840 poster gives min(0.5, 0.5, 1) = 0.5, so 1080x1920. A 1080x1080
        // poster gives scale 1 and stays 1080x1080.
        val scale = minOf(maxWidth / poster.width, maxHeight / poster.height, 1f)
        // Integer halving then doubling rounds down to an even size, so 1001 becomes 1000.
        val w = ((poster.width * scale).toInt() / 2) * 2
        val h = ((poster.height * scale).toInt() / 2) * 2

        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h).apply {
            setInteger(
                MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
            )
            setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE)
            setInteger(MediaFormat.KEY_FRAME_RATE, FPS)
            // One keyframe per second of video.
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
        }

        val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        // The input surface must be created after configure and before start; frames reach the
        // encoder only by drawing on it.
        val surface = codec.createInputSurface()
        codec.start()

        // Opening the muxer creates the output file. It is not started here, because a track can
        // be added only after the encoder reports its format.
        val muxer = MediaMuxer(outFile.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        var track = -1
        var started = false
        val info = MediaCodec.BufferInfo()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

        /** Drain any available encoder output into the muxer. Set [endOfStream] to flush + finish. */
        fun drain(endOfStream: Boolean) {
            // Ending input tells the encoder that no more frames follow, so it will eventually
            // emit a buffer flagged end-of-stream.
            if (endOfStream) codec.signalEndOfInputStream()
            while (true) {
                // The timeout is in microseconds: 10,000 is 10 ms per attempt.
                val idx = codec.dequeueOutputBuffer(info, 10_000L)
                when {
                    // While frames are still coming, an empty output queue ends this drain so the
                    // next frame can be drawn. After end of input, the loop keeps waiting until
                    // the end-of-stream buffer arrives.
                    idx == MediaCodec.INFO_TRY_AGAIN_LATER -> if (!endOfStream) break else continue
                    // This normally arrives once, before any encoded frame, and the muxer must be
                    // started here before writeSampleData is called.
                    idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        track = muxer.addTrack(codec.outputFormat)
                        muxer.start()
                        started = true
                    }
                    idx >= 0 -> {
                        val buf = codec.getOutputBuffer(idx) ?: continue
                        // Codec-config buffers carry setup data rather than a frame; zeroing size
                        // keeps them out of the sample stream.
                        if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) info.size = 0
                        // Samples arriving before the muxer has started are dropped. position and
                        // limit restrict the write to the valid bytes.
                        if (info.size > 0 && started) {
                            buf.position(info.offset)
                            buf.limit(info.offset + info.size)
                            muxer.writeSampleData(track, buf, info)
                        }
                        codec.releaseOutputBuffer(idx, false)
                        // Returning only on the end-of-stream flag is what lets the final drain
                        // flush every pending frame.
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                    }
                }
            }
        }

        try {
            val totalFrames = FPS * DURATION_S
            for (i in 0 until totalFrames) {
                // Dividing by 179 rather than 180 makes progress run from 0 on the first frame to
                // exactly 1 on the last, so zoom goes linearly from 1.0 to 1.08.
                val progress = i / (totalFrames - 1f)
                val zoom = 1f + (ZOOM_END - 1f) * progress
                val canvas: Canvas = surface.lockCanvas(null)
                try {
                    // Clears the previous frame's pixels before drawing.
                    canvas.drawColor(Color.BLACK)
                    // Centre-crop the poster to the canvas, scaled for this frame's zoom.
                    val matrix = Matrix()
                    // max picks the covering scale, so the poster fills the whole frame and any
                    // overflow is split equally off both sides.
                    val base = maxOf(w.toFloat() / poster.width, h.toFloat() / poster.height)
                    val s = base * zoom
                    matrix.setScale(s, s)
                    // Example: with a 1080x1080 frame and poster, the last frame has s = 1.08, a
                    // drawn width of 1166.4 and dx = -43.2, so 43.2 px are cut from each side.
                    val dx = (w - poster.width * s) / 2f
                    val dy = (h - poster.height * s) / 2f
                    matrix.postTranslate(dx, dy)
                    canvas.drawBitmap(poster, matrix, paint)
                } finally {
                    // Posting in finally returns the locked canvas even if drawing throws, so the
                    // surface is never left locked.
                    surface.unlockCanvasAndPost(canvas)
                }
                drain(endOfStream = false)
                // 1000/30 is integer division and gives 33 ms, so the loop takes a little over 6 s
                // of wall time.
                Thread.sleep(1000L / FPS) // pace frames at roughly the frame rate
            }
            // After the last frame, the encoder is flushed until end of stream so every frame is
            // written.
            drain(endOfStream = true)
        } finally {
            // Each release is wrapped separately, so one failing call does not skip the rest.
            runCatching { codec.stop() }
            runCatching { codec.release() }
            runCatching { surface.release() }
            // Stopping a muxer that never started throws IllegalStateException, hence the started
            // check.
            if (started) runCatching { muxer.stop() }
            runCatching { muxer.release() }
        }
    }
}
