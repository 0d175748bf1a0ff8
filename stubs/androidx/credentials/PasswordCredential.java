/* Stand-in for Credential Manager's PasswordCredential (the project only tests for the type). */
package androidx.credentials;

import android.os.Bundle;

public final class PasswordCredential extends Credential {
    public PasswordCredential(String id, String password) {
        super("android.credentials.TYPE_PASSWORD_CREDENTIAL", new Bundle());
    }
}
