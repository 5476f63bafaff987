/*
 * String checks: null counts as empty, and text passes the UTF-8 test only when encoding and
 * decoding give it back unchanged.
 */
package com.tencent.wlxsdk.logic.utils;

import java.nio.charset.StandardCharsets;

public class Utils {

    /**
     * null或空字符串
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * True when the text survives a UTF-8 round trip unchanged, so a lone surrogate fails.
     */
    public static boolean isEncodeUtf8(String str) {
        if (str == null) {
            return false;
        }
        return str.equals(new String(str.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8));
    }
}
