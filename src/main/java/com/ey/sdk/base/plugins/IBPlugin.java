package com.ey.sdk.base.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/**
 * Base of every plugin named in the plugin config: built by class name, then given its params and
 * every Activity lifecycle call. Each hook does nothing unless the plugin overrides it.
 */
public abstract class IBPlugin {
    public void init(Context context, JSONObject params) {
    }

    public void onCreate(Activity activity) {
    }

    public void onStart() {
    }

    public void onRestart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onBackPressed() {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
