/* Stand-in for Credential Manager's CustomCredential (e.g. a Google ID token credential). */
package androidx.credentials;

import android.os.Bundle;

public class CustomCredential extends Credential {
    public CustomCredential(String type, Bundle data) {
        super(type, data);
    }
}
