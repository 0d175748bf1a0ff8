/*
 * Stand-in for Google Play services' AdvertisingIdClient. The advertising id is a random UUID made once
 * per install and kept in the app's SharedPreferences "stubs_gms". Like the real one it must not be called
 * on the main thread. With the system property stubs.gms.available=false it throws
 * GooglePlayServicesNotAvailableException (error code 1, SERVICE_MISSING), as on a device without Play services.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

    public static Info getAdvertisingIdInfo(Context context) throws IOException, GooglePlayServicesNotAvailableException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        }
        if ("false".equals(System.getProperty("stubs.gms.available"))) {
            throw new GooglePlayServicesNotAvailableException(1);
        }
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("stubs_gms", Context.MODE_PRIVATE);
        synchronized (AdvertisingIdClient.class) {
            String id = prefs.getString("advertising_id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString("advertising_id", id).commit();
            }
            return new Info(id);
        }
    }

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
