/*
 * Connects the Android Activity lifecycle to the SDK's static HelperInterface methods, and gives
 * that interface a callback that runs each JS string on the Cocos game thread through
 * CocosJavascriptJavaBridge. HelperInterface.init runs in onCreate, before the framework delivers
 * onStart and the later callbacks. Each later override forwards to the HelperInterface method of
 * the same name, and most do so after their super call.
 */
package com.daldazo.ASMRMakeupBeautySalon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.dalrevex.sdk.cocos.helper.HelperInterface;

/**
 * The game's launcher Activity: starts the SDK through HelperInterface, hands every JS string to
 * the Cocos engine, and forwards each lifecycle call.
 */
public class CocosGameActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initSDK already forwards onCreate to the plugins, so HelperInterface.onCreate is not called.
        HelperInterface.init(this, js -> CocosHelper.runOnGameThread(() -> CocosJavascriptJavaBridge.evalString(js)));
    }

    @Override
    protected void onStart() {
        super.onStart();
        HelperInterface.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        HelperInterface.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        HelperInterface.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        HelperInterface.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        HelperInterface.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HelperInterface.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The SDK sees the event first because super.onBackPressed may finish the Activity and
        // start its teardown.
        HelperInterface.onBackPressed();
        super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent replaces the stored Intent, so later getIntent calls return this one rather
        // than the Intent that created the Activity.
        setIntent(intent);
        HelperInterface.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        HelperInterface.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        HelperInterface.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
