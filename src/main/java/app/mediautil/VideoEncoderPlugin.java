/*
 * Bridges a Flutter method channel named "my_media_utilities" to Android media APIs: it builds an
 * H.264 MP4 video from a sequence of PNG or raw RGBA frames, and turns raw RGBA pixels into PNG
 * bytes. Calls are checked and given defaults in t, then handed to a single-thread executor, so
 * their work runs one job at a time, in submission order, off the calling thread. A video session
 * keeps its state in shared fields: startEncoding validates the parameters, picks a YUV input
 * format and starts a MediaCodec encoder and a MediaMuxer; writeFrame scales each frame, converts
 * it to YUV, queues it and drains encoded output into the muxer; finishEncoding sends
 * end-of-stream, drains the rest and releases both. The muxer track is added when the first
 * encoded sample appears, in whichever of writeFrame or finishEncoding sees it.
 */
package app.mediautil;

import D1.g;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import g1.j_2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tasks.EndVideoTask;

import x1.m_2;
import x1.n_2;

import y0.c_2;

public final class VideoEncoderPlugin implements t1.a_2, n_2 {
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    public c_2 channel;

    // Maximum allowed RGBA frame size in bytes (256 MB)
    public final long MAX_FRAME_BYTES = 64L * 1024 * 1024 * 4;

    // Video encoding variables
    public MediaCodec encoder;
    /**
     * Opened by startEncoding and set back to null by finishEncoding; it must not be started until
     * a track has been added.
     */
    public MediaMuxer muxer;
    /**
     * -1 means no track has been added yet, and so the muxer has not been started; finishEncoding
     * uses this to decide whether muxer.stop() may be called.
     */
    public int trackIndex = -1;
    /**
     * True from the end of a successful startEncoding until finishEncoding; writeFrame and
     * finishEncoding refuse to run while it is false.
     */
    public boolean running = false;
    /**
     * Output frame size of the current session; writeFrame scales every incoming frame to exactly
     * this size.
     */
    public int width = 0;
    public int height = 0;
    /**
     * Reset to 0 at session start and counted up per written frame; it appears in the log lines.
     */
    public int frameCount = 0;
    /**
     * When true, scaling turns off bitmap filtering, so enlarged frames keep hard pixel edges
     * instead of being smoothed.
     */
    public boolean pixelated = false;
    /**
     * Replaced in startEncoding by the format the codec reports; writeFrame picks its YUV byte
     * layout from this value.
     */
    public int colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;

    // Executor for running long tasks off main thread
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Builds the channel from the binding's h field under the name "my_media_utilities" and passes
     * this plugin to it through channel.b.
     */
    @Override
    public void h(g flutterPluginBinding) {
        channel = new c_2((x1.f_2) flutterPluginBinding.h, "my_media_utilities");
        channel.b(this);
    }

