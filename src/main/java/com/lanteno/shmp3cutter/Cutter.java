/*
 * Cuts a time range out of an audio source without re-encoding and saves the result. MP3 input is
 * detected first. It then goes to Mp3Slicer on a readable local file, while any other input is
 * trimmed sample by sample with MediaExtractor and MediaMuxer into an MPEG-4 file. Both paths
 * write to a temporary file under cache/cutwork, which is passed to Saver.save and then deleted in
 * a finally block. Failures never reach the caller as exceptions; they are returned in
 * Result.error. Progress runs from 0.05 or 0.1 at the start, through the copy phase (0.1 to 0.65)
 * and saving (0.7), to 1.0.
 */
package com.lanteno.shmp3cutter;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * 컷 엔진.
 *
 * MP3 → MP3 : Mp3Slicer 로 프레임을 있는 그대로 복사(재인코딩 없음).
 * 그 외(M4A 등) : MediaExtractor+MediaMuxer 로 샘플만 잘라 낸다(재인코딩 없음).
 */
final class Cutter {
    static final String ALBUM_DIR = "SH_Cutter";

    /**
     * Called with a ratio between 0 and 1 and a short status text for display.
     */
    interface Progress {
        void onProgress(double ratio, String msg);
    }

    /**
     * Filled in by cut; a non-null error means failure, and the other fields may then be partly
     * set.
     */
    static final class Result {
        String uri;      // 최종 저장 위치
        String name;     // 최종 표시 이름
        String where;
        String mime;
        String error;    // 실패 시
        long size;
        /**
         * On the MP3 path these come from the slicer's result; on the muxer path they are the
         * requested times rounded to milliseconds.
         */
        long startMs;
        long endMs;
        int frames;      // MP3 프레임 복사 개수
        boolean tagged;  // 태그 바이트가 있었는지
        boolean vbr;     // VBR 소스였는지
        boolean lossless;
    }

    private Cutter() {}

