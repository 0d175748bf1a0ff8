package com.galdelia.android.utils.adnetwork;

import com.google.android.libraries.ads.mobile.sdk.common.AdValue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns an AdMob paid event into the JSON the Galdelia SDK reports.
 */
public final class AdMobHelper {

    private AdMobHelper() {
    }

    /**
     * @param adValue   the paid event's AdValue
     * @param timestamp the impression time, reported as given
     * @return value_micros, currency_code and timestamp
     */
    public static JSONObject convertToJsonObject(Object adValue, Object timestamp) throws JSONException {
        if (!(adValue instanceof AdValue)) {
            throw new JSONException("not an AdValue: " + adValue);
        }
        AdValue value = (AdValue) adValue;
        JSONObject object = new JSONObject();
        object.put("value_micros", value.getValueMicros());
        object.put("currency_code", value.getCurrencyCode());
        object.put("timestamp", timestamp);
        return object;
    }
}
