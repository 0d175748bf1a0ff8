/*
 * Receives asset pack results, each as a type string and a code string.
 */
package com.ey.sdk.base.listener;

public interface IPadListener {
    void onPadResult(String type, String code);
}
