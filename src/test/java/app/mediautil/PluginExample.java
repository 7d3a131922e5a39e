/*
 * Drives the plug-in end to end through the stub messenger with one call of each channel method,
 * in the order a session needs: start, then frames, then end. Replies are printed by an anonymous
 * reply object. Task replies are queued on the main looper, so they print only once the looper is
 * idled after the executor has finished.
 */
package app.mediautil;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaCodecInfo;
import android.os.Looper;

import D1.g;

import g1.j_2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import x1.f_2;
import x1.m_2;

/**
 * The start: does the Flutter engine's part and no more. It attaches the plug-in to a messenger,
 * sends calls on my_media_utilities as a Dart app would, prints each reply and detaches.
 * Run it with: mvn -q test -Dtest=PluginExample [-Dout=path/to/video.mp4]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PluginExample {
    private static final String CHANNEL = "my_media_utilities";

    @Test
    public void run() throws Exception {
        String outputPath = new File(System.getProperty("out", "target/example/video.mp4")).getAbsolutePath();
        RobolectricEncoder.register(64, 48, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);

        f_2 messenger = new f_2();
        g binding = new g(messenger);
        VideoEncoderPlugin plugin = new VideoEncoderPlugin();
        // Attaching sets the channel's handler on this messenger; without a handler, every send
        // answers not implemented.
        plugin.h(binding);

        send(messenger, "getPlatformVersion", Map.of());
        send(messenger, "encodePngFromRawRgba", Map.of("rgbaBytes", rgba(2, 2, Color.GREEN), "width", 2, "height", 2));
        send(messenger, "startCreateVideo", Map.of("outputPath", outputPath, "fps", 30, "width", 64, "height", 48, "bitrate", 1_000_000));
        // PNG frames leave out width, height and isPngData, while the raw frame below must give
        // all three.
        send(messenger, "writeVideoFrame", Map.of("frameData", png(64, 48, Color.RED), "ptsMs", 0));
        send(messenger, "writeVideoFrame", Map.of("frameData", rgba(32, 32, Color.BLUE), "ptsMs", 33, "width", 32, "height", 32, "isPngData", false));
        send(messenger, "endCreateVideo", Map.of("totalMs", 66));

        // Detach, then wait up to a minute for the executor's queued tasks to finish before
        // reading the output.
        plugin.a(binding);
        plugin.executor.awaitTermination(1, TimeUnit.MINUTES);
        // Running the main looper's queue delivers the replies the tasks posted; none of them has
        // printed before this point.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("output: " + outputPath + " (" + new File(outputPath).length() + " bytes)");
    }

    private static void send(f_2 messenger, String method, Map<String, ?> arguments) {
        messenger.send(CHANNEL, new m_2(method, arguments), new j_2() {
            @Override
            public void d(Object value) {
                // Byte replies, such as the encoded PNG, are shown by their length.
                Object shown = value instanceof byte[] ? ((byte[]) value).length + " bytes" : value;
                System.out.println(method + ": success " + shown);
            }

            @Override
            public void a(String code, String message, Object details) {
                System.out.println(method + ": error " + code + " " + message);
            }

            @Override
            public void b() {
                System.out.println(method + ": not implemented");
            }
        });
    }

    /**
     * Row-major RGBA, four bytes a pixel: a 2x2 image gives 16 bytes. Each pixel repeats the
     * colour's red, green, blue and alpha, each 0..255 cast to a signed byte.
     */
    static byte[] rgba(int width, int height, int color) {
        byte[] bytes = new byte[width * height * 4];
        for (int i = 0; i < bytes.length; i += 4) {
            bytes[i] = (byte) Color.red(color);
            bytes[i + 1] = (byte) Color.green(color);
            bytes[i + 2] = (byte) Color.blue(color);
            bytes[i + 3] = (byte) Color.alpha(color);
        }
        return bytes;
    }

    /**
     * Makes a solid-colour ARGB_8888 bitmap and compresses it to PNG; PNG is lossless, so the
     * quality argument does not change the pixels.
     */
    static byte[] png(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
