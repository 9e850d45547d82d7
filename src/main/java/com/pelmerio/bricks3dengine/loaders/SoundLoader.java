/*
 * Decodes an audio asset by feeding the first track of a MediaExtractor into a MediaCodec decoder
 * and draining its output in one synchronous loop until the end-of-stream buffer comes out. The
 * decoded 16-bit values collect in a growing list. They are then copied into a SampleData with the
 * sample rate and channel count. The codec and extractor are released whether decoding succeeds or
 * fails.
 */
package com.pelmerio.bricks3dengine.loaders;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.pelmerio.bricks3dengine.core.ShortList;
import com.pelmerio.bricks3dengine.sound.SampleData;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Decodes sound files (ogg, mp3, wav, ... as the platform's decoders read them) from the assets into 16-bit PCM samples.
 */
public class SoundLoader {
    /**
     * Microseconds each dequeue call waits for a free input or filled output buffer, here 10 ms; a
     * timeout just runs the loop again.
     */
    private static final long TIMEOUT_US = 10000;

    /**
     * @return the samples of the file, or null if it can't be read.
     */
    public SampleData load(Context context, String filename) {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try (AssetFileDescriptor descriptor = context.getAssets().openFd(filename)) {
            extractor.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            // Only track 0 is decoded, and its format picks the decoder and gives the first sample
            // rate and channel count.
            MediaFormat format = extractor.getTrackFormat(0);
            extractor.selectTrack(0);
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();

            SampleData sampleData = new SampleData();
            sampleData.sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            sampleData.channelCount = (byte) format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            ShortList samples = new ShortList();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            while (true) {
                if (!inputDone) {
                    int inputIndex = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (inputIndex >= 0) {
                        int size = extractor.readSampleData(codec.getInputBuffer(inputIndex), 0);
                        // readSampleData returns a negative size once the track is exhausted,
                        // which turns the queued buffer into an empty end-of-stream marker with
                        // size clamped to 0 and timestamp 0.
                        inputDone = size < 0;
                        codec.queueInputBuffer(inputIndex, 0, Math.max(size, 0), inputDone ? 0 : extractor.getSampleTime(),
                                inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        // The extractor advances only while data remains, so it stays put after
                        // the last sample.
                        if (!inputDone) extractor.advance();
                    }
                }
                // Output is polled even when no input was queued, so the decoder's buffered data
                // keeps draining; negative results other than a format change, such as a timeout,
                // are passed over.
                int outputIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outputIndex >= 0) {
                    ByteBuffer output = codec.getOutputBuffer(outputIndex);
                    // Only offset .. offset + size holds decoded data; the short view over that
                    // range reads two bytes per value in native order, with the values of all
                    // channels in the order the decoder emits them.
                    output.position(info.offset).limit(info.offset + info.size);
                    ShortBuffer pcm = output.order(ByteOrder.nativeOrder()).asShortBuffer();
                    while (pcm.hasRemaining()) samples.add(pcm.get());
                    // The buffer is handed back to the codec only after its values have been
                    // copied out, so the decoder can reuse it.
                    codec.releaseOutputBuffer(outputIndex, false);
                    // The loop ends only at the output buffer flagged end of stream, after its
                    // values were kept.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
                } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The decoded format is the one the samples have
                    MediaFormat outputFormat = codec.getOutputFormat();
                    sampleData.sampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    sampleData.channelCount = (byte) outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                }
            }
            sampleData.buffer = samples.toArray();
            return sampleData;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // finally runs after the return value is ready, so both native objects are freed on
            // success and on failure; codec is still null if creating it failed.
            if (codec != null) codec.release();
            extractor.release();
        }
    }
}
