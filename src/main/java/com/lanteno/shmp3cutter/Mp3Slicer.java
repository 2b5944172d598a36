/*
 * Reads an MP3 file's frame layout without decoding the audio, then writes a chosen time range of
 * it as whole frames. scan skips a leading ID3v2 tag, skips past junk before the first frame, and
 * walks the frame headers through parseHeader. For each frame it stores the offset, size, start
 * time and whether it is a Xing/Info/VBRI tag frame, in parallel arrays on Info. slice turns the
 * requested seconds into frame indices with indexAt and endIndexAt, and drops tag frames at both
 * edges. It copies the ID3v2 tag, writes a newly built Xing frame when bitrates vary, then copies
 * the frames byte for byte, so the Info it is given must come from scanning the same file.
 */
package com.lanteno.shmp3cutter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Pure-Java MP3 parser + frame-exact slicer.
 *
 * MP3 frames are copied whole, so slicing on frame boundaries needs no
 * re-encoding. The requested start and end are snapped to frame boundaries
 * (start to the nearest frame start, end up to the next frame start).
 *
 * For VBR the Xing/VBRI info frame is dropped and a fresh Xing frame is
 * synthesized for the selected range.
 *
 * Supported: MPEG-1/2/2.5 Layer III, CRC or not, VBR/CBR.
 * Layer II / Layer I are rejected.
 */
public final class Mp3Slicer {

    /**
     * Bitrates in kbps for MPEG-1, one row per layer (I, II, III), indexed by the 4-bit bitrate
     * field; entry 0 is unused because parseHeader rejects index 0 and 15.
     */
    private static final int[][] BITRATE_V1 = {
        {0,32,64,96,128,160,192,224,256,288,320,352,384,416,448},
        {0,32,48,56, 64, 80, 96,112,128,160,192,224,256,320,384},
        {0,32,40,48, 56, 64, 80, 96,112,128,160,192,224,256,320}
    };
    /**
     * Bitrates in kbps for MPEG-2 and MPEG-2.5, which share one table; Layers II and III have
     * identical rows here.
     */
    private static final int[][] BITRATE_V2 = {
        {0,32,48,56,64,80,96,112,128,144,160,176,192,224,256},
        {0, 8,16,24,32,40,48, 56, 64, 80, 96,112,128,144,160},
        {0, 8,16,24,32,40,48, 56, 64, 80, 96,112,128,144,160}
    };
    /**
     * Rows are indexed directly by the 2-bit version field (0=2.5, 1 reserved, 2=MPEG2, 3=MPEG1),
     * so row 1 is all zeros and any lookup into it is rejected.
     */
    private static final int[][] SAMPLE_RATES = {
        {11025,12000,8000},{0,0,0},{22050,24000,16000},{44100,48000,32000}
    };

    /**
     * Decoded fields of one 32-bit frame header, filled only by parseHeader.
     */
    public static final class Header {
        public int versionBits;   // 3=MPEG1, 2=MPEG2, 0=MPEG2.5
        public int layerBits;     // 1=III, 2=II, 3=I
        public int bitrate;       // kbps
        public int sampleRate;
        public boolean padding;
        public boolean crc;       // true = protected (CRC present)
        public int mode;          // 0=stereo,1=joint,2=dual,3=mono
        public int length;        // frame length in bytes
        public int samples;       // samples per frame

        public boolean isMono() { return mode == 3; }
        public int channels() { return isMono() ? 1 : 2; }

        /** Side-info length: offset of the Xing tag after the 4-byte frame header. */
        public int sideInfoSize() {
            // MPEG-1 side info is 17 bytes for mono and 32 for other modes, while MPEG-2/2.5 uses
            // 9 and 17; no CRC bytes are added here.
            if (versionBits == 3) return isMono() ? 17 : 32;
            return isMono() ? 9 : 17;
        }
    }

