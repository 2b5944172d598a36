/*
 * Stand-in for the device's media framework (start and tests only). Robolectric's MediaExtractor,
 * MediaCodec, MediaMetadataRetriever and MediaPlayer shadows answer only with data put into them;
 * these shadows put in what the device would find in the opened file:
 * - DecodingExtractor decodes an MP3 with the pure-Java jlayer decoder and offers one audio/mpeg
 *   track carrying that 16-bit PCM (with its duration, rate and channels and each sample's time);
 *   install() registers a pass-through decoder for audio/mpeg, so Waveform's own loop reads it.
 * - For an MPEG-4 file, Mp4Audio reads the first audio track with isoparser: an audio/mp4a-latm
 *   track (rate, channels, duration, csd-0) whose samples keep their own times and sync flags, so
 *   Cutter's seek, read and advance loop picks a range. No AAC decoder is registered, as none is
 *   served, so Waveform reports that it can't decode the format.
 * - FileMetadataRetriever answers duration and bitrate from Mp3Slicer.scan and title, artist and
 *   album from the file's ID3v2 text frames; for MPEG-4, from the track and the iTunes tags.
 * - FilePlayer gives the player the file's duration, so preview and saved-file playback run.
 */
package com.lanteno.shmp3cutter;

import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import org.mp4parser.Box;
import org.mp4parser.IsoFile;
import org.mp4parser.boxes.apple.AppleAlbumBox;
import org.mp4parser.boxes.apple.AppleArtistBox;
import org.mp4parser.boxes.apple.AppleItemListBox;
import org.mp4parser.boxes.apple.AppleNameBox;
import org.mp4parser.boxes.apple.Utf8AppleDataBox;
import org.mp4parser.boxes.iso14496.part1.objectdescriptors.AudioSpecificConfig;
import org.mp4parser.boxes.iso14496.part12.ChunkOffsetBox;
import org.mp4parser.boxes.iso14496.part12.MediaHeaderBox;
import org.mp4parser.boxes.iso14496.part12.SampleSizeBox;
import org.mp4parser.boxes.iso14496.part12.SampleTableBox;
import org.mp4parser.boxes.iso14496.part12.SampleToChunkBox;
import org.mp4parser.boxes.iso14496.part12.SyncSampleBox;
import org.mp4parser.boxes.iso14496.part12.TimeToSampleBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.boxes.iso14496.part14.ESDescriptorBox;
import org.mp4parser.boxes.sampleentry.AudioSampleEntry;
import org.mp4parser.tools.ByteBufferByteChannel;
import org.mp4parser.tools.Path;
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
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class DeviceMedia {
    /** The one decoder the device has here; jlayer is the only served decoder. */
    private static final String DECODER = "audio/mpeg";
    private static final Set<String> decoded = new HashSet<>();
    private static final Map<String, Mp4Audio> mp4Tracks = new HashMap<>();

    private DeviceMedia() {}

    /** Registers the device's audio/mpeg decoder: decoded PCM is already in the samples. */
    public static void install() {
        decoded.clear();
        mp4Tracks.clear();
        ShadowMediaExtractor.reset();
        ShadowMediaCodec.addDecoder(DECODER,
                new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
    }

    /** The MPEG-4 track behind a URI, read once per URI; null for any other file. */
    static synchronized Mp4Audio mp4(Context ctx, Uri uri) {
        String key = uri.toString();
        if (!mp4Tracks.containsKey(key)) mp4Tracks.put(key, Mp4Audio.read(ctx, uri));
        return mp4Tracks.get(key);
    }

    /** The file behind a URI, as Cutter reads it. */
    private static File fileOf(Context ctx, Uri uri) throws IOException {
        return Cutter.sourceFile(ctx, uri, "audio.mp3");
    }

    /** The device's codecs: a decoder is made only for the type that install() registers. */
    @Implements(MediaCodec.class)
    public static class DeviceCodecs extends ShadowMediaCodec {
        @Implementation
        @Override
        protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
            if (nameIsType && !encoder && !name.equals(DECODER)) throw new IllegalArgumentException("no decoder for " + name);
            super.__constructor__(name, nameIsType, encoder);
        }
    }

    /** The first audio track of an MPEG-4 file: its format, tags and samples. */
    static final class Mp4Audio {
        final MediaFormat format;
        final long durationUs;
        final Map<Integer, String> tags = new HashMap<>();
        byte[][] samples;
        long[] timesUs;
        boolean[] sync;

        private Mp4Audio(MediaFormat format, long durationUs) {
            this.format = format;
            this.durationUs = durationUs;
        }

        /** Bits per second of the track's samples. */
        long bitrate() {
            long bytes = 0;
            for (byte[] b : samples) bytes += b.length;
            return durationUs > 0 ? bytes * 8_000_000L / durationUs : 0;
        }

        /** Reads the file behind the URI, or gives null when it is no MPEG-4 file with an audio track. */
        static Mp4Audio read(Context ctx, Uri uri) {
            try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                byte[] file = in.readAllBytes();
                if (file.length < 8 || !new String(file, 4, 4, StandardCharsets.ISO_8859_1).equals("ftyp")) return null;
                IsoFile iso = new IsoFile(new ByteBufferByteChannel(ByteBuffer.wrap(file)));
                for (TrackBox trak : Path.<TrackBox>getPaths(iso, "moov/trak")) {
                    AudioSampleEntry entry = Path.getPath(trak, "mdia/minf/stbl/stsd/mp4a");
                    if (entry == null) continue;
                    MediaHeaderBox mdhd = Path.getPath(trak, "mdia/mdhd");
                    SampleTableBox stbl = Path.getPath(trak, "mdia/minf/stbl");
                    // As a device's extractor does, the esds's AudioSpecificConfig wins over the
                    // sample entry, which often says 2 channels for mono AAC.
                    ESDescriptorBox esds = Path.getPath(entry, "esds");
                    AudioSpecificConfig asc = esds == null ? null : esds.getEsDescriptor().getDecoderConfigDescriptor().getAudioSpecificInfo();
                    int rate = asc != null && asc.getSamplingFrequency() > 0 ? asc.getSamplingFrequency() : (int) entry.getSampleRate();
                    int channels = asc != null && asc.getChannelConfiguration() > 0 ? asc.getChannelConfiguration() : entry.getChannelCount();
                    MediaFormat f = MediaFormat.createAudioFormat("audio/mp4a-latm", rate, channels);
                    Mp4Audio a = new Mp4Audio(f, mdhd.getDuration() * 1_000_000L / mdhd.getTimescale());
                    f.setLong(MediaFormat.KEY_DURATION, a.durationUs);
                    if (asc != null) f.setByteBuffer("csd-0", ByteBuffer.wrap(asc.getConfigBytes()));
                    a.readSamples(file, stbl, mdhd.getTimescale());
                    AppleItemListBox ilst = Path.getPath(iso, "moov/udta/meta/ilst");
                    for (Box b : ilst == null ? Arrays.<Box>asList() : ilst.getBoxes()) {
                        int key = b instanceof AppleNameBox ? MediaMetadataRetriever.METADATA_KEY_TITLE
                                : b instanceof AppleArtistBox ? MediaMetadataRetriever.METADATA_KEY_ARTIST
                                : b instanceof AppleAlbumBox ? MediaMetadataRetriever.METADATA_KEY_ALBUM : -1;
                        if (key >= 0) a.tags.put(key, ((Utf8AppleDataBox) b).getValue());
                    }
                    return a;
                }
            } catch (Exception ignored) {}
            return null;
        }

        /** Each sample's bytes (from its chunk's offset on), time and sync flag, from the sample table. */
        private void readSamples(byte[] file, SampleTableBox stbl, long timescale) {
            SampleSizeBox stsz = Path.getPath(stbl, "stsz");
            ChunkOffsetBox stco = Path.getPath(stbl, "stco");
            if (stco == null) stco = Path.getPath(stbl, "co64");
            SampleToChunkBox stsc = Path.getPath(stbl, "stsc");
            TimeToSampleBox stts = Path.getPath(stbl, "stts");
            SyncSampleBox stss = Path.getPath(stbl, "stss");
            int n = (int) stsz.getSampleCount();
            samples = new byte[n][];
            timesUs = new long[n];
            sync = new boolean[n];
            long[] chunks = stco.getChunkOffsets();
            long[] perChunk = stsc.blowup(chunks.length);
            for (int c = 0, i = 0; c < chunks.length; c++) {
                long at = chunks[c];
                for (long k = 0; k < perChunk[c] && i < n; k++, i++) {
                    int size = (int) stsz.getSampleSizeAtIndex(i);
                    samples[i] = Arrays.copyOfRange(file, (int) at, (int) at + size);
                    at += size;
                }
            }
            long t = 0;
            int i = 0;
            for (TimeToSampleBox.Entry e : stts.getEntries())
                for (long k = 0; k < e.getCount() && i < n; k++, i++, t += e.getDelta())
                    timesUs[i] = t * 1_000_000L / timescale;
            Arrays.fill(sync, stss == null);
            if (stss != null) for (long s : stss.getSampleNumber()) if (s >= 1 && s <= n) sync[(int) s - 1] = true;
        }
    }

    @Implements(MediaExtractor.class)
    public static class DecodingExtractor extends ShadowMediaExtractor {
        private long readBytes;
        private int lastRead;
        private int bytesPerSecond = 1;
        /** The MPEG-4 track behind the data source, read sample by sample; null for decoded MP3. */
        private Mp4Audio mp4;
        private int sample;

        @Implementation
        @Override
        protected void setDataSource(Context ctx, Uri uri, Map<String, String> headers) {
            if (decoded.add(uri.toString())) decode(ctx, uri);
            mp4 = mp4(ctx, uri);
            super.setDataSource(ctx, uri, headers);
        }

        private static void decode(Context ctx, Uri uri) {
            Mp4Audio a = mp4(ctx, uri);
            if (a != null) {
                addTrack(toDataSource(ctx, uri), a.format, new byte[0]);
                return;
            }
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
            if (mp4 != null) {
                // As on a device, the buffer's position and limit mark the sample just read.
                if (sample >= mp4.samples.length) return -1;
                byte[] b = mp4.samples[sample];
                buffer.clear().position(offset);
                buffer.put(b).limit(offset + b.length).position(offset);
                return b.length;
            }
            lastRead = super.readSampleData(buffer, offset);
            return lastRead;
        }

        @Implementation
        @Override
        protected boolean advance() {
            if (mp4 != null) return ++sample < mp4.samples.length;
            readBytes += Math.max(0, lastRead);
            return super.advance();
        }

        @Implementation
        protected long getSampleTime() {
            if (mp4 != null) return sample < mp4.samples.length ? mp4.timesUs[sample] : -1;
            return readBytes * 1_000_000L / bytesPerSecond;
        }

        @Implementation
        protected int getSampleFlags() {
            return mp4 != null && sample < mp4.samples.length && mp4.sync[sample] ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
        }

        /** The app seeks only to the previous sync sample: the last one at or before timeUs. */
        @Implementation
        protected void seekTo(long timeUs, int mode) {
            if (mp4 == null) return;
            sample = 0;
            for (int i = 0; i < mp4.samples.length && mp4.timesUs[i] <= timeUs; i++)
                if (mp4.sync[i]) sample = i;
        }
    }

    @Implements(MediaMetadataRetriever.class)
    public static class FileMetadataRetriever extends ShadowMediaMetadataRetriever {
        @Implementation
        @Override
        protected void setDataSource(Context ctx, Uri uri) {
            Mp4Audio a = mp4(ctx, uri);
            if (a != null) {
                addMetadata(toDataSource(ctx, uri), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(a.durationUs / 1000));
                addMetadata(toDataSource(ctx, uri), MediaMetadataRetriever.METADATA_KEY_BITRATE, String.valueOf(a.bitrate()));
                addMetadata(toDataSource(ctx, uri), MediaMetadataRetriever.METADATA_KEY_SAMPLERATE,
                        String.valueOf(a.format.getInteger(MediaFormat.KEY_SAMPLE_RATE)));
                for (Map.Entry<Integer, String> t : a.tags.entrySet()) addMetadata(toDataSource(ctx, uri), t.getKey(), t.getValue());
            } else try {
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
            Mp4Audio a = mp4(ctx, uri);
            long dur = a != null ? a.durationUs / 1000 : Mp3Slicer.scan(fileOf(ctx, uri)).durationMs;
            addMediaInfo(toDataSource(ctx, uri), new MediaInfo((int) dur, 0));
            super.setDataSource(ctx, uri);
        }
    }
}
