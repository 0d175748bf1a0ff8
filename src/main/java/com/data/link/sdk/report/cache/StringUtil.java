/*
 * isEmpty treats null and "" alike; a string of spaces counts as not empty.
 */
package com.data.link.sdk.report.cache;

public abstract class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
