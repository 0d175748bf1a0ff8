/* Stand-in for Credential Manager's PublicKeyCredential (the project only tests for the type). */
package androidx.credentials;

import android.os.Bundle;

public final class PublicKeyCredential extends Credential {
    public PublicKeyCredential(String authenticationResponseJson) {
        super("androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL", new Bundle());
    }
}
