/*
 * Turns each tracking and lifecycle callback into a short string and appends it, in call order, to
 * one static list. Tests read that list to see which events the SDK forwarded and with what
 * properties. Because the list is static, it outlives each plugin instance and must be cleared
 * between tests, as AdmobAdsTest does in tearDown.
 */
package com.daldazo.ASMRMakeupBeautySalon;

import android.app.Activity;
import android.content.Intent;

import com.ey.sdk.base.plugins.report.IBReport;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A report plugin for the tests: records what ReportManager and the lifecycle hand it. */
public class RecordingReport extends IBReport {
    /**
     * Shared by every instance. Each entry starts with the callback name, and track entries hold
     * the event JSON as text after the name, which is the format AdmobAdsTest.reports matches on.
     */
    public static final List<String> calls = new ArrayList<>();

    @Override
    public void track(int push, String eventName, JSONObject event) {
        // The push argument is not recorded, so tests can match only on the event name and
        // content.
        calls.add("track " + eventName + " " + event);
    }

    @Override
    public void trackUserSet(String properties) {
        calls.add("userSet " + properties);
    }

    @Override
    public void onCreate(Activity activity) {
        calls.add("onCreate");
    }

    @Override
    public void onStart() {
        calls.add("onStart");
    }

    @Override
    public void onRestart() {
        calls.add("onRestart");
    }

    @Override
    public void onResume() {
        calls.add("onResume");
    }

    @Override
    public void onPause() {
        calls.add("onPause");
    }

    @Override
    public void onStop() {
        calls.add("onStop");
    }

    @Override
    public void onDestroy() {
        calls.add("onDestroy");
    }

    @Override
    public void onBackPressed() {
        calls.add("onBackPressed");
    }

    @Override
    public void onNewIntent(Intent intent) {
        calls.add("onNewIntent");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        calls.add("onActivityResult " + requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        calls.add("onRequestPermissionsResult " + requestCode);
    }
}
