/*
 * Decides whether an audio file is a call or voice recording by checking its path, relative
 * folder, display name and title against keywords and filename patterns, lowercased with the
 * Korean locale. isRecording returns true at the first source that matches, and null or empty
 * inputs never match.
 */
package com.lanteno.shmp3cutter;

import java.util.Locale;

/**
 * 통화녹음 / 음성 녹음 파일 판정.
 * 경로/파일명에 record/voice/통화/녹음/call 등의 키워드가 있으면 녹음 파일로 본다.
 */
final class RecFilter {

    /**
     * Matched as substrings of any single path segment, so a folder named "MyVoiceNotes" matches
     * through "voice".
     */
    private static final String[] SEGMENT_WORDS = {
        "record", "voice", "soundrec", "통화", "녹음", "callrec",
    };

    private RecFilter() {}

    /** 경로·폴더·표시명·제목 중 하나라도 녹음 패턴과 매치되면 녹음 파일로 본다. */
    static boolean isRecording(String path, String relativePath, String displayName, String title) {
        if (looksLikeRecordingPath(path)) return true;
        if (looksLikeRecordingPath(relativePath)) return true;
        if (looksLikeRecordingName(displayName) || looksLikeRecordingName(title)) return true;
        return false;
    }

    /** 녹음 경로 키워드 판정 (대소문자 무시). */
    static boolean looksLikeRecordingPath(String path) {
        if (path == null || path.isEmpty()) return false;
        String lower = path.toLowerCase(Locale.KOREA);
        // Splits on runs of forward or back slashes so both separator styles work; "call" is
        // checked separately because it must be the whole segment or be followed by a space,
        // underscore, hyphen or dot.
        for (String seg : lower.split("[/\\\\]+")) {
            if (seg.isEmpty()) continue;
            for (String w : SEGMENT_WORDS) if (seg.contains(w)) return true;
            if (seg.equals("call")
                || seg.startsWith("call ") || seg.startsWith("call_")
                || seg.startsWith("call-") || seg.startsWith("call.")) return true;
        }
        return false;
    }

    /** 녹음 파일명 패턴 판정. */
    static boolean looksLikeRecordingName(String raw) {
        if (raw == null) return false;
        String n = raw.toLowerCase(Locale.KOREA).trim();
        if (n.isEmpty()) return false;
        if (n.startsWith("통화") || n.startsWith("녹음")) return true;
        if (n.startsWith("call recording")) return true;
        // For example "call_rec_0101.m4a" and "call 7" match, while "callback 1" does not, since
        // only optional separators and an optional rec word may come between "call" and the first
        // digit.
        if (n.matches("^call[ _.-]?(rec|record|recording)?[ _.-]?\\d.*")) return true;
        if (n.matches("^voice[ _.-]?(rec|record|recording|memo)?[ _.-]?\\d.*")) return true;
        if (n.matches("^voice ?record.*")) return true;
        if (n.matches("^voicerec.*")) return true;
        if (n.matches("^record[ _.-]?\\d.*")) return true;
        // Requires at least three digits, so a short name such as "rec1" is not treated as a
        // recording.
        if (n.matches("^rec[ _.-]?\\d{3,}.*")) return true;
        if (n.matches("^soundrec.*")) return true;
        return false;
    }
}
