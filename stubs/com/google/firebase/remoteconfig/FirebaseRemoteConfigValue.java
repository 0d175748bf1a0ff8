/* Stand-in for Firebase Remote Config's FirebaseRemoteConfigValue: one parameter's value. */
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigValue {
    String asString();
}
