/*
 * Stand-in for the device's media framework (start and tests only). Robolectric's MediaExtractor,
 * MediaCodec, MediaMetadataRetriever and MediaPlayer shadows answer only with data put into them;
 * these shadows put in what the device would find in the opened file:
 * - DecodingExtractor decodes an MP3 with the pure-Java jlayer decoder and offers one audio/mpeg
 *   track carrying that 16-bit PCM (with its duration, rate and channels and each sample's time);
 *   install() registers a pass-through decoder for audio/mpeg, so Waveform's own loop reads it.
 * - FileMetadataRetriever answers duration and bitrate from Mp3Slicer.scan and title, artist and
 *   album from the file's ID3v2 text frames.
 * - FilePlayer gives the player the file's duration, so preview and saved-file playback run.
 */
package com.lanteno.shmp3cutter;

import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class DeviceMedia {
    private static final Set<String> decoded = new HashSet<>();

    private DeviceMedia() {}

    /** Registers the device's audio/mpeg decoder: decoded PCM is already in the samples. */
    public static void install() {
        decoded.clear();
        ShadowMediaExtractor.reset();
        ShadowMediaCodec.addDecoder("audio/mpeg",
                new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
    }

    /** The file behind a URI, as Cutter reads it. */
    private static File fileOf(Context ctx, Uri uri) throws IOException {
        return Cutter.sourceFile(ctx, uri, "audio.mp3");
    }

    @Implements(MediaExtractor.class)
    public static class DecodingExtractor extends ShadowMediaExtractor {
        private long readBytes;
        private int lastRead;
        private int bytesPerSecond = 1;

        @Implementation
        @Override
        protected void setDataSource(Context ctx, Uri uri, Map<String, String> headers) {
            if (decoded.add(uri.toString())) decode(ctx, uri);
            super.setDataSource(ctx, uri, headers);
        }

        private static void decode(Context ctx, Uri uri) {
            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            int rate = 0, channels = 0;
            boolean little = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
            try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                Bitstream bits = new Bitstream(in);
                Decoder dec = new Decoder();
                Header h;
                while ((h = bits.readFrame()) != null) {
                    SampleBuffer sb = (SampleBuffer) dec.decodeFrame(h, bits);
                    rate = sb.getSampleFrequency();
                    channels = sb.getChannelCount();
                    short[] s = sb.getBuffer();
                    for (int i = 0; i < sb.getBufferLength(); i++) {
                        pcm.write(little ? s[i] : s[i] >> 8);
                        pcm.write(little ? s[i] >> 8 : s[i]);
                    }
                    bits.closeFrame();
                }
            } catch (Exception ignored) {}
            if (rate == 0 || pcm.size() == 0) return; // nothing decodable: no audio track
            MediaFormat f = MediaFormat.createAudioFormat("audio/mpeg", rate, channels);
            f.setLong(MediaFormat.KEY_DURATION, pcm.size() / (2L * channels) * 1_000_000L / rate);
            addTrack(toDataSource(ctx, uri), f, pcm.toByteArray());
        }

        @Implementation
        @Override
        protected void selectTrack(int index) {
            super.selectTrack(index);
            MediaFormat f = getTrackFormat(index);
            bytesPerSecond = 2 * f.getInteger(MediaFormat.KEY_CHANNEL_COUNT) * f.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        }

        @Implementation
        @Override
        protected int readSampleData(java.nio.ByteBuffer buffer, int offset) {
            lastRead = super.readSampleData(buffer, offset);
            return lastRead;
        }

        @Implementation
        @Override
        protected boolean advance() {
            readBytes += Math.max(0, lastRead);
            return super.advance();
        }

        @Implementation
        protected long getSampleTime() {
            return readBytes * 1_000_000L / bytesPerSecond;
        }
    }

    @Implements(MediaMetadataRetriever.class)
    public static class FileMetadataRetriever extends ShadowMediaMetadataRetriever {
        @Implementation
        @Override
        protected void setDataSource(Context ctx, Uri uri) {
            try {
                File f = fileOf(ctx, uri);
                Mp3Slicer.Info info = Mp3Slicer.scan(f);
                if (info.frameCount > 0) {
                    addMetadata(toDataSource(ctx, uri), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(info.durationMs));
                    addMetadata(toDataSource(ctx, uri), MediaMetadataRetriever.METADATA_KEY_BITRATE, String.valueOf(info.bitrateAvg() * 1000));
                }
                readTags(f, ctx, uri);
            } catch (Exception ignored) {}
            super.setDataSource(ctx, uri);
        }

        /** ID3v2.3/2.4 text frames TIT2, TPE1 and TALB. */
        private static void readTags(File f, Context ctx, Uri uri) throws IOException {
            try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                byte[] head = new byte[10];
                if (raf.read(head) < 10 || head[0] != 'I' || head[1] != 'D' || head[2] != '3' || head[3] < 3) return;
                int size = syncsafe(head, 6);
                byte[] tag = new byte[size];
                raf.readFully(tag);
                for (int p = 0; p + 10 <= size && tag[p] != 0; ) {
                    String id = new String(tag, p, 4, StandardCharsets.ISO_8859_1);
                    int len = head[3] == 4 ? syncsafe(tag, p + 4)
                            : ((tag[p + 4] & 0xFF) << 24) | ((tag[p + 5] & 0xFF) << 16) | ((tag[p + 6] & 0xFF) << 8) | (tag[p + 7] & 0xFF);
                    if (len <= 0 || p + 10 + len > size) return;
                    int key = id.equals("TIT2") ? MediaMetadataRetriever.METADATA_KEY_TITLE
                            : id.equals("TPE1") ? MediaMetadataRetriever.METADATA_KEY_ARTIST
                            : id.equals("TALB") ? MediaMetadataRetriever.METADATA_KEY_ALBUM : -1;
                    if (key >= 0) addMetadata(toDataSource(ctx, uri), key, text(tag, p + 10, len));
                    p += 10 + len;
                }
            }
        }

        private static int syncsafe(byte[] b, int p) {
            return ((b[p] & 0x7F) << 21) | ((b[p + 1] & 0x7F) << 14) | ((b[p + 2] & 0x7F) << 7) | (b[p + 3] & 0x7F);
        }

        private static String text(byte[] b, int p, int len) {
            String s = new String(b, p + 1, len - 1, b[p] == 0 ? StandardCharsets.ISO_8859_1
                    : b[p] == 1 ? StandardCharsets.UTF_16 : b[p] == 2 ? StandardCharsets.UTF_16BE : StandardCharsets.UTF_8);
            return s.replace("\u0000", "").trim();
        }
    }

    @Implements(MediaPlayer.class)
    public static class FilePlayer extends ShadowMediaPlayer {
        @Implementation
        @Override
        protected void setDataSource(Context ctx, Uri uri) throws IOException {
            long dur = Mp3Slicer.scan(fileOf(ctx, uri)).durationMs;
            addMediaInfo(toDataSource(ctx, uri), new MediaInfo((int) dur, 0));
            super.setDataSource(ctx, uri);
        }
    }
}
