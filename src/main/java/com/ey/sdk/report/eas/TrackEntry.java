package com.ey.sdk.report.eas;

import org.json.JSONObject;

/**
 * An event that EasReport queues until the data agent has finished its init, then replays.
 */
public class TrackEntry {
    public final int channel;
    public final String key;
    public final JSONObject value;

    public TrackEntry(int channel, String key, JSONObject value) {
        this.channel = channel;
        this.key = key;
        this.value = value;
    }
}
