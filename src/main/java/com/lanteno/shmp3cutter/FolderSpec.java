/*
 * Where a cut is saved, as the page sends it to cut() and as rememberFolder stores it:
 * {"mode":"saf","tree":…,"treeName":…,"sub":…} for a folder picked through the tree picker, or
 * {"mode":…,"rel":…} for a MediaStore folder. Anything that is not "saf" is saved through
 * MediaStore, under rel or, without one, under Music/SH_Cutter.
 */
package com.lanteno.shmp3cutter;

import android.os.Environment;

import org.json.JSONObject;

import java.util.List;

/** 저장 위치 설정. */
final class FolderSpec {

    String mode;
    String rel;
    String sub = "";
    String tree;
    String treeName;

    /** 페이지 JSON → 설정. 비었거나 깨졌으면 기본값. */
    static FolderSpec parse(String json) {
        FolderSpec f = new FolderSpec();
        JSONObject o = object(json);
        if (o == null) return f;
        f.mode = text(o, "mode");
        f.rel = text(o, "rel");
        String sub = text(o, "sub");
        f.sub = sub == null ? "" : sub.trim();
        f.tree = text(o, "tree");
        f.treeName = text(o, "treeName");
        return f;
    }

    /** JSON 에서 문자열 하나. 없거나 깨졌으면 null. */
    static String getString(String json, String key) {
        JSONObject o = object(json);
        return o == null ? null : text(o, key);
    }

    /** MediaStore RELATIVE_PATH (앞뒤 슬래시 없이). */
    String relativePath() {
        String p = rel == null ? "" : rel.trim();
        while (p.startsWith("/")) p = p.substring(1);
        while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p.isEmpty() ? Environment.DIRECTORY_MUSIC + "/" + Cutter.ALBUM_DIR : p;
    }

    /** 벨소리 폴더인가. */
    boolean isRingtoneDir() {
        return Environment.DIRECTORY_RINGTONES.equalsIgnoreCase(relativePath());
    }

    /** 사용자에게 보일 저장 위치. */
    String label() {
        if (!"saf".equals(mode)) return relativePath();
        String name = treeName == null || treeName.isEmpty() ? "선택한 폴더" : treeName;
        return sub.isEmpty() ? name : name + "/" + sub;
    }

    /** 이미 있는 이름과 겹치면 ' (n)' 을 붙인다. */
    static String uniqueName(String name, List<String> existing) {
        if (!existing.contains(name)) return name;
        String base = name, ext = "";
        int dot = name.lastIndexOf('.');
        if (dot > 0) { base = name.substring(0, dot); ext = name.substring(dot); }
        int i = 1;
        String candidate;
        do { candidate = base + " (" + i + ")" + ext; i++; } while (existing.contains(candidate));
        return candidate;
    }

    private static JSONObject object(String json) {
        if (json == null || json.trim().isEmpty()) return null;
        try { return new JSONObject(json); } catch (Exception e) { return null; }
    }

    private static String text(JSONObject o, String key) {
        return o.isNull(key) ? null : o.optString(key, null);
    }
}
