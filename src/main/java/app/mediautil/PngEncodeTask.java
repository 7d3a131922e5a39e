package app.mediautil;

import g1.j_2;

/** Encodes raw RGBA to PNG on the plug-in's executor and replies with the bytes on the main thread. */
final class PngEncodeTask implements Runnable {
    private final VideoEncoderPlugin plugin;
    private final byte[] rgbaBytes;
    private final int width;
    private final int height;
    private final j_2 result;

    PngEncodeTask(VideoEncoderPlugin plugin, byte[] rgbaBytes, int width, int height, j_2 result) {
        this.plugin = plugin;
        this.rgbaBytes = rgbaBytes;
        this.width = width;
        this.height = height;
        this.result = result;
    }

    @Override
    public void run() {
        try {
            byte[] png = plugin.encodePng(rgbaBytes, width, height);
            plugin.mainHandler.post(() -> result.d(png));
        } catch (Exception e) {
            plugin.mainHandler.post(() -> result.a("PNG_ENCODE_FAILED", e.getMessage(), null));
        }
    }
}