    /** mpeg(MP3) 여부 판정. MIME, 확장자, 파일 시그니처 순으로 본다. */
    static boolean isMp3(Context ctx, Uri uri, String mime, String name) {
        // A known MPEG MIME type means yes, while any other audio/ type means no at once, without
        // checking the name or the bytes; a null or non-audio MIME falls through.
        if (mime != null) {
            String m = mime.toLowerCase();
            if (m.equals("audio/mpeg") || m.equals("audio/mp3") || m.equals("audio/mpeg3")) return true;
            if (m.startsWith("audio/")) return false; // m4a, aac, ogg, wav 등
        }
        if (name != null && name.toLowerCase().endsWith(".mp3")) return true;
        // The first four bytes are sniffed for an ID3 tag or an 11-bit frame sync; if only 2 or 3
        // bytes are read, the unread bytes stay 0 from the array's initial values.
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            byte[] b = new byte[4];
            int n = in == null ? 0 : in.read(b);
            if (n >= 3 && b[0] == 'I' && b[1] == 'D' && b[2] == '3') return true;
            if (n >= 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xE0) == 0xE0) {
                int h = ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
                Mp3Slicer.Header hd = Mp3Slicer.parseHeader(h);
                // Frame-sync bytes count as MP3 only when the header parses and its layerBits
                // equals 1.
                return hd != null && hd.layerBits == 1;
            }
        } catch (Exception ignore) {}
        return false;
    }

    /**
     * Delegates to the full overload with a default-constructed FolderSpec.
     */
    static Result cut(Context ctx, Uri src, File srcFileGiven, String srcMime, String srcName,
                      String outName, double startSec, double endSec, Progress prog) {
        return cut(ctx, src, srcFileGiven, srcMime, srcName, outName, startSec, endSec,
                new FolderSpec(), prog);
    }

    static Result cut(Context ctx, Uri src, File srcFileGiven, String srcMime, String srcName,
                      String outName, double startSec, double endSec, FolderSpec folder, Progress prog) {
        Result res = new Result();
        File work = null;
        File srcFile = null;
        try {
            // Every non-MP3 source is written as .m4a with MIME audio/mp4, whatever its original
            // container.
            boolean mp3 = isMp3(ctx, src, srcMime, srcName);
            String ext = mp3 ? ".mp3" : ".m4a";
            String outMime = mp3 ? "audio/mpeg" : "audio/mp4";

            // One known audio extension is stripped, matched case-insensitively, e.g. "Song.MP3"
            // gives "Song" and "a.b.m4a" gives "a.b"; a name such as " .mp3" becomes empty and
            // then "SH_cut".
            String base = sanitize(outName);
            if (base.toLowerCase().endsWith(".mp3") || base.toLowerCase().endsWith(".m4a")
                    || base.toLowerCase().endsWith(".mp4") || base.toLowerCase().endsWith(".aac")) {
                base = base.substring(0, base.lastIndexOf('.'));
            }
            if (base.trim().isEmpty()) base = "SH_cut";
            if (base.length() > 80) base = base.substring(0, 80);
            String fileName = base + ext;

            File workDir = new File(ctx.getCacheDir(), "cutwork");
            if (!workDir.exists()) workDir.mkdirs();
            // The millisecond timestamp separates work files, so the extension here follows the
            // output format, not the source.
            work = new File(workDir, "out_" + System.currentTimeMillis() + ext);

            if (mp3) {
                // A caller-supplied readable file is used directly; otherwise sourceFile may make
                // a copy in the cache.
                srcFile = (srcFileGiven != null && srcFileGiven.canRead()) ? srcFileGiven
                        : sourceFile(ctx, src, srcName);
                if (prog != null) prog.onProgress(0.05, "MP3 프레임 분석 중");
                Mp3Slicer.Info info = Mp3Slicer.scan(srcFile);
                // Returning here still deletes the work file and a cached source copy through the
                // finally block.
                if (info.frameCount == 0) {
                    res.error = "MP3 프레임을 읽지 못했습니다. 다른 파일로 시도해 주세요.";
                    return res;
                }
                try (FileOutputStream os = new FileOutputStream(work)) {
                    Mp3Slicer.CutResult cr = Mp3Slicer.slice(srcFile, info, startSec, endSec, os,
                            ratio -> { if (prog != null) prog.onProgress(0.1 + 0.55 * ratio, "프레임 복사 중"); });
                    if (cr.error != null) { res.error = cr.error; return res; }
                    res.frames = cr.frames;
                    res.startMs = cr.startMs;
                    res.endMs = cr.endMs;
                    res.vbr = cr.vbr;
                    res.tagged = cr.tagBytes > 0;
                    res.lossless = true;
                }
            } else {
                // m4a 등: MediaExtractor+MediaMuxer 로 샘플 단위 크로핑. 재인코딩 없음.
                if (prog != null) prog.onProgress(0.1, "오디오 트랙 추출 중");
                // Any failure here throws, and the catch below turns it into res.error.
                trimWithMuxer(ctx, src, startSec, endSec, work, prog);
                res.startMs = Math.round(startSec * 1000);
                res.endMs = Math.round(endSec * 1000);
                res.lossless = true;
            }

            if (prog != null) prog.onProgress(0.7, "저장 중");
            // The size is taken from the temporary file before it is handed to Saver.
            res.size = work.length();
            Saver.Saved saved = Saver.save(ctx, work, fileName, outMime, base, folder);
            res.uri = saved.uri;
            res.name = saved.name;
            res.where = saved.where;
            res.mime = outMime;
            if (prog != null) prog.onProgress(1.0, "완료");
            return res;
        } catch (Exception e) {
            // Exceptions with no message are reported by their simple class name.
            res.error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            return res;
        } finally {
            // Runs on success, on early returns and after exceptions.
            if (work != null) work.delete();
            // Only a source that was not supplied by the caller and lies under the cache
            // directory is treated as a temporary copy and removed.
            if (srcFileGiven == null && srcFile != null && srcFile.getAbsolutePath().startsWith(ctx.getCacheDir().getAbsolutePath())) {
                srcFile.delete();
            }
        }
    }

    /** 소스 접근: 실제 파일 경로가 있으면 그것을, 없으면 캐시로 복사한 뒤 파일을 돌려준다. */
    static File sourceFile(Context ctx, Uri uri, String fallbackName) throws IOException {
        // A readable file: URI is used in place, with no copy.
        if ("file".equals(uri.getScheme())) {
            File f = new File(uri.getPath());
            if (f.canRead()) return f;
        }
        // The legacy _data column is tried for a real path; any query failure is ignored, and the
        // code falls back to copying.
        if ("content".equals(uri.getScheme())) {
            try (Cursor c = ctx.getContentResolver().query(uri, new String[]{"_data"}, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    String p = c.getString(0);
                    if (p != null && new File(p).canRead()) return new File(p);
                }
            } catch (Exception ignore) {}
        }
        File workDir = new File(ctx.getCacheDir(), "cutwork");
        if (!workDir.exists()) workDir.mkdirs();
        // The copy keeps the source's extension when the name has one, e.g. "clip.mp3" gives
        // ".mp3"; otherwise it uses ".dat".
        String ext = ".dat";
        if (fallbackName != null && fallbackName.contains(".")) {
            ext = fallbackName.substring(fallbackName.lastIndexOf('.'));
        }
        File f = new File(workDir, "src_" + System.currentTimeMillis() + ext);
        try (InputStream in = ctx.getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(f)) {
            if (in == null) throw new IOException("파일을 열 수 없습니다.");
            // The stream is copied through a 128 KiB buffer until read reports the end.
            byte[] buf = new byte[131072];
            int n;
            while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
        }
        return f;
    }

    /** MediaExtractor + MediaMuxer 로 구간 샘플만 잘라 낸다. 재인코딩 없음. */
    private static void trimWithMuxer(Context ctx, Uri src, double startSec, double endSec,
                                      File out, Progress prog) throws IOException {
        MediaExtractor ex = new MediaExtractor();
        MediaMuxer mux = null;
        try {
            ex.setDataSource(ctx, src, null);
            int audioTrack = -1;
            MediaFormat fmt = null;
            // Only the first track whose MIME starts with audio/ is selected and muxed.
            for (int i = 0; i < ex.getTrackCount(); i++) {
                MediaFormat f = ex.getTrackFormat(i);
                String m = f.getString(MediaFormat.KEY_MIME);
                if (m != null && m.startsWith("audio/")) { audioTrack = i; fmt = f; break; }
            }
            if (audioTrack < 0) throw new IOException("오디오 트랙이 없습니다.");
            ex.selectTrack(audioTrack);

            mux = new MediaMuxer(out.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int track = mux.addTrack(fmt);
            mux.start();

            // Seconds are truncated to microseconds, e.g. 1.5 gives 1_500_000.
            long startUs = (long) (startSec * 1_000_000);
            long endUs = (long) (endSec * 1_000_000);
            ex.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

            ByteBuffer buf = ByteBuffer.allocate(512 * 1024);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // The first kept sample's time becomes zero on the output timeline, so the cut starts
            // at 0 µs.
            long baseUs = -1;
            // Clamped to 1 so the progress division never divides by zero when endUs is at or
            // before startUs.
            long total = Math.max(1, endUs - startUs);
            while (true) {
                // A negative size marks the end of the track.
                int sz = ex.readSampleData(buf, 0);
                if (sz < 0) break;
                long t = ex.getSampleTime();
                // The loop stops at the first sample later than endUs; a sample exactly at endUs
                // is still written.
                if (t > endUs) break;
                // Samples starting more than 1 ms before startUs are skipped; with startUs
                // 5_000_000, a sample at 4_999_500 is kept and one at 4_998_000 is dropped.
                if (t + 1000 < startUs) { ex.advance(); continue; }
                if (baseUs < 0) baseUs = t;
                info.offset = 0;
                info.size = sz;
                info.presentationTimeUs = Math.max(0, t - baseUs);
                info.flags = ex.getSampleFlags();
                mux.writeSampleData(track, buf, info);
                // Progress fires only when the offset into the range, modulo 2 s, is under 30 ms,
                // e.g. 4_010_000 µs fires, which gives about one report per 2 s of audio.
                if (prog != null && (t - startUs) % 2_000_000 < 30_000) {
                    prog.onProgress(0.1 + 0.55 * Math.min(1.0, (double) (t - startUs) / total), "트리밍 중");
                }
                ex.advance();
            }
            mux.stop();
        } finally {
            // Release errors on the muxer are swallowed so the extractor is still released.
            try { if (mux != null) mux.release(); } catch (Exception ignore) {}
            ex.release();
        }
    }

    /**
     * Returns "" for null; every backslash, slash, colon, asterisk, question mark, double quote,
     * angle bracket, pipe and control character becomes "_", and whitespace runs collapse to one
     * space, e.g. "a/b:c  d" gives "a_b_c d".
     */
    static String sanitize(String s) {
        if (s == null) return "";
        return s.trim()
                .replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_")
                .replaceAll("\\s+", " ")
                .trim();
    }
}
