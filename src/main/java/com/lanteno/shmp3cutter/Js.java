/*
 * Builds the JSON text that MainActivity hands to the page. The result is inserted raw into a
 * script, so strings are escaped for both JSON and JavaScript (U+2028 and U+2029 included).
 */
package com.lanteno.shmp3cutter;

/** 페이지로 보낼 JSON 조각. */
final class Js {

    private Js() {}

    /** JSON 문자열 리터럴. null 은 null. */
    static String quote(String s) {
        if (s == null) return "null";
        StringBuilder b = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
            }
        }
        return b.append('"').toString();
    }

    /** 키, 값, 키, 값… 순서대로 JSON 객체. 숫자·불리언은 그대로, 그 밖은 문자열. */
    static String obj(Object... keyValues) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (i > 0) b.append(',');
            b.append(quote(String.valueOf(keyValues[i]))).append(':');
            Object v = keyValues[i + 1];
            if (v == null) b.append("null");
            else if (v instanceof Number || v instanceof Boolean) b.append(v);
            else b.append(quote(v.toString()));
        }
        return b.append('}').toString();
    }
}
