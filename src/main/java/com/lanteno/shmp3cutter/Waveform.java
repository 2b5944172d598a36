/*
 * Draws nothing itself: decodes the opened file with MediaExtractor and MediaCodec to 16-bit PCM
 * and keeps, for each of BUCKETS equal slices of the track's duration, the largest absolute
 * sample of any channel, scaled to 0..1. The page draws the bars from peaksJson. Failures are
 * thrown as IOException with a message that can be shown to the user.
 */
package com.lanteno.shmp3cutter;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/** 파형 피크 추출. */
final class Waveform {
    /**
     * peaks() always returns exactly this many slots, and JobsTest expects this length from
     * __onWaveform.
     */
    static final int BUCKETS = 800;

    /** Called with a ratio between 0 and 1. */
    interface Progress {
        void onProgress(double ratio);
    }

    private Waveform() {}

    /** 구간별 최대 진폭(0..1). */
    static float[] peaks(Context ctx, Uri uri, Progress prog) throws IOException {
        // Created before the try so the finally block can always release it. codec stays null
        // until a decoder is made, so finally stops only a codec that exists.
        MediaExtractor ex = new MediaExtractor();
        MediaCodec codec = null;
        try {
            // Any failure to open the source becomes an IOException with a readable message. The
            // outer catch rethrows IOException unchanged, so this message reaches the caller.
            try { ex.setDataSource(ctx, uri, null); }
            catch (Exception e) { throw new IOException("파일을 열 수 없어 파형을 그릴 수 없습니다."); }
            int track = -1;
            MediaFormat fmt = null;
            // Takes the first track whose MIME starts with "audio/"; any later audio tracks are
            // ignored.
            for (int i = 0; i < ex.getTrackCount(); i++) {
                MediaFormat f = ex.getTrackFormat(i);
                String m = f.getString(MediaFormat.KEY_MIME);
                if (m != null && m.startsWith("audio/")) { track = i; fmt = f; break; }
            }
            if (track < 0) throw new IOException("오디오 트랙이 없습니다.");
            ex.selectTrack(track);
            // The duration divides both the bucket mapping and the progress ratio, so a missing or
            // zero value stops here instead of dividing by zero later.
            long durUs = fmt.containsKey(MediaFormat.KEY_DURATION) ? fmt.getLong(MediaFormat.KEY_DURATION) : 0;
            if (durUs <= 0) throw new IOException("길이를 알 수 없어 파형을 그릴 수 없습니다.");
            // These are starting values only; the decoder's output format may replace them.
            int rate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            try {
                // A failure to create, configure or start a decoder is reported as an unreadable
                // format. JobsTest expects this message for its m4a file.
                codec = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME));
                codec.configure(fmt, null, null, 0);
                codec.start();
            } catch (Exception e) {
                throw new IOException("이 형식은 해독할 수 없어 파형을 그릴 수 없습니다.");
            }

            float[] peaks = new float[BUCKETS];
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // inDone stops feeding after end-of-stream is queued, while the loop keeps draining
            // output until the decoder passes the flag back. reported holds the last ratio sent to
            // prog.
            boolean inDone = false;
            double reported = 0;
            while (true) {
                if (!inDone) {
                    // The timeout is 10 ms (10_000 µs). A negative index means no input buffer is
                    // free yet, so the loop tries output and comes back.
                    int in = codec.dequeueInputBuffer(10_000);
                    if (in >= 0) {
                        int sz = ex.readSampleData(codec.getInputBuffer(in), 0);
                        // A negative size means the extractor has no samples left. An empty buffer
                        // flagged END_OF_STREAM then tells the decoder to flush.
                        if (sz < 0) {
                            codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inDone = true;
                        } else {
                            // Passing the sample time through gives each output buffer the
                            // timestamp that the bucket mapping uses.
                            codec.queueInputBuffer(in, 0, sz, ex.getSampleTime(), 0);
                            ex.advance();
                        }
                    }
                }
                int out = codec.dequeueOutputBuffer(info, 10_000);
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat of = codec.getOutputFormat();
                    // Later buffers are timed with the decoder's own rate and channel count, which
                    // may differ from the container's.
                    if (of.containsKey(MediaFormat.KEY_SAMPLE_RATE)) rate = of.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    if (of.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channels = of.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                } else if (out >= 0) {
                    ByteBuffer buf = codec.getOutputBuffer(out);
                    if (buf != null && info.size > 0) {
                        // The view is narrowed to the valid bytes. slice() makes them start at
                        // index 0, so sample 0 of the ShortBuffer is the first valid 16-bit
                        // sample.
                        buf.position(info.offset).limit(info.offset + info.size);
                        ShortBuffer pcm = buf.slice().order(ByteOrder.nativeOrder()).asShortBuffer();
                        int n = pcm.remaining();
                        for (int i = 0; i < n; i++) {
                            // Sample time of this frame, mapped onto the bucket it falls in.
                            long t = info.presentationTimeUs + (i / channels) * 1_000_000L / rate;
                            // Samples are interleaved, so i / channels is the frame index. At
                            // 44100 Hz stereo, i = 88200 gives t = start + 1,000,000 µs. With
                            // durUs 2,000,000, b = 1,000,000 × 800 / 2,000,000 = 400. Times past
                            // the duration clamp to 799 and negative times clamp to 0.
                            int b = (int) Math.min(BUCKETS - 1, Math.max(0, t * BUCKETS / durUs));
                            // Promoting to int before abs avoids overflow at −32768, which maps to
                            // exactly 1.0.
                            float v = Math.abs(pcm.get(i)) / 32768f;
                            if (v > peaks[b]) peaks[b] = v;
                        }
                    }
                    // The buffer is handed back before the end-of-stream check, so the last one is
                    // returned too.
                    codec.releaseOutputBuffer(out, false);
                    // The ratio comes from the buffer's start time, capped at 1. With durUs
                    // 1,000,000, a buffer at 20,000 µs gives 0.02 and is reported.
                    double r = Math.min(1.0, (double) info.presentationTimeUs / durUs);
                    // Reports about every 2 % so the page is not flooded with calls.
                    if (prog != null && r - reported >= 0.02) { reported = r; prog.onProgress(r); }
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
                }
            }
            // Sent after a successful decode even when the last step was under 2 %, so the page
            // always sees completion.
            if (prog != null) prog.onProgress(1.0);
            return peaks;
        } catch (IOException e) {
            // Any other exception, such as a codec state error, is replaced by a general message.
            throw e;
        } catch (Exception e) {
            throw new IOException("파일을 해독할 수 없어 파형을 그릴 수 없습니다.");
        } finally {
            // Stopping and releasing the codec is guarded on its own, so a failure there still
            // lets the extractor be released.
            try { if (codec != null) { codec.stop(); codec.release(); } } catch (Exception ignore) {}
            ex.release();
        }
    }

    /** 페이지가 그릴 JSON 배열. 소수 셋째 자리까지. */
    static String peaksJson(float[] peaks) {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < peaks.length; i++) {
            if (i > 0) b.append(',');
            // 0.12345 becomes round(123.45) / 1000.0 = 0.123. Java prints these values in plain
            // decimal (0 as 0.0), so the array is valid JSON.
            b.append(Math.round(peaks[i] * 1000) / 1000.0);
        }
        return b.append(']').toString();
    }
}
