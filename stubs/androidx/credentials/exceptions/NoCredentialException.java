/* Stand-in for Credential Manager's NoCredentialException: no credential matches the request. */
package androidx.credentials.exceptions;

public final class NoCredentialException extends GetCredentialException {
    public NoCredentialException(String message) {
        super(message);
    }
}