    /**
     * Result of scan: file-level facts plus per-frame tables that slice and buildXingFrame read by
     * frame index.
     */
    public static final class Info {
        public long fileSize;
        public long tagLength;        // leading ID3v2 length (0 if none)
        public long audioStart;       // offset where audio frames begin (after id3 + any leading junk)
        public int sampleRate;
        public int channels;
        public int versionBits;
        public int layerBits;
        public int frameCount;
        public long durationMs;
        public boolean vbr;
        public int bitrateMin;
        public int bitrateMax;
        public boolean hasXing;       // Xing/Info present
        public int xingFlags;         // raw flags field of the Xing/Info tag
        public boolean hasVbri;

        /**
         * Parallel arrays of length frameCount; frameStarts holds seconds from the first frame,
         * and a tag frame takes the same start time as the frame after it because it adds no
         * duration.
         */
        long[] frameOffsets = {};
        int[]  frameSizes = {};
        boolean[] frameInfo = {};     // true where the frame is a Xing/Info/VBRI tag frame
        double[] frameStarts = {};

        /**
         * Per-frame duration used when no next frame start exists: 576 or 1152 samples divided by
         * the sample rate, or a fixed 0.026 when the rate is unknown.
         */
        public double frameDurationFallback() {
            int spf = (layerBits == 1 && versionBits != 3) ? 576 : 1152;
            return sampleRate > 0 ? spf / (double) sampleRate : 0.026;
        }

        /**
         * Average kbps over all recorded frames, tag frame included: 1,000,000 bytes over 62,500
         * ms gives 8,000,000 / 62.5 / 1000 = 128.
         */
        public int bitrateAvg() {
            if (durationMs <= 0) return 0;
            long bytes = 0;
            for (int i = 0; i < frameSizes.length; i++) bytes += frameSizes[i];
            return (int) Math.round(bytes * 8.0 / (durationMs / 1000.0) / 1000.0);
        }
    }

    /**
     * Outcome of one slice call; error is set and the other fields are left unfilled when the
     * range or the file is rejected before copying.
     */
    public static final class CutResult {
        public long startMs;
        public long endMs;
        public int frames;
        public long bytes;
        public boolean vbr;
        public boolean xingWritten;
        public long tagBytes;
        public String error;
    }

    // ----- header parsing -----

    public static Header parseHeader(int h) {
        // The top 11 bits must all be set (frame sync); readInt returns 0 at end of file, so that
        // case also ends here.
        if (((h >>> 21) & 0x7FF) != 0x7FF) return null;
        int v = (h >>> 19) & 3;          // 0=2.5, 2=2, 3=1, 1 reserved
        if (v == 1) return null;
        int l = (h >>> 17) & 3;          // 3=I,2=II,1=III,0 reserved
        if (l == 0) return null;
        int brIdx = (h >>> 12) & 0xF;
        if (brIdx == 0 || brIdx == 15) return null;
        int srIdx = (h >>> 10) & 3;
        if (srIdx == 3) return null;

        // Maps layer bits to table rows (I→0, II→1, III→2); e.g. MPEG-1 Layer III with bitrate
        // index 9 reads BITRATE_V1[2][9] = 128.
        int lIdx = (l == 3) ? 0 : (l == 2 ? 1 : 2);
        int[][] brTbl = (v == 3) ? BITRATE_V1 : BITRATE_V2;
        int bitrate = brTbl[lIdx][brIdx];
        if (bitrate <= 0) return null;
        int sr = SAMPLE_RATES[v][srIdx];
        if (sr <= 0) return null;

        Header hd = new Header();
        hd.versionBits = v;
        hd.layerBits = l;
        hd.bitrate = bitrate;
        hd.sampleRate = sr;
        hd.padding = ((h >>> 9) & 1) != 0;
        hd.crc = ((h >>> 16) & 1) == 0;
        hd.mode = (h >>> 6) & 3;
        if (l == 3) {        // Layer I
            hd.length = (12 * bitrate * 1000 / sr + (hd.padding ? 1 : 0)) * 4;
            hd.samples = 384;
        } else if (l == 2) { // Layer II
            hd.length = (144 * bitrate * 1000 / sr) + (hd.padding ? 1 : 0);
            hd.samples = 1152;
        } else {             // Layer III
            int bl = (v == 3) ? 144 : 72;
            // Integer division truncates: MPEG-1 at 128 kbps and 44100 Hz gives 144*128000/44100 =
            // 417, and 418 with padding; MPEG-2/2.5 use 72 because their frames carry half the
            // samples.
            hd.length = (bl * bitrate * 1000 / sr) + (hd.padding ? 1 : 0);
            hd.samples = (v == 3) ? 1152 : 576;
        }
        // A length under 4 could not hold its own header and would stop the scan from moving
        // forward.
        if (hd.length < 4) return null;
        return hd;
    }

