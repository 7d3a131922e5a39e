/*
 * Runs finishEncoding with the video's total length in milliseconds on the plug-in's executor and
 * posts the reply to the main thread.
 */
package tasks;

import app.mediautil.VideoEncoderPlugin;

import g1.j_2;

/** Finishes the encoding session on the plug-in's executor and replies on the main thread. */
public final class EndVideoTask implements Runnable {
    private final int totalMs;
    private final VideoEncoderPlugin plugin;
    private final j_2 result;

    public EndVideoTask(int totalMs, VideoEncoderPlugin plugin, j_2 result) {
        this.totalMs = totalMs;
        this.plugin = plugin;
        this.result = result;
    }

    @Override
    public void run() {
        try {
            plugin.finishEncoding(totalMs);
            plugin.mainHandler.post(() -> result.d(null));
        } catch (Exception e) {
            // Ending when no session was started also lands here, as END_VIDEO_FAILED.
            plugin.mainHandler.post(() -> result.a("END_VIDEO_FAILED", e.getMessage(), null));
        }
    }
}
