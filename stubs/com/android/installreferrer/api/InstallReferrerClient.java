/*
 * Stand-in for the Play Install Referrer library's InstallReferrerClient. The Play Store's answer comes from
 * system properties: stubs.installreferrer.response, a response name (OK, SERVICE_UNAVAILABLE,
 * FEATURE_NOT_SUPPORTED, DEVELOPER_ERROR, SERVICE_DISCONNECTED; default SERVICE_UNAVAILABLE, as with no Play
 * Store), and stubs.installreferrer.referrer, the referrer string given with OK (default ""). The setup result
 * reaches the listener on the main looper.
 */
package com.android.installreferrer.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

public class InstallReferrerClient {
    private boolean connected;

    public static final class InstallReferrerResponse {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;
        public static final int FEATURE_NOT_SUPPORTED = 2;
        public static final int DEVELOPER_ERROR = 3;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }

    public void startConnection(InstallReferrerStateListener listener) {
        String name = System.getProperty("stubs.installreferrer.response", "SERVICE_UNAVAILABLE");
        int code;
        try {
            code = InstallReferrerResponse.class.getField(name).getInt(null);
        } catch (ReflectiveOperationException e) {
            code = InstallReferrerResponse.DEVELOPER_ERROR;
        }
        final int responseCode = code;
        synchronized (this) {
            connected = responseCode == InstallReferrerResponse.OK;
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onInstallReferrerSetupFinished(responseCode));
    }

    public synchronized void endConnection() {
        connected = false;
    }

    public synchronized ReferrerDetails getInstallReferrer() throws RemoteException {
        if (!connected) {
            throw new IllegalStateException("Service not connected. Please start a connection before using the service.");
        }
        return new ReferrerDetails(System.getProperty("stubs.installreferrer.referrer", ""));
    }
}
