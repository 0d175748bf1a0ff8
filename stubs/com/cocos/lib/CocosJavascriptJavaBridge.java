/*
 * Stand-in for the Cocos engine's JS bridge (the engine itself is not rebuilt). evalString records
 * and logs each script instead of running it; the host driver and the tests read the record.
 */
package com.cocos.lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CocosJavascriptJavaBridge {
    private static final List<String> scripts = new ArrayList<>();

    public static int evalString(String value) {
        synchronized (scripts) {
            scripts.add(value);
        }
        Log.i("CocosJS", value);
        return 1;
    }

    /** Test hook: the scripts evaluated so far. */
    public static List<String> getScripts() {
        synchronized (scripts) {
            return new ArrayList<>(scripts);
        }
    }

    /** Test hook: forgets the scripts evaluated so far. */
    public static void clearScripts() {
        synchronized (scripts) {
            scripts.clear();
        }
    }
}
