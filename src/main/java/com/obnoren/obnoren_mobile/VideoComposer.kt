/*
 * Builds one mp4 from several clips placed on a shared timeline, with an optional audio file
 * added. compose opens a Track for each input and steps a clock from the earliest offset to the
 * latest end in 100ms steps. At each step every Track decodes up to that time, layOut paints the
 * frames it shows onto one ARGB canvas, and fill copies that canvas into an AVC encoder input
 * image. drain hands the encoded output to a MediaMuxer, which starts only once the encoder
 * reports its output format. The audio samples are copied across the same window after the video
 * is done.
 */
package com.obnoren.obnoren_mobile

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.nio.ByteBuffer

// composes several video inputs (screen and camera) plus an optional audio file into one mp4, decoding and
// encoding directly with MediaCodec and writing with MediaMuxer.
//
// layout: a screen input full-frame with up to 3 camera thumbnails overlaid bottom-right; when no screen
// frame is shown, the camera frames fill the whole output as a grid.
object VideoComposer {
  // one segment: the source clip + where it starts on the shared timeline. the composer lays a
  // segment's own first frame at offsetMs; late segments simply show nothing (black) until their turn.
  class Input(val path: String, val offsetMs: Long, val screen: Boolean)

  /**
   * Bitrate of the AVC encoder, in bits per second.
   */
  private const val BITRATE = 1_200_000
  private const val FPS = 10
  private const val TIMEOUT_US = 10_000L
  /**
   * Must match FPS: 1_000_000 / 10 = 100_000µs between output frames.
   */
  private const val STEP_US = 100_000L    // 10fps
  /**
   * Checked by Track.shown against the time of the last decoded frame.
   */
  private const val GONE_US = 2_000_000L  // a track with no frame for 2s has ended
  // output canvas
  private const val WIDTH = 960           // even + mod-16 friendly
  private const val HEIGHT = 540
  private const val THUMB_W = 240
  private const val THUMB_H = 135
  private const val MARGIN = 10
  private const val MAX_THUMBS = 3
  /**
   * Two columns by two rows when only camera frames are shown.
   */
  private const val MAX_GRID = 4

  // downscale the decoded yuv frame by a whole factor so its width fits the output, converting to argb on the way
  private fun toBitmap(image: Image): Bitmap {
    val sw = image.width
    val sh = image.height
    // Rounds up, so the result is never wider than WIDTH. Examples: 1920 wide gives k =
    // (1920+959)/960 = 2 and w = 960; 1280 wide also gives k = 2 and w = 640; 720 wide gives k =
    // 1.
    val k = maxOf(1, (sw + WIDTH - 1) / WIDTH) // source px per output px
    val w = sw / k
    val h = sh / k
    val y = image.planes[0]
    val u = image.planes[1]
    val v = image.planes[2]
    val yb = y.buffer
    val ub = u.buffer
    val vb = v.buffer
    val px = IntArray(w * h)
    var o = 0
    for (oy in 0 until h) {
      // Only every k-th row and column is sampled, with no averaging.
      val sy = oy * k
      for (ox in 0 until w) {
        val sx = ox * k
        val Y = (yb.get(sy * y.rowStride + sx * y.pixelStride).toInt() and 0xff) - 16
        // Chroma planes are half resolution in both directions, so the source coordinates are
        // halved before the strides are applied.
        val U = (ub.get((sy / 2) * u.rowStride + (sx / 2) * u.pixelStride).toInt() and 0xff) - 128
        val V = (vb.get((sy / 2) * v.rowStride + (sx / 2) * v.pixelStride).toInt() and 0xff) - 128
        // Luma below 16 is clamped to black. The products are fixed point scaled by 1024.
        val yv = 1192 * maxOf(0, Y)
        // Clamping to 262143 keeps each channel at most 255 after shr 10.
        val r = ((yv + 1634 * V).coerceIn(0, 262143)) shr 10
        val g = ((yv - 833 * V - 400 * U).coerceIn(0, 262143)) shr 10
        val b = ((yv + 2066 * U).coerceIn(0, 262143)) shr 10
        px[o++] = (0xff shl 24) or (r shl 16) or (g shl 8) or b
      }
    }
    return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
  }

  private fun draw(canvas: Canvas, picture: Bitmap, x: Int, y: Int, w: Int, h: Int) {
    // Keeps the aspect ratio and centres the picture in the box. Example: a 360x640 frame in the
    // 960x540 output gives scale 0.84375, dw 303, dh 540 and left (960-303)/2 = 328.
    val scale = minOf(w.toFloat() / picture.width, h.toFloat() / picture.height)
    val dw = (picture.width * scale).toInt()
    val dh = (picture.height * scale).toInt()
    val left = x + (w - dw) / 2
    val top = y + (h - dh) / 2
    canvas.drawBitmap(picture, null, Rect(left, top, left + dw, top + dh), paint)
  }

