/*
 * Turns a series of bitmaps into one MP4 video. The constructor configures and starts the encoder
 * and opens the muxer; encodeFrame converts each frame into the reused yuv array, queues it with a
 * timestamp drawn from frameCount, and drains whatever output is ready; finish queues the end of
 * stream, drains until the codec returns it, then stops and frees both. The muxer is started
 * inside drain, only once the codec reports its output format, and every sample goes to the track
 * that call creates. Calls go constructor, encodeFrame any number of times, then finish or
 * release; argb and yuv belong to the instance, so frames go in one at a time.
 */
package garlenix.garlenix.util;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes bitmaps to an H.264 MP4 (API 18+): each frame is converted to YUV 4:2:0 (NV12) here,
 * fed to the "video/avc" encoder and its output written by MediaMuxer.
 */
public class VideoEncoder {

    /**
     * Used both to describe the format and to pick the encoder, so both name the same codec type.
     */
    private static final String MIME = "video/avc";
    /**
     * How long, in µs, a dequeue waits for the codec.
     */
    private static final long TIMEOUT_US = 10000;

    private final MediaCodec codec;
    private final MediaMuxer muxer;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    /**
     * frameRate also divides the presentation timestamps.
     */
    private final int width, height, frameRate;
    /**
     * Muxer track of the video; -1 until the codec reports its output format.
     */
    private int track = -1;
    /**
     * Number of frames queued so far; gives each frame's presentation time.
     */
    private int frameCount;
    private final int[] argb;
    /**
     * Both arrays are reused for every frame; yuv holds the Y plane plus half as many bytes of
     * interleaved U and V, so 600x450 gives 270000 + 135000 = 405000.
     */
    private final byte[] yuv;

    /**
     * width and height must be even; frameDurationMs, the loop's length, is passed to the
     * encoder as the clip's duration.
     */
    public VideoEncoder(File out, int width, int height, int frameRate, int frameDurationMs) throws IOException {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        argb = new int[width * height];
        yuv = new byte[width * height * 3 / 2];

        MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
        // The semi-planar format expects the interleaved U and V that toYuv writes.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        // 4 bits per second per pixel, e.g. 1080x1080 gives 4.7 Mbit/s.
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        // Requests a key frame every second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        // Milliseconds to microseconds, the unit of the duration key.
        format.setLong(MediaFormat.KEY_DURATION, frameDurationMs * 1000L);
        codec = MediaCodec.createEncoderByType(MIME);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        // The muxer is not started here; drain starts it once the track exists.
        muxer = new MediaMuxer(out.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    /**
     * Adds one frame of the video's size; its alpha is ignored.
     */
    public void encodeFrame(Bitmap frame) {
        // The bitmap must be at least width by height.
        frame.getPixels(argb, 0, width, 0, 0, width, height);
        toYuv(argb, width, height, yuv);
        int index = dequeueInput();
        // The buffer arrays, not getInputBuffer(int), which needs API 21.
        ByteBuffer buffer = codec.getInputBuffers()[index];
        buffer.clear();
        buffer.put(yuv);
        // Timestamps are in µs: at 30 fps frame 3 gets 3 * 1000000 / 30 = 100000; the long
        // constant keeps the product from overflowing int, and the post-increment starts the first
        // frame at 0.
        codec.queueInputBuffer(index, 0, yuv.length, frameCount++ * 1000000L / frameRate, 0);
        // A non-waiting drain keeps the codec's output buffers from filling up between frames.
        drain(false);
    }

    /**
     * Ends the stream, writes what the codec still holds and closes the file.
     */
    public void finish() {
        // An empty buffer carrying the end-of-stream flag, stamped one frame after the last real
        // one.
        codec.queueInputBuffer(dequeueInput(), 0, 0, frameCount * 1000000L / frameRate, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        drain(true);
        // The codec is stopped only after its last output has been written, and before the muxer
        // is stopped.
        codec.stop();
        codec.release();
        muxer.stop();
        muxer.release();
    }

    /**
     * Frees the codec and the muxer of an export that stops before finish.
     */
    public void release() {
        codec.release();
        muxer.release();
    }

    /**
     * Waits for a free input buffer, writing output meanwhile.
     */
    private int dequeueInput() {
        int index;
        // Draining while waiting takes output the codec is holding, which lets input buffers come
        // free.
        while ((index = codec.dequeueInputBuffer(TIMEOUT_US)) < 0) {
            drain(false);
        }
        return index;
    }

    /**
     * Writes the encoded output to the muxer: until the codec has none ready, or with
     * endOfStream until the end-of-stream buffer.
     */
    private void drain(boolean endOfStream) {
        while (true) {
            int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            // With endOfStream, a timeout just tries again, so the loop ends only at the
            // end-of-stream buffer.
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The track must be added before the muxer starts, and the muxer must start before
                // any sample is written.
                track = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
            } else if (index >= 0) {
                // Codec config data is already in the output format the track was made with.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                    ByteBuffer buffer = codec.getOutputBuffers()[index];
                    // Position and limit narrow the buffer to this sample's bytes.
                    buffer.position(info.offset);
                    buffer.limit(info.offset + info.size);
                    muxer.writeSampleData(track, buffer, info);
                }
                // Every output buffer goes back to the codec, written or not, so the codec can
                // reuse it.
                codec.releaseOutputBuffer(index, false);
                // The end-of-stream flag is checked after the buffer is returned, so that buffer
                // is never kept.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    /**
     * BT.601 video range: a full Y plane, then U and V interleaved, one pair per 2x2 block
     * taken from its top-left pixel. White gives Y 235, black Y 16, grey U = V = 128.
     */
    private static void toYuv(int[] argb, int width, int height, byte[] yuv) {
        // Chroma bytes begin right after the Y plane.
        int uv = width * height;
        for (int y = 0, i = 0; y < height; y++) {
            for (int x = 0; x < width; x++, i++) {
                // Alpha bits are dropped.
                int r = (argb[i] >> 16) & 255, g = (argb[i] >> 8) & 255, b = argb[i] & 255;
                // BT.601 coefficients scaled by 256 and rounded with +128; pure red gives (66 *
                // 255 + 128) >> 8 = 66, plus 16 = 82.
                yuv[i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Only even rows and even columns write a pair, so a 4x2 frame gets 8 Y bytes
                // followed by 4 chroma bytes, filling the 12-byte array exactly when both sizes
                // are even.
                if ((y & 1) == 0 && (x & 1) == 0) {
                    yuv[uv++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[uv++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
    }
}
