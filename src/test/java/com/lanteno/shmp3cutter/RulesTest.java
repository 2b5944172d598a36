package com.lanteno.shmp3cutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The rules the jobs rest on, one group per part. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /** MPEG-1 Layer III, 44.1 kHz, mono, no CRC; bitrate index 9 is 128 kbps (417 bytes), 5 is 64 kbps. */
    private static byte[] frame(int bitrateIndex, String tag) {
        int h = 0xFFFB0000 | bitrateIndex << 12 | 0xC0;
        byte[] f = new byte[144 * (bitrateIndex == 9 ? 128 : 64) * 1000 / 44100];
        for (int i = 0; i < 4; i++) f[i] = (byte) (h >>> (24 - 8 * i));
        if (tag != null) System.arraycopy(tag.getBytes(), 0, f, 4 + 17, 4);
        return f;
    }

    private static File mp3(byte[]... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p);
        File f = File.createTempFile("rule", ".mp3");
        Files.write(f.toPath(), out.toByteArray());
        return f;
    }

    private static byte[] cbr(int n) {
        byte[] one = frame(9, null), all = new byte[one.length * n];
        for (int i = 0; i < n; i++) System.arraycopy(one, 0, all, i * one.length, one.length);
        return all;
    }

    @Test
    public void jsWritesJsonForThePage() {
        assertEquals("\"a\\\"b\\\\c\\n\\t\\u0001\\u2028\"", Js.quote("a\"b\\c\n\t\u0001\u2028"));
        assertEquals("null", Js.quote(null));
        assertEquals("{\"s\":\"x\",\"n\":3,\"d\":1.5,\"b\":true,\"z\":null}",
                Js.obj("s", "x", "n", 3, "d", 1.5, "b", true, "z", null));
    }

    @Test
    public void folderSpecParsesThePagesChoice() {
        for (String bad : new String[]{null, "", "{broken"}) {
            FolderSpec f = FolderSpec.parse(bad);
            assertNull(f.mode);
            assertEquals("", f.sub);
            assertEquals("Music/SH_Cutter", f.relativePath());
            assertFalse(f.isRingtoneDir());
        }
        FolderSpec ring = FolderSpec.parse("{\"mode\":\"ms\",\"rel\":\"/Ringtones/\"}");
        assertEquals("Ringtones", ring.relativePath());
        assertTrue(ring.isRingtoneDir());
        assertEquals("Ringtones", ring.label());

        FolderSpec saf = FolderSpec.parse("{\"mode\":\"saf\",\"tree\":\"content://t\",\"sub\":\"cuts\"}");
        assertEquals("content://t", saf.tree);
        assertEquals("선택한 폴더/cuts", saf.label());
        assertEquals("saf", FolderSpec.getString("{\"mode\":\"saf\"}", "mode"));
        assertNull(FolderSpec.getString("{broken", "mode"));
        assertNull(FolderSpec.getString("{\"tree\":null}", "tree"));
    }

    @Test
    public void mp3ScanReadsTagAndCbrFrames() throws Exception {
        byte[] id3 = {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 10, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        Mp3Slicer.Info info = Mp3Slicer.scan(mp3(id3, cbr(10), new byte[100]));
        assertEquals(20, info.tagLength);
        assertEquals(10, info.frameCount);
        assertEquals(261, info.durationMs);
        assertEquals(44100, info.sampleRate);
        assertEquals(1, info.channels);
        assertFalse(info.vbr);
        assertEquals(128, info.bitrateAvg());
    }

    @Test
    public void mp3ScanFindsFramesAfterJunk() throws Exception {
        Mp3Slicer.Info info = Mp3Slicer.scan(mp3(new byte[]{1, 2, 3, (byte) 0xFF, 0}, frame(9, null), frame(9, null)));
        assertEquals(5, info.audioStart);
        assertEquals(2, info.frameCount);
    }

    @Test
    public void mp3VbrCutDropsOldTagAndWritesNewOne() throws Exception {
        File f = mp3(frame(9, "Xing"), frame(9, null), frame(5, null), frame(9, null), frame(5, null));
        Mp3Slicer.Info info = Mp3Slicer.scan(f);
        assertTrue(info.hasXing);
        assertTrue(info.frameInfo[0]);
        assertTrue(info.vbr);
        assertEquals(104, info.durationMs);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Mp3Slicer.CutResult r = Mp3Slicer.slice(f, 0, 1, out);
        assertNull(r.error);
        assertEquals(4, r.frames);
        assertTrue(r.xingWritten);
        assertEquals(417 * 3 + 208 * 2, out.size());
        Files.write(f.toPath(), out.toByteArray());
        Mp3Slicer.Info again = Mp3Slicer.scan(f);
        assertTrue(again.frameInfo[0]);
        assertEquals(104, again.durationMs);
    }

    @Test
    public void mp3VbrCutGoesOnWhenTheFirstFrameHasNoRoomForXingCounts() throws Exception {
        // MPEG-2 Layer III, 22.05 kHz, mono: bitrate index 1 is 8 kbps (26 bytes), 8 is 64 kbps (208).
        byte[][] frames = new byte[4][];
        for (int i = 0; i < 4; i++) {
            int h = 0xFFF30000 | (i % 2 == 0 ? 1 : 8) << 12 | 0xC0;
            frames[i] = new byte[i % 2 == 0 ? 26 : 208];
            for (int k = 0; k < 4; k++) frames[i][k] = (byte) (h >>> (24 - 8 * k));
        }
        File f = mp3(frames);
        assertTrue(Mp3Slicer.scan(f).vbr);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Mp3Slicer.CutResult r = Mp3Slicer.slice(f, 0, 1, out);
        assertNull(r.error);
        assertFalse(r.xingWritten);
        assertEquals(2 * 26 + 2 * 208, out.size());
    }

    @Test
    public void mp3CutSnapsToFramesAndRefusesTinyRanges() throws Exception {
        File f = mp3(cbr(10));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Mp3Slicer.CutResult r = Mp3Slicer.slice(f, 0.03, 0.1, out);
        assertEquals(26, r.startMs);
        assertEquals(104, r.endMs);
        assertEquals(3, r.frames);
        assertEquals(3 * 417, out.size());

        out.reset();
        assertEquals("구간이 너무 짧습니다.", Mp3Slicer.slice(f, 0.05, 0.06, out).error);
        assertEquals(0, out.size());
        assertEquals("MP3 프레임을 찾지 못했습니다.", Mp3Slicer.slice(mp3(new byte[64]), 0, 1, out).error);
        Mp3Slicer.CutResult tail = Mp3Slicer.slice(f, 0.2, 5, out);
        assertEquals(261, tail.endMs);
    }

    @Test
    public void recordingsAreToldApart() {
        assertTrue(RecFilter.isRecording("/storage/emulated/0/Call/", null, "a.m4a", null));
        assertTrue(RecFilter.isRecording(null, "Music/Voice Recorder/", "a.m4a", null));
        assertTrue(RecFilter.isRecording(null, null, "call_rec_0101.m4a", null));
        assertTrue(RecFilter.isRecording(null, null, "x.mp3", "통화 녹음 홍길동"));
        assertTrue(RecFilter.isRecording(null, null, "rec_00123.mp3", null));
        assertFalse(RecFilter.isRecording("/storage/emulated/0/Music/Callisto/", "Music/Callisto/", "callback 1.mp3", "Song"));
        assertFalse(RecFilter.isRecording(null, null, "rec1.mp3", null));
    }

    @Test
    public void mp3IsToldByMimeNameOrBytes() throws Exception {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        assertTrue(Cutter.isMp3(ctx, null, "audio/MPEG3", null));
        assertFalse(Cutter.isMp3(ctx, null, "audio/mp4", "song.mp3"));
        assertTrue(Cutter.isMp3(ctx, null, null, "SONG.MP3"));
        assertTrue(Cutter.isMp3(ctx, Uri.fromFile(mp3("ID3".getBytes())), "application/octet-stream", "x"));
        assertTrue(Cutter.isMp3(ctx, Uri.fromFile(mp3(frame(9, null))), null, "x"));
        byte[] layer2 = frame(9, null);
        layer2[1] = (byte) 0xFD;
        assertFalse(Cutter.isMp3(ctx, Uri.fromFile(mp3(layer2)), null, "x"));
    }

    @Test
    public void namesAreMadeSafe() {
        assertEquals("a_b_c d", Cutter.sanitize(" a/b:c   d "));
        assertEquals("a_b", Cutter.sanitize("a\tb"));
        assertEquals("", Cutter.sanitize(null));
        assertEquals("a.mp3", FolderSpec.uniqueName("a.mp3", Arrays.asList("b.mp3")));
        assertEquals("a (2).mp3", FolderSpec.uniqueName("a.mp3", Arrays.asList("a.mp3", "a (1).mp3")));
        assertEquals(".mp3 (1)", FolderSpec.uniqueName(".mp3", Arrays.asList(".mp3")));
    }

    @Test
    public void saverNamesTreesAndFindsPaths() {
        Uri music = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Music");
        assertEquals("내 폰 저장소/Music", Saver.pathOfTree(music));
        assertEquals("SDCARD/Ringtones", Saver.pathOfTree(
                DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "SDCARD:Ringtones")));
        assertEquals("내 폰 저장소", Saver.pathOfTree(
                DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:")));
        assertEquals("내 폰 폴더", Saver.pathOfTree(Uri.parse("content://media/external/audio/media/1")));

        Uri doc = DocumentsContract.buildDocumentUriUsingTree(music, "primary:Music/a.mp3");
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Music/a.mp3").getAbsolutePath(),
                Saver.absolutePathOf(doc));
        assertNull(Saver.absolutePathOf(DocumentsContract.buildDocumentUriUsingTree(music, "SDCARD:a.mp3")));
        assertTrue(Saver.isTreeDocument(doc));
        assertFalse(Saver.isTreeDocument(Uri.parse("content://media/external/audio/media/1")));
    }

    @Test
    public void audioListNamesTheFolderFromWhatTheRowHas() throws Exception {
        Host.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        Uri uri = JobsTest.song("Music/Podcasts", "show.mp3");
        ContentValues cv = new ContentValues();
        cv.putNull(MediaStore.Audio.Media.BUCKET_DISPLAY_NAME);
        cv.putNull(MediaStore.Audio.Media.TITLE);
        Host.media.update(uri, cv, null, null);
        JSONObject item = new JSONObject(AudioStore.listJson(RuntimeEnvironment.getApplication(), true, false))
                .getJSONArray("items").getJSONObject(0);
        assertEquals("Podcasts", item.getString("folder"));
        assertEquals("show.mp3", item.getString("title"));
    }
}
