/*
 * Hands one frame's bytes and its presentation time in milliseconds to writeFrame on the plug-in's
 * executor, then posts a success or error reply to the main thread.
 */
package app.mediautil;

import g1.j_2;

/** Encodes one frame on the plug-in's executor and replies on the main thread. */
final class WriteFrameTask implements Runnable {
    private final VideoEncoderPlugin plugin;
    private final byte[] frameData;
    private final int ptsMs;
    private final int width;
    private final int height;
    /**
     * Selects how writeFrame reads frameData: as encoded PNG or as raw pixels.
     */
    private final boolean isPngData;
    private final j_2 result;

    WriteFrameTask(VideoEncoderPlugin plugin, byte[] frameData, int ptsMs, int width, int height, boolean isPngData, j_2 result) {
        this.plugin = plugin;
        this.frameData = frameData;
        this.ptsMs = ptsMs;
        this.width = width;
        this.height = height;
        this.isPngData = isPngData;
        this.result = result;
    }

    @Override
    public void run() {
        try {
            plugin.writeFrame(frameData, ptsMs, width, isPngData, height);
            plugin.mainHandler.post(() -> result.d(null));
        } catch (Exception e) {
            // Exceptions become WRITE_FRAME_FAILED with the exception's message, including those
            // for a frame sent before encoding starts.
            plugin.mainHandler.post(() -> result.a("WRITE_FRAME_FAILED", e.getMessage(), null));
        }
    }
}