  private val paint = Paint(Paint.FILTER_BITMAP_FLAG)

  private fun layOut(canvas: Canvas, tracks: List<Track>, atUs: Long) {
    canvas.drawColor(Color.BLACK)
    // Only the first screen track that has a frame is used. Later screen tracks are never drawn.
    val full = tracks.filter { it.input.screen }.firstNotNullOfOrNull { it.shown(atUs) }
    val thumbs = tracks.filter { !it.input.screen }.mapNotNull { it.shown(atUs) }
    when {
      // full + thumbs, bottom-right, draw order = input order
      full != null -> {
        draw(canvas, full, 0, 0, WIDTH, HEIGHT)
        // Thumbnails run right to left along y = 540-10-135 = 395: i=0 at x 710, i=1 at 460, i=2
        // at 210. Camera frames past the third are not drawn.
        thumbs.take(MAX_THUMBS).forEachIndexed { i, t -> draw(canvas, t, WIDTH - MARGIN - (i + 1) * THUMB_W - i * MARGIN, HEIGHT - MARGIN - THUMB_H, THUMB_W, THUMB_H) }
      }
      // camera-only → the whole output frame as a grid
      else -> when (thumbs.take(MAX_GRID).size) {
        0 -> {}
        1 -> draw(canvas, thumbs[0], 0, 0, WIDTH, HEIGHT)
        2 -> {
          draw(canvas, thumbs[0], 0, 0, WIDTH / 2, HEIGHT)
          draw(canvas, thumbs[1], WIDTH / 2, 0, WIDTH / 2, HEIGHT)
        }
        else -> thumbs.take(MAX_GRID).forEachIndexed { i, t -> draw(canvas, t, (i % 2) * WIDTH / 2, (i / 2) * HEIGHT / 2, WIDTH / 2, HEIGHT / 2) }
      }
    }
  }

  private class Track(val input: Input) {
    /**
     * Each Track owns its extractor, its decoder and its last Bitmap. close releases all three.
     */
    val extractor = MediaExtractor()
    var decoder: MediaCodec? = null
    /**
     * These flags stop feeding input and decoding output once end of stream has been reached.
     * After that, advance returns at once and the last picture stays until shown drops it.
     */
    var inputDone = false
    var outputDone = false
    var picture: Bitmap? = null
    /**
     * The output-timeline time of picture, in microseconds, including the segment offset.
     */
    var pictureAtUs = Long.MIN_VALUE

    fun open(): Boolean {
      // Throws on unreadable files. compose catches this and leaves the input out.
      extractor.setDataSource(input.path)
      for (i in 0 until extractor.trackCount) {
        val f = extractor.getTrackFormat(i)
        val mime = f.getString(MediaFormat.KEY_MIME) ?: continue
        if (!mime.startsWith("video/")) continue
        extractor.selectTrack(i)
        // Requests a flexible 420 layout so that getOutputImage gives the three planes that
        // toBitmap reads.
        f.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
        // Held before configure, so close() also releases a decoder that refuses the format.
        MediaCodec.createDecoderByType(mime).also { decoder = it }.apply {
          configure(f, null, null, 0)
          start()
        }
        // Only the first video track is decoded. Audio in the clip is ignored.
        return true
      }
      return false
    }

    // decode until this track has a frame at/after targetUs. timestamps are shifted by the segment's
    // offset so the whole stitched file runs on the one shared timeline
    fun advance(targetUs: Long) {
      val dec = decoder ?: return
      // A frame at or past the target is already held, so this step decodes nothing.
      if (pictureAtUs >= targetUs) return
      val offUs = input.offsetMs * 1000
      val info = MediaCodec.BufferInfo()
      while (!outputDone) {
        if (!inputDone) {
          val ii = dec.dequeueInputBuffer(TIMEOUT_US)
          if (ii >= 0) {
            val buf = dec.getInputBuffer(ii)!!
            val size = extractor.readSampleData(buf, 0)
            if (size < 0) {
              dec.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
              inputDone = true
            } else {
              dec.queueInputBuffer(ii, 0, size, extractor.sampleTime, 0)
              extractor.advance()
            }
          }
        }
        val oi = dec.dequeueOutputBuffer(info, TIMEOUT_US)
        // No output ready yet, or a format or buffer change. The loop keeps feeding input and
        // polling.
        if (oi < 0) {
          continue
        }
        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outputDone = true
        val ptsUs = info.presentationTimeUs + offUs
        // only one frame is kept: convert a decoded frame when there is none yet or when it lies within one
        // step of the target; older frames are released without conversion
        if (info.size > 0 && (picture == null || ptsUs >= targetUs - STEP_US)) {
          val image = dec.getOutputImage(oi)
          if (image != null) {
            image.use {
              picture?.recycle()
              picture = toBitmap(it)
              pictureAtUs = ptsUs
            }
          }
        }
        dec.releaseOutputBuffer(oi, false)
        // Stops as soon as the shared clock is reached, so the frame just converted is the newest
        // at or past the target.
        if (ptsUs >= targetUs) break
      }
    }

