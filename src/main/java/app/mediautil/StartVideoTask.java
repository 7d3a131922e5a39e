/*
 * Carries a start request's arguments from the channel handler to the plug-in's executor, where
 * run calls startEncoding once. The outcome goes back to the caller through the reply, which is
 * posted to the main thread's handler.
 */
package app.mediautil;

import g1.j_2;

/** Starts an encoding session on the plug-in's executor and replies on the main thread. */
final class StartVideoTask implements Runnable {
    private final VideoEncoderPlugin plugin;
    private final String outputPath;
    private final int fps;
    private final int width;
    private final int height;
    private final int bitrate;
    private final boolean pixelated;
    private final j_2 result;

    StartVideoTask(VideoEncoderPlugin plugin, String outputPath, int fps, int width, int height, int bitrate, boolean pixelated, j_2 result) {
        this.plugin = plugin;
        this.outputPath = outputPath;
        this.fps = fps;
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.pixelated = pixelated;
        this.result = result;
    }

    @Override
    public void run() {
        try {
            plugin.startEncoding(outputPath, fps, width, pixelated, height, bitrate);
            // Success carries no value, and posting keeps every reply on the main thread.
            plugin.mainHandler.post(() -> result.d(null));
        } catch (Exception e) {
            // Any exception becomes an error reply, and its message may be null.
            plugin.mainHandler.post(() -> result.a("START_VIDEO_FAILED", e.getMessage(), null));
        }
    }
}
