/* Stand-in for Sign in with Google's GetGoogleIdOption: asks Credential Manager for a Google ID token. */
package com.google.android.libraries.identity.googleid;

import androidx.credentials.CredentialOption;

public final class GetGoogleIdOption extends CredentialOption {
    private GetGoogleIdOption() {
    }

    public static final class Builder {
        public Builder setFilterByAuthorizedAccounts(boolean filter) {
            return this;
        }

        public Builder setServerClientId(String serverClientId) {
            return this;
        }

        public Builder setAutoSelectEnabled(boolean autoSelect) {
            return this;
        }

        public Builder setNonce(String nonce) {
            return this;
        }

        public GetGoogleIdOption build() {
            return new GetGoogleIdOption();
        }
    }
}
