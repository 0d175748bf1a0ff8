/*
 * Receives web popup events, each as a single string.
 */
package com.ey.sdk.base.listener;

public interface IHwebListener {
    void onHwebEvent(String event);
}
