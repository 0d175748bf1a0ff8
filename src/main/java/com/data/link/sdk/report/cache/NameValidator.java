package com.data.link.sdk.report.cache;

import java.util.regex.Pattern;

/**
 * 事件名与属性名校验：字母开头，仅含字母、数字和下划线，最长 50 个字符。
 * "__" 开头的 SDK 内部属性因此不能从外部传入。
 */
public abstract class NameValidator {

    /**
     * Example: "level_up" passes; "1st" and "__x" fail on the first character; a 51-character name
     * fails the {0,49} tail.
     */
    private static final Pattern NAME = Pattern.compile("^[A-Za-z][A-Za-z0-9_]{0,49}$");

    public static boolean isValid(String name) {
        return name != null && NAME.matcher(name).matches();
    }
}