    // ----- scanner: read frame table without decoding -----

    public static Info scan(File f) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            return scan(raf);
        }
    }

    public static Info scan(RandomAccessFile raf) throws IOException {
        long fileSize = raf.length();
        Info info = new Info();
        info.fileSize = fileSize;

        // ID3v2 tag at start: "ID3" ver rev flags size(syncsafe) [footer]
        long pos = 0;
        // The ID3v2 size is syncsafe, 7 bits per byte: size bytes 00 00 02 01 give 2<<7|1 = 257,
        // so audio starts at 10+257 = 267, or 277 when flag 0x10 adds a footer.
        if (fileSize >= 10) {
            raf.seek(0);
            byte[] h = new byte[10];
            raf.readFully(h);
            if (h[0] == 'I' && h[1] == 'D' && h[2] == '3') {
                int flags = h[5] & 0xff;
                long size = ((h[6] & 0x7f) << 21) | ((h[7] & 0x7f) << 14)
                          | ((h[8] & 0x7f) << 7) | (h[9] & 0x7f);
                long total = 10 + size + (((flags & 0x10) != 0) ? 10 : 0);
                // A tag claiming more bytes than the file holds is ignored and the scan starts at
                // offset 0.
                if (total <= fileSize) pos = total;
            }
        }
        info.tagLength = pos;
        info.audioStart = pos;

        // Initial capacity is one slot per 64 bytes, clamped to 256..200,000; a 4 MiB file starts
        // with 65,536 slots, and the arrays grow below if needed.
        int maxFrames = (int) Math.min(200_000, Math.max(256, fileSize / 64));
        long[] offs = new long[maxFrames];
        int[] sizes = new int[maxFrames];
        boolean[] infoFrames = new boolean[maxFrames];
        double[] starts = new double[maxFrames];
        int frames = 0;
        long p = pos;
        boolean seenAudio = false;
        int firstSr = 0; int firstCh = 0; int firstV = 0; int firstL = 0;
        double t = 0;

        // Frames are assumed to be back to back: each step jumps by the header's length, and the
        // first invalid header after audio has been seen ends the scan.
        while (p + 4 <= fileSize) {
            raf.seek(p);
            Header hd = parseHeader(readInt(raf));
            if (hd == null) {
                // Junk is searched for only before the first frame, and only within 64 KiB;
                // audioStart then moves to the confirmed header.
                if (frames == 0 && !seenAudio) {
                    // resync within first 64KB (junk before first frame)
                    long maxP = Math.min(fileSize - 4, p + 65536);
                    long np = findNextHeader(raf, p + 1, maxP);
                    if (np >= 0) { p = np; info.audioStart = p; continue; }
                    break;
                }
                break;
            }
            // A truncated final frame is left out, so every recorded frame can be copied in full.
            if (hd.length + p > fileSize) break;
            if (frames == 0) {
                firstSr = hd.sampleRate; firstCh = hd.channels();
                firstV = hd.versionBits; firstL = hd.layerBits;
            }
            boolean isInfo = false;
            // Only the first frame is examined for a tag, and only for Layer III, because
            // seenAudio becomes true after one frame.
            if (!seenAudio && hd.layerBits == 1) {
                isInfo = detectXingOrVbri(raf, p, hd, info);
            }
            // Grows all four arrays together by at least 2048 or half the current size, keeping
            // them parallel.
            if (frames >= offs.length) {
                int more = offs.length + Math.max(2048, offs.length / 2);
                offs = Arrays.copyOf(offs, more);
                sizes = Arrays.copyOf(sizes, more);
                infoFrames = Arrays.copyOf(infoFrames, more);
                starts = Arrays.copyOf(starts, more);
            }
            offs[frames] = p;
            sizes[frames] = hd.length;
            infoFrames[frames] = isInfo;
            starts[frames] = t;
            frames++;
            // Tag frames add no time and do not count toward bitrateMin/bitrateMax, so they cannot
            // make a CBR file look like VBR.
            if (!isInfo) {
                t += hd.samples / (double) hd.sampleRate;
                if (info.bitrateMax == 0 || hd.bitrate > info.bitrateMax) info.bitrateMax = hd.bitrate;
                if (info.bitrateMin == 0 || hd.bitrate < info.bitrateMin) info.bitrateMin = hd.bitrate;
            }
            p += hd.length;
            seenAudio = true;
        }

        info.frameOffsets = Arrays.copyOf(offs, frames);
        info.frameSizes = Arrays.copyOf(sizes, frames);
        info.frameInfo = Arrays.copyOf(infoFrames, frames);
        info.frameStarts = Arrays.copyOf(starts, frames);
        info.frameCount = frames;
        info.sampleRate = firstSr;
        info.channels = firstCh;
        info.versionBits = firstV;
        info.layerBits = firstL;
        info.durationMs = Math.round(t * 1000);
        // VBR means at least two different audio-frame bitrates were seen; a file with one frame,
        // or one bitrate, counts as CBR.
        info.vbr = info.bitrateMin > 0 && info.bitrateMax > info.bitrateMin;
        return info;
    }

    /** Does this frame carry a Xing/Info/VBRI tag? Records what was found onto info. */
    private static boolean detectXingOrVbri(RandomAccessFile raf, long p, Header hd, Info info) throws IOException {
        // The Xing/Info tag is looked for right after the side info; its 4-byte flags field
        // follows the tag name and is stored raw.
        long sideInfo = p + 4 + hd.sideInfoSize();
        if (sideInfo + 8 <= raf.length()) {
            raf.seek(sideInfo);
            byte[] tag = new byte[8];
            raf.readFully(tag);
            String t4 = new String(tag, 0, 4, java.nio.charset.StandardCharsets.US_ASCII);
            if ("Xing".equals(t4) || "Info".equals(t4)) {
                info.hasXing = true;
                info.xingFlags = (tag[4] & 0xff) << 24 | (tag[5] & 0xff) << 16
                        | (tag[6] & 0xff) << 8 | (tag[7] & 0xff);
                return true;
            }
        }
        // VBRI is checked at a fixed 32 bytes after the header, whatever the version or channel
        // mode.
        long vbri = p + 4 + 32;
        if (vbri + 4 <= raf.length()) {
            raf.seek(vbri);
            byte[] vb = new byte[4];
            raf.readFully(vb);
            if ("VBRI".equals(new String(vb, java.nio.charset.StandardCharsets.US_ASCII))) {
                info.hasVbri = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first offset in [from, to] whose header parses and is followed by another
     * parsable header, or -1; a candidate too close to the file end to check a follower is
     * accepted unchecked.
     */
    private static long findNextHeader(RandomAccessFile raf, long from, long to) throws IOException {
        byte[] buf = new byte[4096];
        long p = from;
        while (p + 4 <= to) {
            raf.seek(p);
            // Reads up to 4096 bytes, and at least 4, so a header starting at `to` can still be
            // examined.
            int want = (int) Math.min(buf.length, to - p + 4);
            int n = raf.read(buf, 0, Math.max(4, want));
            for (int i = 0; i + 4 <= n; i++) {
                // Cheap prefilter on the first 11 sync bits before assembling and parsing the full
                // header.
                if (!(buf[i] == (byte) 0xFF && (buf[i + 1] & 0xE0) == 0xE0)) continue;
                int h = ((buf[i] & 0xff) << 24) | ((buf[i + 1] & 0xff) << 16)
                      | ((buf[i + 2] & 0xff) << 8) | (buf[i + 3] & 0xff);
                Header hd = parseHeader(h);
                if (hd == null) continue;
                long cand = p + i;
                long nxt = cand + hd.length;
                // confirm the candidate by checking that another valid header follows it
                if (nxt + 4 <= raf.length()) {
                    raf.seek(nxt);
                    if (parseHeader(readInt(raf)) == null) continue;
                }
                return cand;
            }
            // Advances by n-3 so the last three bytes are read again, catching a header that
            // crosses the buffer edge.
            p += Math.max(1, n - 3);
        }
        return -1;
    }

    private static int readInt(RandomAccessFile raf) throws IOException {
        int b0 = raf.read(); int b1 = raf.read(); int b2 = raf.read(); int b3 = raf.read();
        // Returns 0 when the fourth byte is past the end; parseHeader rejects 0, so short reads
        // look like no header.
        if (b3 < 0) return 0;
        return (b0 & 0xff) << 24 | (b1 & 0xff) << 16 | (b2 & 0xff) << 8 | (b3 & 0xff);
    }

    // ----- slicer -----

    public interface Progress { void onProgress(double fraction); }

    public static CutResult slice(File src, double startSec, double endSec, OutputStream out) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(src, "r")) {
            return slice(raf, startSec, endSec, out);
        }
    }

    public static CutResult slice(RandomAccessFile raf, double startSec, double endSec, OutputStream out) throws IOException {
        Info info = scan(raf);
        return slice(raf, info, startSec, endSec, out, null);
    }

    public static CutResult slice(File src, Info info, double startSec, double endSec, OutputStream out, Progress cb)
            throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(src, "r")) {
            return slice(raf, info, startSec, endSec, out, cb);
        }
    }

    /**
     * Error checks run first and return a result with only error set; nothing is written to out in
     * those cases.
     */
    public static CutResult slice(RandomAccessFile raf, Info info, double startSec, double endSec, OutputStream out, Progress cb)
            throws IOException {
        CutResult res = new CutResult();
        if (info.frameCount == 0 || info.sampleRate <= 0) {
            res.error = "MP3 프레임을 찾지 못했습니다."; return res;
        }
        if (info.layerBits != 1) {
            res.error = "MP3(Layer III) 파일이 아닙니다."; return res;
        }

        double total = info.durationMs / 1000.0;
        if (startSec < 0) startSec = 0;
        // Requests are clamped to [0, total duration] before the length check, so an end past the
        // file still works.
        if (endSec > total) endSec = total;
        // Ranges under 20 ms are refused before any frame lookup.
        if (endSec - startSec < 0.02) { res.error = "구간이 너무 짧습니다."; return res; }

        // Frame-exact boundaries: start frame = frame whose start is nearest the requested start;
        // end frame = first frame starting at/after end (i.e. exclusive index).
        int si = indexAt(info, startSec);
        int ei = endIndexAt(info, endSec, si);

        // Skip info frames at either edge of the range
        while (si < ei && info.frameInfo[si]) si++;
        while (ei > si && info.frameInfo[ei - 1]) ei--;
        // Also catches a range that contained only tag frames.
        if (ei <= si) { res.error = "구간이 너무 짧습니다."; return res; }

        long audioBytes = 0;
        for (int i = si; i < ei; i++) audioBytes += info.frameSizes[i];

        res.startMs = Math.round(info.frameStarts[si] * 1000.0);
        // For a range ending at the last frame, its end is estimated by adding the gap between the
        // two preceding frame starts.
        double endStart = (ei < info.frameStarts.length) ? info.frameStarts[ei]
                : info.frameStarts[ei - 1] + (info.frameStarts[ei - 1] - info.frameStarts[Math.max(0, ei - 2)]);
        res.endMs = Math.round(endStart * 1000.0);
        res.frames = ei - si;
        res.bytes = audioBytes;
        res.vbr = info.vbr;

        // Copy the leading ID3v2 tag verbatim
        if (info.tagLength > 0 && info.tagLength < (8 << 20)) {
            // Tags of 8 MiB or more are not copied; the tag bytes are written before the Xing
            // frame and the audio.
            raf.seek(0);
            copy(raf, out, info.tagLength);
            res.tagBytes = info.tagLength;
        }

        // Synthesize a Xing frame for VBR ranges
        if (info.vbr) {
            // The Xing frame copies the first selected frame's header fields, so its length and
            // side-info size match that frame.
            raf.seek(info.frameOffsets[si]);
            Header hd = parseHeader(readInt(raf));
            if (hd != null) {
                byte[] xing = buildXingFrame(hd, ei - si, audioBytes, info, si, ei);
                if (xing != null) { out.write(xing); res.xingWritten = true; }
            }
        }

        byte[] copyBuf = new byte[65536];
        int done = 0;
        for (int i = si; i < ei; i++) {
            raf.seek(info.frameOffsets[i]);
            int remaining = info.frameSizes[i];
            while (remaining > 0) {
                int n = raf.read(copyBuf, 0, Math.min(copyBuf.length, remaining));
                if (n <= 0) throw new IOException("프레임 읽기 실패");
                out.write(copyBuf, 0, n); remaining -= n;
            }
            done++;
            // Reports progress every 256 frames, since (done & 0xFF) is zero only at multiples of
            // 256, then 1.0 once all frames are flushed.
            if (cb != null && (done & 0xFF) == 0) cb.onProgress(done / (double)(ei - si));
        }
        out.flush();
        if (cb != null) cb.onProgress(1.0);
        return res;
    }

    // ----- helpers -----

    private static int endIndexAt(Info info, double endSec, int si) {
        // Returns an exclusive end index, at least si+1 and at most frameCount.
        int n = info.frameCount;
        if (n == 0) return 0;
        // Any end at or after the last frame's start takes every frame through the end of the
        // file.
        if (endSec >= info.frameStarts[n - 1]) return n;
        int i = indexAt(info, endSec);
        // indexAt may return the nearest frame before endSec; moving one step forward keeps that
        // frame in the range, so the end is never cut short.
        if (info.frameStarts[i] < endSec) i++;        // round end up to next frame start
        if (i <= si) i = si + 1;
        return Math.min(n, i);
    }

    private static int indexAt(Info info, double sec) {
        // Binary search over frameStarts, which rises with index because each audio frame adds
        // positive time.
        int lo = 0, hi = info.frameStarts.length - 1;
        if (hi < 0) return 0;
        if (sec <= 0) return 0;
        if (sec >= info.frameStarts[hi]) return hi;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (info.frameStarts[mid] < sec) lo = mid + 1; else hi = mid;
        }
        // lo = first frame with start >= sec; prefer previous if closer
        if (lo > 0 && Math.abs(info.frameStarts[lo - 1] - sec) <= Math.abs(info.frameStarts[lo] - sec)) {
            return lo - 1;
        }
        return lo;
    }

    /**
     * Stops early without error if the file ends before len bytes.
     */
    private static void copy(RandomAccessFile raf, OutputStream out, long len) throws IOException {
        byte[] buf = new byte[65536];
        long left = len;
        while (left > 0) {
            int n = raf.read(buf, 0, (int) Math.min(buf.length, left));
            if (n <= 0) break;
            out.write(buf, 0, n);
            left -= n;
        }
    }

    /**
     * Builds a silent frame of the same length as hd, holding only a Xing tag with frame count,
     * byte count and a 100-entry TOC when there is room; the counts describe the copied audio
     * only, not this frame.
     */
    private static byte[] buildXingFrame(Header hd, int frameCount, long audioBytes, Info info, int si, int ei) {
        byte[] frame = new byte[hd.length];
        // Bit 16 is set, marking no CRC, and the remaining fields come from hd by looking up their
        // table indices again.
        int h0 = 0xFFE00000 | (hd.versionBits << 19) | (hd.layerBits << 17) | (1 << 16)
               | (bitrateIndex(hd) << 12) | (sampleRateIndex(hd) << 10)
               | (hd.padding ? 1 << 9 : 0) | (hd.mode << 6);
        frame[0] = (byte) (h0 >>> 24); frame[1] = (byte) (h0 >>> 16);
        frame[2] = (byte) (h0 >>> 8); frame[3] = (byte) h0;

        int side = 4 + hd.sideInfoSize();
        // A TOC needs 116 bytes after the side info: tag name 4, flags 4, frames 4, bytes 4, TOC
        // 100; MPEG-1 stereo needs 152 bytes in all, and a 128 kbps frame at 44100 Hz has 417.
        boolean toc = hd.length >= side + 116;
        int flags = 0x1 | 0x2 | (toc ? 0x4 : 0);
        if (side + 16 > frame.length) return null;
        frame[side] = 'X'; frame[side+1] = 'i'; frame[side+2] = 'n'; frame[side+3] = 'g';
        putInt(frame, side + 4, flags);
        int q = side + 8;
        if ((flags & 0x1) != 0) { putInt(frame, q, frameCount); q += 4; }
        if ((flags & 0x2) != 0) { putInt(frame, q, (int) Math.min(Integer.MAX_VALUE, audioBytes)); q += 4; }
        if (toc) {
            int tocPos = q;
            double dur = 0;
            for (int i = si; i < ei; i++) dur += frameDur(info, i);
            if (dur <= 0) dur = 1;
            double acc = 0; long bytesAcc = 0; int fi = 0;
            for (int j = 0; j < 100; j++) {
                // Entry j is the byte position reached at j percent of the range's duration, found
                // by stepping whole frames and then interpolating inside the current frame.
                double target = j * dur / 100.0;
                // Stops one frame short of the end so si+fi always indexes a frame inside the
                // range.
                while (fi < ei - si - 1 && acc + frameDur(info, si + fi) <= target) {
                    acc += frameDur(info, si + fi); bytesAcc += info.frameSizes[si + fi]; fi++;
                }
                double frac = 0;
                double fd = frameDur(info, si + fi);
                if (fd > 0) frac = Math.max(0, Math.min(1, (target - acc) / fd));
                long off = bytesAcc + (long) (info.frameSizes[si + fi] * frac);
                // Scales the byte position to 0..256 and caps it at 255: a position of 600,000 in
                // 1,200,000 bytes stores 128.
                int byte256 = (int) Math.round((Math.max(0, Math.min(audioBytes, off)) * 256.0) / Math.max(1, audioBytes));
                frame[tocPos + j] = (byte) Math.min(255, byte256);
            }
        }
        return frame;
    }

    private static double frameDur(Info info, int i) {
        // Measures duration as the gap to the next frame start; the last frame uses the fallback
        // because it has no successor.
        if (i + 1 < info.frameCount) return info.frameStarts[i + 1] - info.frameStarts[i];
        return info.frameDurationFallback();
    }

    /**
     * Writes v big-endian at pos, as the Xing fields expect.
     */
    private static void putInt(byte[] b, int pos, int v) {
        b[pos] = (byte)(v >>> 24); b[pos+1] = (byte)(v >>> 16); b[pos+2] = (byte)(v >>> 8); b[pos+3] = (byte) v;
    }

    /**
     * Finds the 4-bit field value whose table entry equals hd.bitrate, searching indices 1 to 14
     * only.
     */
    private static int bitrateIndex(Header hd) {
        int[][] tbl = (hd.versionBits == 3) ? BITRATE_V1 : BITRATE_V2;
        int lIdx = (hd.layerBits == 3) ? 0 : (hd.layerBits == 2 ? 1 : 2);
        for (int i = 1; i < 15; i++) if (tbl[lIdx][i] == hd.bitrate) return i;
        return 9;
    }

    /**
     * Returns the 2-bit field value for hd.sampleRate within its version row.
     */
    private static int sampleRateIndex(Header hd) {
        int[] tbl = SAMPLE_RATES[hd.versionBits];
        for (int i = 0; i < 3; i++) if (tbl[i] == hd.sampleRate) return i;
        return 0;
    }

    private Mp3Slicer() {}
}
