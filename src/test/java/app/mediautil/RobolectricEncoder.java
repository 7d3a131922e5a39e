package app.mediautil;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/** Registers Robolectric's stand-in for the device's H.264 encoder: it passes each YUV frame through unchanged. */
final class RobolectricEncoder {
    private RobolectricEncoder() {}

    /** Buffers hold one YUV420 frame of width x height; the encoder lists colorFormats. */
    static void register(int width, int height, int... colorFormats) {
        int yuvSize = width * height * 3 / 2;
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(yuvSize, yuvSize, (in, out) -> out.put(in)));
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "video/avc");
        MediaCodecInfo.CodecCapabilities caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format)
                .setIsEncoder(true)
                .setColorFormats(colorFormats)
                .build();
        ShadowMediaCodecList.reset();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("robolectric.avc.encoder")
                .setIsEncoder(true)
                .setCapabilities(caps)
                .build());
    }
}