    // the frame to show at `atUs`, or null once the track is gone: not started yet, or ended
    // (>2s without a frame means it stopped)
    fun shown(atUs: Long): Bitmap? = picture?.takeIf { atUs - pictureAtUs <= GONE_US && atUs >= input.offsetMs * 1000 }

    fun close() {
      try {
        // Stop failures are ignored so that release and the rest of the cleanup still run.
        decoder?.stop()
      } catch (e: Exception) {}
      decoder?.release()
      extractor.release()
      picture?.recycle()
    }
  }

  // fills a flexible 420 yuv image from the canvas bitmap, writing through the planes' row/pixel strides
  // rather than assuming packed planes
  private fun fill(image: Image, frame: Bitmap) {
    val px = IntArray(WIDTH * HEIGHT)
    // The canvas bitmap is always WIDTH x HEIGHT, so the whole frame is read in one call.
    frame.getPixels(px, 0, WIDTH, 0, 0, WIDTH, HEIGHT)
    val y = image.planes[0]
    val u = image.planes[1]
    val v = image.planes[2]
    for (j in 0 until HEIGHT) {
      for (i in 0 until WIDTH) {
        val p = px[j * WIDTH + i]
        val r = (p shr 16) and 0xff
        val g = (p shr 8) and 0xff
        val b = p and 0xff
        // Integer coefficients with +128 for rounding before shr 8, then +16 as the luma offset.
        y.buffer.put(j * y.rowStride + i * y.pixelStride, ((66 * r + 129 * g + 25 * b + 128 shr 8) + 16).toByte())
        // Chroma is taken from the top-left pixel of each 2x2 block, matching the halved chroma
        // planes.
        if (j % 2 == 0 && i % 2 == 0) {
          val ui = j / 2 * u.rowStride + i / 2 * u.pixelStride
          u.buffer.put(ui, ((-38 * r - 74 * g + 112 * b + 128 shr 8) + 128).toByte())
          v.buffer.put(j / 2 * v.rowStride + i / 2 * v.pixelStride, ((112 * r - 94 * g - 18 * b + 128 shr 8) + 128).toByte())
        }
      }
    }
  }

