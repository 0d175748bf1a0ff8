package com.galdelia.android.config;

/**
 * Galdelia SDK constants.
 */
public final class GaldeliaConsts {

    /** Time away after which a returning user starts a new session. */
    public static final long SESSION_TIMEOUT_MS = 30000;

    /** SharedPreferences file of the SDK's own data. */
    public static final String PREFS_NAME = "galdelia_sdk";

    /** The attribution and event server, unless the system property below names another. */
    public static final String DEFAULT_SERVER_URL = "http://127.0.0.1:18080";
    public static final String SERVER_URL_PROPERTY = "galdelia.server.url";

    private GaldeliaConsts() {
    }

    public static String serverUrl() {
        return System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL);
    }
}
