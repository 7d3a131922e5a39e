package app.mediautil;

import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar;
import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VideoTest extends PluginTestBase {
    // Y, U and V of pure red and blue in the plug-in's BT.601 conversion; black's Y is 16.
    private static final int RED_Y = 82, RED_U = 90, RED_V = 240, BLUE_Y = 41, BLACK_Y = 16;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Gives the same path on every call within a test, so encode reads back the file that
     * startCreateVideo was given.
     */
    private String outputPath() {
        return new File(folder.getRoot(), "out/video.mp4").getPath();
    }

    /** Encodes the frame twice into a video of width x height and returns the output file, one YUV frame a sample. */
    private byte[] encode(int colorFormat, int width, int height, boolean pixelated, byte[] png) throws Exception {
        RobolectricEncoder.register(width, height, colorFormat);
        // Leaves out fps and bitrate; only the path, the size and the scaling mode vary here.
        call("startCreateVideo", "outputPath", outputPath(), "width", width, "height", height, "pixelated", pixelated);
        for (int ptsMs = 0; ptsMs < 2; ptsMs++) {
            assertNull(call("writeVideoFrame", "frameData", png, "ptsMs", ptsMs).code);
        }
        call("endCreateVideo", "totalMs", 2);
        return Files.readAllBytes(new File(outputPath()).toPath());
    }

    @Test
    public void encodesPngAndRawRgbaFramesIntoTheOutputFile() throws Exception {
        RobolectricEncoder.register(4, 4, COLOR_FormatYUV420SemiPlanar);
        Reply start = call("startCreateVideo", "outputPath", outputPath(), "width", 4, "height", 4, "fps", 30, "bitrate", 1_000_000);
        Reply png = call("writeVideoFrame", "frameData", PluginExample.png(4, 4, Color.RED), "ptsMs", 0);
        // A raw 4x2 frame must give its size and set isPngData to false; it takes 4*2*4 = 32 bytes
        // of RGBA.
        Reply raw = call("writeVideoFrame", "frameData", PluginExample.rgba(4, 2, Color.BLUE), "ptsMs", 33, "width", 4, "height", 2, "isPngData", false);
        Reply end = call("endCreateVideo", "totalMs", 66);
        assertNull(start.code);
        assertNull(png.code);
        assertNull(raw.code);
        assertNull(end.code);

        byte[] file = Files.readAllBytes(new File(outputPath()).toPath());
        // One 4x4 frame is 16 Y bytes plus 8 chroma bytes, 24 in all; a length of two frames shows
        // the file holds the samples and nothing else.
        int frameSize = 4 * 4 * 3 / 2;
        assertEquals(2 * frameSize, file.length);
        assertEquals(RED_Y, file[0] & 0xFF);
        // The 4x2 raw frame is letterboxed into rows 1 and 2.
        assertEquals(BLACK_Y, file[frameSize] & 0xFF);
        // Offset 24 + 4 is column 0 of row 1 in the second frame's Y plane, the first blue row.
        assertEquals(BLUE_Y, file[frameSize + 4] & 0xFF);
    }

    @Test
    public void writesAFrameThatIsOnlyEncodedAtTheEnd() throws Exception {
        // The first dequeue gives the format change, so the only frame comes out while draining.
        RobolectricEncoder.register(4, 4, COLOR_FormatYUV420SemiPlanar);
        call("startCreateVideo", "outputPath", outputPath(), "width", 4, "height", 4);
        call("writeVideoFrame", "frameData", PluginExample.png(4, 4, Color.RED), "ptsMs", 0);
        // With one frame, the only output sample comes while finishing, so a 24-byte file shows
        // that the drain step wrote it.
        assertNull(call("endCreateVideo", "totalMs", 33).code);

        byte[] file = Files.readAllBytes(new File(outputPath()).toPath());
        assertEquals(4 * 4 * 3 / 2, file.length);
        assertEquals(RED_Y, file[0] & 0xFF);
    }

    @Test
    public void rejectsBadStartArgumentsBeforeQueueing() {
        String path = outputPath();
        // Each case uses send, not call, because these checks answer on the handler's thread
        // before anything is queued.
        assertEquals("Invalid arguments for startCreateVideo", send("startCreateVideo", "width", 4, "height", 4).message);
        assertEquals("Invalid video size", send("startCreateVideo", "outputPath", path).message);
        assertEquals("Video size exceeds limit", send("startCreateVideo", "outputPath", path, "width", 8193, "height", 4).message);
        assertEquals("FPS is out of range", send("startCreateVideo", "outputPath", path, "width", 4, "height", 4, "fps", 241).message);
        Reply bitrate = send("startCreateVideo", "outputPath", path, "width", 4, "height", 4, "bitrate", 999);
        assertEquals("INVALID_ARGUMENTS", bitrate.code);
        assertEquals("Bitrate is out of range", bitrate.message);
        // No encoder exists after any of these, so a rejected start leaves no session behind.
        assertNull(plugin.encoder);
    }

    @Test
    public void frameAndEndErrors() throws Exception {
        // A missing frameData is refused before queueing, while a frame sent before start is
        // refused only inside the task.
        assertEquals("INVALID_ARGUMENTS", send("writeVideoFrame", "ptsMs", 0).code);
        Reply notStarted = call("writeVideoFrame", "frameData", PluginExample.png(4, 4, Color.RED));
        assertEquals("WRITE_FRAME_FAILED", notStarted.code);
        assertEquals("Video encoder not initialized", notStarted.message);
        assertEquals("END_VIDEO_FAILED", call("endCreateVideo").code);

        RobolectricEncoder.register(4, 4, COLOR_FormatYUV420SemiPlanar);
        call("startCreateVideo", "outputPath", outputPath(), "width", 4, "height", 4);
        // A 2x2 raw frame needs 16 bytes, so 10 gives a length mismatch.
        Reply wrongLength = call("writeVideoFrame", "frameData", new byte[10], "width", 2, "height", 2, "isPngData", false);
        assertTrue(wrongLength.message, wrongLength.message.contains("length mismatch"));
        // Three bytes that decode to no image fail at bitmap creation.
        Reply noImage = call("writeVideoFrame", "frameData", new byte[] {1, 2, 3});
        assertEquals("Failed to create bitmap from frame data", noImage.message);
    }

    @Test
    public void letterboxesAFrameOfAnotherAspectOnBlack() throws Exception {
        // A 4x4 red picture in an 8x4 video keeps its aspect: it is scaled to 4x4 and centred
        // between black bars in columns 0-1 and 6-7.
        byte[] yuv = encode(COLOR_FormatYUV420SemiPlanar, 8, 4, false, PluginExample.png(4, 4, Color.RED));
        // Row 0 is checked at columns 0 and 7 in the bars and at 3 and 4 in the picture; edge
        // columns 2 and 5 are left unchecked.
        assertEquals(BLACK_Y, yuv[0] & 0xFF);
        assertEquals(RED_Y, yuv[3] & 0xFF);
        assertEquals(RED_Y, yuv[4] & 0xFF);
        assertEquals(BLACK_Y, yuv[7] & 0xFF);
    }

    @Test
    public void pixelatedScalingKeepsHardEdges() throws Exception {
        // A 2x1 image, half black and half white, fills the 8x4 video at four times scale, with
        // black in columns 0-3 and white in columns 4-7.
        Bitmap halves = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        halves.setPixel(0, 0, Color.BLACK);
        halves.setPixel(1, 0, Color.WHITE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        halves.compress(Bitmap.CompressFormat.PNG, 100, png);

        byte[] hard = encode(COLOR_FormatYUV420SemiPlanar, 8, 4, true, png.toByteArray());
        // Nearest-pixel scaling keeps the boundary: column 3 is black, Y 16, and column 4 is
        // white, Y 235.
        assertEquals(BLACK_Y, hard[3] & 0xFF);
        assertEquals(235, hard[4] & 0xFF);

        byte[] smooth = encode(COLOR_FormatYUV420SemiPlanar, 8, 4, false, png.toByteArray());
        // Filtered scaling blends across the boundary, so column 3 lies strictly between black and
        // white.
        int blended = smooth[3] & 0xFF;
        assertTrue("blended Y " + blended, blended > BLACK_Y && blended < 235);
    }

    @Test
    public void chromaLayoutFollowsTheEncodersColourFormat() throws Exception {
        byte[] red = PluginExample.png(4, 4, Color.RED);
        // 4x4: Y takes 16 bytes, then 8 bytes of chroma for the four 2x2 blocks.
        byte[] planar = encode(COLOR_FormatYUV420Planar, 4, 4, false, red);
        // Planar: the U plane fills bytes 16-19 and the V plane bytes 20-23.
        assertEquals(RED_U, planar[16] & 0xFF);
        assertEquals(RED_V, planar[20] & 0xFF);

        byte[] semiPlanar = encode(COLOR_FormatYUV420SemiPlanar, 4, 4, false, red);
        // Semi-planar interleaves chroma as U then V from byte 16.
        assertEquals(RED_U, semiPlanar[16] & 0xFF);
        assertEquals(RED_V, semiPlanar[17] & 0xFF);

        byte[] packedSemiPlanar = encode(COLOR_FormatYUV420PackedSemiPlanar, 4, 4, false, red);
        // This format puts V before U in each interleaved pair.
        assertEquals(RED_V, packedSemiPlanar[16] & 0xFF);
        assertEquals(RED_U, packedSemiPlanar[17] & 0xFF);
    }
}
