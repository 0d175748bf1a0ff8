package com.daldazo.ASMRMakeupBeautySalon;

import com.ey.sdk.base.plugins.report.IBReport;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A report plugin for the tests: records what ReportManager hands it. */
public class RecordingReport extends IBReport {
    public static final List<String> events = new ArrayList<>();
    public static final List<String> userSets = new ArrayList<>();

    @Override
    public void track(int push, String eventName, JSONObject event) {
        events.add(eventName + " " + event);
    }

    @Override
    public void trackUserSet(String properties) {
        userSets.add(properties);
    }
}
