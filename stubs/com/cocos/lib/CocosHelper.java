/*
 * Stand-in for the Cocos engine's CocosHelper. There is no game thread without the engine, so
 * runOnGameThread runs the task at once on the caller's thread.
 */
package com.cocos.lib;

public class CocosHelper {
    public static void runOnGameThread(Runnable runnable) {
        runnable.run();
    }
}
