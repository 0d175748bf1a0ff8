/*
 * Stand-in for Sign in with Google's GoogleIdTokenCredential: the account's id, display name,
 * picture and ID token, kept in the credential's data bundle.
 */
package com.google.android.libraries.identity.googleid;

import android.net.Uri;
import android.os.Bundle;

import androidx.credentials.CustomCredential;

public final class GoogleIdTokenCredential extends CustomCredential {
    public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";

    private GoogleIdTokenCredential(Bundle data) {
        super(TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data);
    }

    /** Throws IllegalArgumentException when the bundle holds no id and ID token. */
    public static GoogleIdTokenCredential createFrom(Bundle data) {
        if (data == null || data.getString("id") == null || data.getString("idToken") == null) {
            throw new IllegalArgumentException("not a Google ID token credential");
        }
        return new GoogleIdTokenCredential(data);
    }

    public String getId() {
        return getData().getString("id");
    }

    public String getIdToken() {
        return getData().getString("idToken");
    }

    public String getDisplayName() {
        return getData().getString("displayName");
    }

    public Uri getProfilePictureUri() {
        String uri = getData().getString("profilePictureUri");
        return uri == null ? null : Uri.parse(uri);
    }

    public static final class Builder {
        private final Bundle data = new Bundle();

        public Builder setId(String id) {
            data.putString("id", id);
            return this;
        }

        public Builder setIdToken(String idToken) {
            data.putString("idToken", idToken);
            return this;
        }

        public Builder setDisplayName(String name) {
            data.putString("displayName", name);
            return this;
        }

        public Builder setProfilePictureUri(Uri uri) {
            data.putString("profilePictureUri", uri == null ? null : uri.toString());
            return this;
        }

        public GoogleIdTokenCredential build() {
            return createFrom(data);
        }
    }
}