  // stitch + audio → one mp4 at `out`. returns null on success, "no_video", "empty" or "no_output", else a
  // "label: reason" error string. window = earliest segment start → latest segment end
  fun compose(inputs: List<Input>, audio: String?, out: String): String? {
    // Tracks are made for every input, not just the opened ones, so finally closes them all.
    val tracks = inputs.map { Track(it) }
    var encoder: MediaCodec? = null
    var muxer: MediaMuxer? = null
    val audioEx = MediaExtractor()
    try {
      // inputs whose video can't be opened are left out
      val opened = tracks.filter { t ->
        try {
          t.open()
        } catch (e: Exception) {
          false
        }
      }
      if (opened.isEmpty()) return "no_video"

      // Each file is opened again only to read its video duration. The segment end is the duration
      // plus the offset, e.g. 5s at offset 3000ms ends at 8_000_000µs.
      val endUs = maxOf(0L, opened.mapNotNull { t ->
        val ex = MediaExtractor()
        try {
          ex.setDataSource(t.input.path)
          (0 until ex.trackCount).mapNotNull { i ->
            val f = ex.getTrackFormat(i)
            val mime = f.getString(MediaFormat.KEY_MIME) ?: return@mapNotNull null
            if (mime.startsWith("video/") && f.containsKey(MediaFormat.KEY_DURATION)) f.getLong(MediaFormat.KEY_DURATION) + t.input.offsetMs * 1000 else null
          }.maxOrNull()
        } finally {
          ex.release()
        }
      }.maxOrNull() ?: 0L)
      // Output timestamps are ptsUs - startUs, so the mp4 starts at zero even when every segment
      // starts late.
      val startMs = opened.minOf { it.input.offsetMs }
      val startUs = startMs * 1000
      if (endUs <= startUs) return "empty"

      val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, WIDTH, HEIGHT).apply {
        setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
        setInteger(MediaFormat.KEY_BIT_RATE, BITRATE)
        setInteger(MediaFormat.KEY_FRAME_RATE, FPS)
        // A key frame every 2 seconds.
        setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2)
      }
      val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
      encoder = codec
      codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
      codec.start()
      val mux = MediaMuxer(out, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
      muxer = mux
      var videoTrack = -1
      var audioTrack = -1
      // Samples can only be written after mux.start, which happens on the first format change.
      // Anything encoded before that is dropped.
      var muxing = false

      // index of the first audio track in `audio`, selected once the muxer is set up
      var audioIndex = -1
      if (audio != null && File(audio).exists()) {
        audioEx.setDataSource(audio)
        for (i in 0 until audioEx.trackCount) {
          if (audioEx.getTrackFormat(i).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true) {
            audioIndex = i
            break
          }
        }
      }

      val frame = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
      val canvas = Canvas(frame)
      val info = MediaCodec.BufferInfo()

      // With eos it waits up to 100ms per poll and loops until the end-of-stream buffer appears.
      // Without eos it returns as soon as nothing is ready.
      fun drain(eos: Boolean) {
        while (true) {
          val oi = codec.dequeueOutputBuffer(info, if (eos) 100_000L else 0L)
          if (oi == MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (!eos) break
            continue
          }
          if (oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // MediaMuxer needs every track added before start, so the audio track is added here
            // together with the video track.
            videoTrack = mux.addTrack(codec.outputFormat)
            if (audioIndex >= 0) {
              audioEx.selectTrack(audioIndex)
              audioTrack = mux.addTrack(audioEx.getTrackFormat(audioIndex))
            }
            mux.start()
            muxing = true
            continue
          }
          if (oi < 0) continue
          val buf = codec.getOutputBuffer(oi)!!
          // Codec config buffers are not written as samples. The output format given to addTrack
          // carries that data.
          if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) info.size = 0
          if (info.size > 0 && muxing) {
            buf.position(info.offset)
            buf.limit(info.offset + info.size)
            mux.writeSampleData(videoTrack, buf, info)
          }
          codec.releaseOutputBuffer(oi, false)
          if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
        }
      }

      var ptsUs = startUs
      while (true) {
        val ii = codec.dequeueInputBuffer(TIMEOUT_US)
        if (ii >= 0) {
          // Frames are produced at startUs, startUs+100ms and so on, up to endUs inclusive. For
          // example, 0..8_000_000 gives 81 frames.
          if (ptsUs > endUs) {
            codec.queueInputBuffer(ii, 0, 0, ptsUs - startUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            drain(true)
            break
          }
          // Every track is advanced before layout so all frames come from the same moment.
          for (t in opened) t.advance(ptsUs)
          layOut(canvas, opened, ptsUs)
          val image = codec.getInputImage(ii)
          if (image != null) {
            fill(image, frame)
            // 960*540*3/2 = 777600 bytes, the size of a 420 frame.
            codec.queueInputBuffer(ii, 0, WIDTH * HEIGHT * 3 / 2, ptsUs - startUs, 0)
          } else {
            // When no input image is available, an empty buffer is queued and the clock still
            // moves on.
            codec.queueInputBuffer(ii, 0, 0, ptsUs - startUs, 0)
          }
          ptsUs += STEP_US
        }
        drain(false)
      }
      frame.recycle()
      if (!muxing) return "no_output"

      // mux the audio across the same window; without audio the clip stays silent
      if (audioTrack >= 0) {
        // Seeking to the sync sample before startUs. Samples before the window give negative t and
        // are skipped below.
        if (startUs > 0) audioEx.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        val buf = ByteBuffer.allocate(1 shl 20)
        val ai = MediaCodec.BufferInfo()
        while (true) {
          val size = audioEx.readSampleData(buf, 0)
          if (size < 0) break
          val t = audioEx.sampleTime - startUs
          if (t > endUs - startUs) break
          if (t >= 0) {
            // Extractor sync samples are marked as key frames for the muxer.
            ai.set(0, size, t, if (audioEx.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
            mux.writeSampleData(audioTrack, buf, ai)
          }
          audioEx.advance()
        }
      }
      mux.stop()
      return null
    } catch (e: Exception) {
      // A partly written output file is removed. The error text is limited to 200 characters.
      File(out).delete()
      return "${e.javaClass.simpleName}: ${e.message.orEmpty()}".take(200)
    } finally {
      tracks.forEach { it.close() }
      try {
        encoder?.stop()
      } catch (e: Exception) {}
      encoder?.release()
      try {
        muxer?.release()
      } catch (e: Exception) {}
      audioEx.release()
    }
  }
}