    @Override
    public void t(m_2 call, j_2 result) {
        // A null method name goes the same way as an unknown one, through result.b().
        if (call.a == null) {
            result.b();
            return;
        }
        switch (call.a) {
            case "getPlatformVersion":
                result.d("Android " + Build.VERSION.RELEASE);
                break;
            case "startCreateVideo": {
                // The values are boxed, so any missing argument arrives as null and gets a default
                // below.
                String outputPath = call.a("outputPath");
                Integer fps = call.a("fps");
                Integer width = call.a("width");
                Integer height = call.a("height");
                Integer bitrate = call.a("bitrate");
                Boolean pixelated = call.a("pixelated");

                if (fps == null) fps = 30;
                // Missing sizes default to 0, which validateVideoParams rejects with "Invalid
                // video size", so a caller must always send width and height.
                if (width == null) width = 0;
                if (height == null) height = 0;
                if (bitrate == null) bitrate = 2_000_000;
                boolean pixelatedValue = pixelated != null && pixelated;

                if (outputPath == null) {
                    result.a("INVALID_ARGUMENTS", "Invalid arguments for startCreateVideo", null);
                    break;
                }
                // Checking here, before queueing, reports bad parameters at once instead of from
                // the background thread; the same checks run again in startEncoding.
                try {
                    validateVideoParams(width, height, fps, bitrate);
                } catch (IllegalArgumentException e) {
                    String msg = e.getMessage();
                    result.a("INVALID_ARGUMENTS", msg != null ? msg : "Invalid arguments for startCreateVideo", null);
                    return;
                }

                // The single-thread executor runs jobs in the order submitted, so a start, its
                // frames and its end follow the order the calls arrived in.
                executor.execute(new StartVideoTask(this, outputPath, fps, width, height, bitrate, pixelatedValue, result));
                break;
            }
            case "endCreateVideo": {
                Integer totalMs = call.a("totalMs");
                // A missing totalMs becomes 0, which is used as the end-of-stream timestamp in
                // microseconds (0 ms gives 0 µs).
                int finalTotalMs = totalMs != null ? totalMs : 0;
                executor.execute(new EndVideoTask(finalTotalMs, this, result));
                break;
            }
            case "writeVideoFrame": {
                byte[] frameData = call.a("frameData");
                Integer ptsMs = call.a("ptsMs");
                Integer width = call.a("width");
                Integer height = call.a("height");
                Boolean isPngData = call.a("isPngData");

                int finalPtsMs = ptsMs != null ? ptsMs : 0;
                int finalWidth = width != null ? width : 0;
                int finalHeight = height != null ? height : 0;
                // Frames count as PNG unless isPngData is explicitly false; width and height are
                // only needed for raw RGBA and default to 0, which rgbaSize later rejects.
                boolean finalIsPngData = isPngData != null ? isPngData : true;

                if (frameData == null) {
                    result.a("INVALID_ARGUMENTS", "Invalid arguments for writeVideoFrame", null);
                    break;
                }

                executor.execute(new WriteFrameTask(this, frameData, finalPtsMs, finalWidth, finalHeight, finalIsPngData, result));
                break;
            }
            case "encodePngFromRawRgba": {
                byte[] rgbaBytes = call.a("rgbaBytes");
                Integer width = call.a("width");
                Integer height = call.a("height");

                int finalWidth = width != null ? width : 0;
                int finalHeight = height != null ? height : 0;

                // Only positivity is checked here; rgbaSize still enforces the 16384-pixel limit
                // when the task runs.
                if (rgbaBytes == null || finalWidth <= 0 || finalHeight <= 0) {
                    result.a("INVALID_ARGUMENTS", "Invalid arguments for encodePngFromRawRgba", null);
                    break;
                }
                executor.execute(new PngEncodeTask(this, rgbaBytes, finalWidth, finalHeight, result));
                break;
            }
            default: {
                result.b();
            }
        }
    }

