/*
 * Checks that encodePngFromRawRgba round-trips pixels and rejects bad sizes, some before queueing
 * and some inside the task.
 */
package app.mediautil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;

public class PngEncodeTest extends PluginTestBase {
    @Test
    public void encodesRawRgbaToAPngWithTheSamePixels() throws Exception {
        // Six opaque colours laid out row-major as a 3x2 image; full alpha keeps the decoded
        // pixels exactly equal.
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.rgb(10, 200, 30), Color.WHITE, Color.BLACK};
        byte[] rgba = new byte[colors.length * 4];
        for (int i = 0; i < colors.length; i++) {
            System.arraycopy(PluginExample.rgba(1, 1, colors[i]), 0, rgba, i * 4, 4);
        }

        byte[] png = (byte[]) call("encodePngFromRawRgba", "rgbaBytes", rgba, "width", 3, "height", 2).value;

        Bitmap decoded = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(3, decoded.getWidth());
        assertEquals(2, decoded.getHeight());
        int[] pixels = new int[colors.length];
        // A stride of 3 reads both rows back in the same row-major order.
        decoded.getPixels(pixels, 0, 3, 0, 0, 3, 2);
        assertArrayEquals(colors, pixels);
    }

    @Test
    public void rejectsBadSizes() throws Exception {
        // Uses send, not call: a zero width is refused on the handler's thread before any task is
        // queued, so the code is already set.
        Reply zeroWidth = send("encodePngFromRawRgba", "rgbaBytes", new byte[4], "width", 0, "height", 1);
        assertEquals("INVALID_ARGUMENTS", zeroWidth.code);

        // Five bytes for a 1x1 image, which needs 4, passes the handler's checks and fails only in
        // the task.
        Reply wrongLength = call("encodePngFromRawRgba", "rgbaBytes", new byte[5], "width", 1, "height", 1);
        assertEquals("PNG_ENCODE_FAILED", wrongLength.code);
        assertTrue(wrongLength.message, wrongLength.message.contains("length mismatch"));

        Reply tooWide = call("encodePngFromRawRgba", "rgbaBytes", new byte[4], "width", 16385, "height", 1);
        assertEquals("Image dimensions exceed limit", tooWide.message);
    }
}
