package com.ey.sdk.report;

import com.daldazo.ASMRMakeupBeautySalon.AppTestSupport;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the Firebase and Eas plug-ins handed on, as the stand-ins record it, plus the settings the tests
 * give the stand-ins.
 */
public final class PluginRecords {
    public static final String[] SETTINGS = {"stubs.firebase.rc.template", "stubs.installreferrer.response",
            "stubs.installreferrer.referrer"};

    private PluginRecords() {
    }

    /** Runs the main looper until the condition holds (the plug-ins work on their own threads too). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            AppTestSupport.idle();
            Thread.sleep(10);
        }
        AppTestSupport.idle();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not reached in 5 s");
        }
    }

    /** The JSON lines a stand-in wrote to the app's files dir whose field `kind` is `name`. */
    public static List<JSONObject> lines(String file, String kind, String name) {
        List<JSONObject> found = new ArrayList<>();
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), file);
        try {
            if (f.exists()) {
                for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                    JSONObject json = new JSONObject(line);
                    if (name.equals(json.optString(kind))) {
                        found.add(json);
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return found;
    }

    /** Firebase Analytics events of that name. */
    public static List<JSONObject> firebase(String event) {
        return lines("firebase_analytics.jsonl", "event", event);
    }

    /** Eas events of that name. */
    public static List<JSONObject> eas(String event) {
        return lines("eas_outbox.jsonl", "event", event);
    }

    /** The JSON that the last window.OnRemoteResult call handed the game, or null. */
    public static JSONObject remoteResult() throws Exception {
        String js = AppTestSupport.lastJs("OnRemoteResult");
        if (js == null) {
            return null;
        }
        String arg = js.substring(js.indexOf("('") + 2, js.lastIndexOf("')"));
        return new JSONObject(arg.replace("\\'", "'").replace("\\\\", "\\"));
    }

    /** Writes a Remote Config template with these parameter values and points the stand-in at it. */
    public static void template(String... keyValues) throws Exception {
        JSONObject parameters = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            parameters.put(keyValues[i], new JSONObject().put("defaultValue", new JSONObject().put("value", keyValues[i + 1])));
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "rc_template.json");
        Files.write(file.toPath(), new JSONObject().put("parameters", parameters).toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("stubs.firebase.rc.template", file.getPath());
    }

    public static void clearSettings() {
        for (String setting : SETTINGS) {
            System.clearProperty(setting);
        }
    }
}
