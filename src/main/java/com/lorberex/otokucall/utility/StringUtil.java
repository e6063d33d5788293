package com.lorberex.otokucall.utility;

import java.text.Normalizer;

public class StringUtil {

    /**
     * Compares the normalized forms, so case, kana type and width are ignored: "かとう" and
     * "ｶﾄｳ" are equal. null sorts before any string.
     */
    public static int compareIgnoreCase(String str1, String str2) {
        if (str1 == null || str2 == null) {
            return (str1 == null ? 0 : 1) - (str2 == null ? 0 : 1);
        }
        return normalizeKana(str1).compareTo(normalizeKana(str2));
    }

    /**
     * Half-width kana become full-width (NFKC also joins "ｶﾞ" into "ガ"), katakana become hiragana
     * and Latin letters upper case: "ｶ", "カ" and "か" all give "か", "b" gives "B".
     */
    public static String normalizeKana(String str) {
        if (str == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(Normalizer.normalize(str, Normalizer.Form.NFKC));
        for (int i = 0; i < builder.length(); i++) {
            char c = builder.charAt(i);
            if (c >= 'ァ' && c <= 'ヶ') {
                builder.setCharAt(i, (char) (c - 'ァ' + 'ぁ'));
            }
        }
        return builder.toString().toUpperCase();
    }
}
