/*
 * Stand-in for Credential Manager's CredentialManager. The device has no account: a request
 * fails with NoCredentialException unless a test supplies a credential (CredentialStub). The
 * callback runs through the given Executor, as the real one does.
 */
package androidx.credentials;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import java.util.concurrent.Executor;

public final class CredentialManager {
    private CredentialManager() {
    }

    public static CredentialManager create(Context context) {
        return new CredentialManager();
    }

    public void getCredentialAsync(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
                                   Executor executor,
                                   CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        executor.execute(() -> {
            Credential credential = CredentialStub.credential();
            if (credential == null) {
                callback.onError(new NoCredentialException("No credentials available"));
            } else {
                callback.onResult(new GetCredentialResponse(credential));
            }
        });
    }
}