    /**
     * Parameter order is data, timestamp, width, isPngData, height, so height comes last; callers
     * must keep this order.
     */
    public void writeFrame(byte[] frameData, int ptsMs, int width, boolean isPngData, int height) {
        Log.d("MyMediaUtilitiesPlugin", "writeVideoFrame: frameCount: " + frameCount + ", ptsMs: " + ptsMs + ", in-size: " + width + "x" + height + ", isPngData: " + isPngData);

        // Fails when no session is active, either before startEncoding or after finishEncoding has
        // reset the fields.
        if (encoder == null || !running) {
            throw new IllegalStateException("Video encoder not initialized");
        }
        Bitmap bitmap;
        if (isPngData) {
            ByteArrayInputStream bais = new ByteArrayInputStream(frameData);
            // decodeStream returns null for bytes it cannot decode, which the null check below
            // turns into an IllegalArgumentException.
            bitmap = BitmapFactory.decodeStream(bais);
        } else {
            // For raw data the length must match exactly: a 2x2 frame needs 16 bytes, and 15 or 17
            // is refused.
            int expectedSize = rgbaSize(width, height);
            if (frameData.length != expectedSize) {
                throw new IllegalArgumentException("Raw RGBA length mismatch. Expected " + expectedSize + ", got " + frameData.length);
            }
            int[] pixels = new int[expectedSize / 4];
            for (int i = 0, pixelIndex = 0; i < pixels.length; i++, pixelIndex += 4) {
                int redVal   = frameData[pixelIndex]     & 0xFF;
                int greenVal = frameData[pixelIndex + 1] & 0xFF;
                int blueVal  = frameData[pixelIndex + 2] & 0xFF;
                int alphaVal = frameData[pixelIndex + 3] & 0xFF;
                // Repacks each RGBA byte quad into the ARGB int that Bitmap expects, e.g. bytes
                // 255,0,0,255 become 0xFFFF0000, opaque red.
                pixels[i] = (alphaVal << 24) | (redVal << 16) | (greenVal << 8) | blueVal;
            }
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        }
        if (bitmap == null) {
            throw new IllegalArgumentException("Failed to create bitmap from frame data");
        }
        // Scale to the output size if needed, letterboxed on black
        Bitmap scaledBitmap;
        // Scaling keeps the source aspect ratio and centers the image on black bars; equal sizes
        // skip it and reuse the bitmap.
        if (bitmap.getWidth() != this.width || bitmap.getHeight() != this.height) {
            scaledBitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(scaledBitmap);
            canvas.drawColor(Color.BLACK);

            float srcAspect = (float) bitmap.getWidth() / bitmap.getHeight();
            float dstAspect = (float) this.width / this.height;

            RectF dstRect;
            // Example: 1920x1080 into 1280x1280 gives srcAspect 1.78 > 1.0, so height = 1280 /
            // 1.78 = 720 and top = (1280 - 720) / 2 = 280, drawing into (0, 280, 1280, 1000).
            if (srcAspect > dstAspect) {
                float srcHeight = this.width / srcAspect;
                float topPos = (this.height - srcHeight) / 2;
                dstRect = new RectF(0, topPos, this.width, topPos + srcHeight);
            } else {
                // Taller source: 1080x1920 into 1280x1280 gives width = 1280 * 0.5625 = 720 and
                // left = 280, so the bars are at the sides.
                float srcWidth = this.height * srcAspect;
                float leftPos = (this.width - srcWidth) / 2;
                dstRect = new RectF(leftPos, 0, leftPos + srcWidth, this.height);
            }

            Paint paint = new Paint();
            paint.setFilterBitmap(!pixelated);
            canvas.drawBitmap(bitmap, null, dstRect, paint);
        } else {
            scaledBitmap = bitmap;
        }
        // Feed frame directly to encoder
        int inputBufferId = encoder.dequeueInputBuffer(-1);
        // A timeout of -1 makes dequeueInputBuffer wait until the codec frees an input buffer, so
        // a busy encoder stalls this thread.
        if (inputBufferId >= 0) {
            ByteBuffer inputBuffer = encoder.getInputBuffer(inputBufferId);
            if (inputBuffer != null) {
                // clear() sets position to 0, so the YUV bytes are written from the start of the
                // buffer.
                inputBuffer.clear();
            }

            // Convert bitmap to YUV based on codec color format (supports I420/NV12/NV21)
            int wPixels = scaledBitmap.getWidth();
            int hPixels = scaledBitmap.getHeight();
            // Sizes assume 4:2:0 subsampling: 1280x720 gives 921,600 luma bytes, 460,800 chroma
            // bytes and 1,382,400 in total.
            int frameSize = wPixels * hPixels;
            int uvSize = frameSize / 2;
            int yuvLen = frameSize + uvSize;
            byte[] yuv = new byte[yuvLen];
            int[] pixels = new int[wPixels * hPixels];
            scaledBitmap.getPixels(pixels, 0, wPixels, 0, 0, wPixels, hPixels);

            // Convert RGB to YUV conforming to selected color format
            int uIndex;
            int vIndex;
            int pos;

            switch (colorFormat) {
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar: // I420
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar: // also I420
                    // Y plane -> YUV[0..frameSize)
                    // U plane -> YUV[frameSize..frameSize+frameSize/4)
                    // V plane -> YUV[frameSize+frameSize/4..)
                    uIndex = frameSize;
                    vIndex = frameSize + frameSize / 4;
                    pos = 0;
                    // Each chroma value is taken from the top-left pixel of its 2x2 block, not
                    // averaged; for even sizes that gives frameSize/4 U and frameSize/4 V bytes.
                    for (int y = 0; y < hPixels; y++) {
                        for (int x = 0; x < wPixels; x++) {
                            int pixel = pixels[y * wPixels + x];
                            int r = (pixel & 0xFF0000) >> 16;
                            int g = (pixel & 0x00FF00) >> 8;
                            int b = (pixel & 0x0000FF);

                            // Y
                            int yValue = (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                            // Integer BT.601 limited-range luma: black gives (128 >> 8) + 16 = 16,
                            // white gives (56100 + 128) >> 8 = 219, plus 16 = 235.
                            if (yValue < 16) yValue = 16;
                            else if (yValue > 255) yValue = 255;
                            yuv[pos++] = (byte) yValue;

                            if (y % 2 == 0 && x % 2 == 0) {
                                // U
                                int uValue = (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                                if (uValue < 0) uValue = 0; else if (uValue > 255) uValue = 255;
                                yuv[uIndex++] = (byte) uValue;
                                // V
                                int vValue = (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                                if (vValue < 0) vValue = 0; else if (vValue > 255) vValue = 255;
                                yuv[vIndex++] = (byte) vValue;
                            }
                        }
                    }
                    break;
                // The packed semi-planar format is written with V before U; the else branch covers
                // NV12, Flexible and any other reported format with U before V.
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar: // interleaved VU
                    argbToYuv(yuv, pixels, wPixels, hPixels, true);
                    break;
                default:
                    // Interleaved UV (NV12)
                    argbToYuv(yuv, pixels, wPixels, hPixels, false);
                    break;
            }

            if (inputBuffer != null) {
                inputBuffer.put(yuv);
            }

            // Milliseconds become the microseconds MediaCodec expects: 33 ms becomes 33,000 µs.
            long timestampUs = ptsMs * 1000L;
            encoder.queueInputBuffer(inputBufferId, 0, yuv.length, timestampUs, 0);
        }
        // Get encoded frame
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        // Output is polled with a 10,000 µs (10 ms) timeout; the loop ends at the first negative
        // return, such as a timeout, leaving later output for the next call.
        int outputBufferId = encoder.dequeueOutputBuffer(bufferInfo, 10000);

        while (outputBufferId >= 0) {
            // Codec-config buffers are released without being written; the muxer receives that
            // setup data through the output format passed to addTrack.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                // Skip codec-config buffers
                encoder.releaseOutputBuffer(outputBufferId, false);
                outputBufferId = encoder.dequeueOutputBuffer(bufferInfo, 10000);
                continue;
            }

            // The track is added from the encoder's output format when the first real sample
            // appears, and the muxer must be started before writeSampleData.
            if (trackIndex == -1) {
                MediaFormat format = encoder.getOutputFormat();
                trackIndex = muxer.addTrack(format);
                muxer.start();
            }

            ByteBuffer outputBuffer = encoder.getOutputBuffer(outputBufferId);
            if (outputBuffer != null && bufferInfo.size > 0) {
                // Position and limit frame only the valid bytes that bufferInfo reports, so
                // writeSampleData does not read stale data.
                outputBuffer.position(bufferInfo.offset);
                outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                muxer.writeSampleData(trackIndex, outputBuffer, bufferInfo);
            }
            encoder.releaseOutputBuffer(outputBufferId, false);

            outputBufferId = encoder.dequeueOutputBuffer(bufferInfo, 10000);
        }
        // Clean up scaled bitmap if different from original
        bitmap.recycle();
        // The source bitmap is recycled first; the identity check stops a second recycle when no
        // scaling took place and both names refer to one bitmap.
        if (!bitmap.equals(scaledBitmap)) {
            scaledBitmap.recycle();
        }

        frameCount++;
    }

    /**
     * Ends the session: send end-of-stream, drain until the encoder marks it, then release and
     * reset state so startEncoding can run again.
     */
    public void finishEncoding(int totalMs) {
        Log.d("MyMediaUtilitiesPlugin", "endCreateVideo: frameCount: " + frameCount);

        if (encoder == null || !running) {
            throw new IllegalStateException("Video encoder not initialized");
        }

        // Signal end of stream
        int inputBufferId = encoder.dequeueInputBuffer(-1);
        // The empty buffer carries the end-of-stream flag, and totalMs becomes its timestamp, e.g.
        // 5000 ms gives 5,000,000 µs.
        if (inputBufferId >= 0) {
            encoder.queueInputBuffer(inputBufferId, 0, 0, totalMs * 1000L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }

        // Drain encoder output until EOS flag is observed
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        int outputBufferId = encoder.dequeueOutputBuffer(bufferInfo, 10000);
        // bufferInfo keeps its flags from the last returned buffer, so the loop keeps polling
        // through timeouts until a buffer with the end-of-stream flag has been handled.
        while (outputBufferId >= 0 || (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
            if (outputBufferId >= 0) {
                ByteBuffer outputBuffer = encoder.getOutputBuffer(outputBufferId);
                if (outputBuffer != null && bufferInfo.size > 0) {
                    outputBuffer.position(bufferInfo.offset);
                    outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                    // As in writeFrame, the track is added and the muxer started on the first sample.
                    if (trackIndex == -1) {
                        trackIndex = muxer.addTrack(encoder.getOutputFormat());
                        muxer.start();
                    }
                    muxer.writeSampleData(trackIndex, outputBuffer, bufferInfo);
                }
                encoder.releaseOutputBuffer(outputBufferId, false);

                // If EOS reached, break after processing
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
            outputBufferId = encoder.dequeueOutputBuffer(bufferInfo, 10000);
        }

        // Release resources
        try {
            // A failure here is logged, not rethrown; the finally block still clears every session
            // field.
            if (encoder != null) {
                encoder.stop();
                encoder.release();
            }
            if (muxer != null) {
                // A muxer that got no sample was never started, and stop() would throw.
                if (trackIndex >= 0) {
                    muxer.stop();
                }
                muxer.release();
            }
        } catch (Exception e) {
            Log.e("MyMediaUtilitiesPlugin", "Error releasing resources", e);
        } finally {
            encoder = null;
            muxer = null;
            running = false;
            trackIndex = -1;
        }
    }

    /**
     * Returns the byte count of a width x height RGBA image, e.g. 1920x1080 gives 8,294,400, and
     * throws for sizes of zero or less or above 16384 per side.
     */
    public int rgbaSize(int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid image size");
        }
        if (width > 16384 || height > 16384) {
            throw new IllegalArgumentException("Image dimensions exceed limit");
        }
        // The product is computed in long so large sizes cannot wrap around before the range
        // check.
        long bytes = (long) width * height * 4L; // 4 bytes per pixel for RGBA
        if (bytes <= 0 || bytes > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Image byte size is out of range");
        }
        return (int) bytes;
    }

    /**
     * Builds a bitmap from exactly width x height RGBA bytes and returns it compressed as PNG; the
     * bitmap is recycled even when compression fails.
     */
    public byte[] encodePng(byte[] rgbaBytes, int width, int height) throws IOException {
        int expectedSize = rgbaSize(width, height);
        if (rgbaBytes.length != expectedSize) {
            throw new IllegalArgumentException("Raw RGBA length mismatch. Expected " + expectedSize + ", got " + rgbaBytes.length);
        }
        int[] argbPixels = new int[expectedSize / 4];
        for (int i = 0, p = 0; i < argbPixels.length; i++, p += 4) {
            int r = rgbaBytes[p] & 0xFF;
            int g = rgbaBytes[p + 1] & 0xFF;
            int b = rgbaBytes[p + 2] & 0xFF;
            int a = rgbaBytes[p + 3] & 0xFF;
            argbPixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try {
            bitmap.setPixels(argbPixels, 0, width, 0, 0, width, height);
            try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                // PNG is lossless, so the quality argument of 100 has no effect on the result.
                boolean success = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                if (!success) {
                    throw new IllegalStateException("PNG encoding failed");
                }
                return out.toByteArray();
            }
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * Shared by the channel handler and startEncoding; example 1920x1080 at 30 fps and 2,000,000
     * bps gives 2,073,600 pixels and 8,294,400 bytes, all within bounds.
     */
    public void validateVideoParams(int width, int height, int fps, int bitrate) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid video size");
        }
        if (width > 8192 || height > 8192) {
            throw new IllegalArgumentException("Video size exceeds limit");
        }
        long pixels = (long) width * height;
        // 8192 x 8192 is exactly 67,108,864 pixels, which equals this limit, so the largest
        // allowed size still passes.
        if (pixels <= 0 || pixels > (long) 64 * 1024 * 1024) { // allow up to 8192x8192
            throw new IllegalArgumentException("Video pixel count exceeds limit");
        }
        long bytesPerFrameRgba = pixels * 4L;
        if (bytesPerFrameRgba <= 0 || bytesPerFrameRgba > MAX_FRAME_BYTES) {
            throw new IllegalArgumentException("Video frame size exceeds limit");
        }
        // Accepted ranges are 1 to 240 fps and 1,000 to 200,000,000 bits per second, both ends
        // included.
        if (fps < 1 || fps > 240) {
            throw new IllegalArgumentException("FPS is out of range");
        }
        if (bitrate < 1_000 || bitrate > 200_000_000) {
            throw new IllegalArgumentException("Bitrate is out of range");
        }
    }

    /**
     * Parameter order is path, fps, width, pixelated, height, bitrate, so width and height are not
     * next to each other.
     */
    public void startEncoding(String outputPath, int fps, int width, boolean pixelated, int height, int bitrate) throws IOException {
        validateVideoParams(width, height, fps, bitrate);
        Log.d("MyMediaUtilitiesPlugin", "startCreateVideo: " + outputPath + ", fps: " + fps + ", size: " + width + "x" + height + ", bitrate: " + bitrate + ", pixelated: " + pixelated);

        // Reset state for a fresh encoding session
        frameCount = 0;
        // The session size is stored before the encoder is created, and writeFrame scales every
        // frame to it.
        this.width = width;
        this.height = height;
        this.pixelated = pixelated;

        File file = new File(outputPath);
        // An existing file is deleted and missing parent folders are created; the results of both
        // calls are ignored, and a failure shows up when the muxer opens the path.
        if (file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
        File parent = file.getParentFile();
        if (parent != null) {
            //noinspection ResultOfMethodCallIgnored
            parent.mkdirs();
        }

        // Initialize encoder
        encoder = MediaCodec.createEncoderByType("video/avc");
        // Select color format supported by this device/codec (prefer YUV420 variants)
        {
            // Color format choice: the first format in prefs that the codec lists wins, else the
            // codec's first listed format, else Flexible. Example: a codec listing Flexible and
            // SemiPlanar gets SemiPlanar, since it is earlier in prefs.
            MediaCodecInfo.CodecCapabilities caps = encoder.getCodecInfo().getCapabilitiesForType("video/avc");
            int[] prefs = new int[]{
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar, // NV12
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar, // I420
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar, // also I420 on some
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible
            };
            int chosen = -1;
            for (int c : prefs) {
                boolean supported = false;
                for (int f : caps.colorFormats) {
                    if (c == f) { supported = true; break; }
                }
                if (supported) { chosen = c; break; }
            }
            if (chosen < 0 && caps.colorFormats.length > 0) chosen = caps.colorFormats[0];
            if (chosen < 0) chosen = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
            colorFormat = chosen;
        }
        MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", width, height);
        // The chosen format is set both here and in colorFormat, so the encoder's expected layout
        // and the bytes writeFrame produces stay in step.
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1); // 1 second keyframe interval

        if (encoder != null) {
            encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
        }
        
        // running is set before the muxer opens; the catch below sets it back if the muxer cannot
        // be created.
        running = true;

        // Initialize muxer
        try {
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            // The output cannot be opened: end the session that was just started.
            encoder.release();
            encoder = null;
            running = false;
            throw e;
        }
        // The track is added lazily, in writeFrame or finishEncoding, once the first encoded sample appears.
        trackIndex = -1;
    }

    @Override
    public void a(g binding) {
        // Passes null to channel.b, then shuts the executor down: queued jobs still finish, but
        // later execute calls are rejected with RejectedExecutionException.
        channel.b(null);
        executor.shutdown();
    }

    // Color conversion helper: convert ARGB int[] to semi-planar YUV420 (interleaved UV, or VU when nv21)
    public static void argbToYuv(byte[] out, int[] argb, int width, int height, boolean nv21) {
        // Writes all luma bytes first, then one interleaved chroma pair per 2x2 block. Example
        // 4x2: 8 luma bytes at 0..7, then pairs for (0,0) and (2,0) at 8..11, filling the 12-byte
        // buffer.
        int frameSize = width * height;
        int yIndex = 0;
        int uvIndex = frameSize;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = argb[y * width + x];
                int r = (pixel & 0xFF0000) >> 16;
                int g = (pixel & 0x00FF00) >> 8;
                int b = (pixel & 0x0000FF);

                // Y
                int yValue = (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if (yValue < 16) yValue = 16; else if (yValue > 255) yValue = 255;
                out[yIndex++] = (byte) yValue;

                // Chroma is sampled only on even rows and columns, so odd widths or heights
                // produce more pairs than the frameSize / 2 chroma bytes the caller allots.
                if (y % 2 == 0 && x % 2 == 0) {
                    int uValue = (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    if (uValue < 0) uValue = 0; else if (uValue > 255) uValue = 255;
                    int vValue = (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    if (vValue < 0) vValue = 0; else if (vValue > 255) vValue = 255;
                    // nv21 only changes the order within each pair; the luma math and the chroma
                    // positions are the same for both layouts.
                    if (nv21) {
                        out[uvIndex++] = (byte) vValue; // V first
                        out[uvIndex++] = (byte) uValue; // U second
                    } else {
                        out[uvIndex++] = (byte) uValue; // U first
                        out[uvIndex++] = (byte) vValue; // V second
                    }
                }
            }
        }
    }
}
