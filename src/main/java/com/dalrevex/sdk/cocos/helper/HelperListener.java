package com.dalrevex.sdk.cocos.helper;

/**
 * The game's side of HelperInterface: runs each JS string it is given in the Cocos engine.
 */
public interface HelperListener {
    void callToCocos(String js);
}
