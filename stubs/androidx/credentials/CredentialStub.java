/*
 * Not part of Credential Manager: the test hook of the sign-in stand-in. With nothing set the
 * device has no account. src/main never calls it.
 */
package androidx.credentials;

public final class CredentialStub {
    private static Credential credential;

    private CredentialStub() {
    }

    /** The credential the next sign-in requests return; null for none. */
    public static synchronized void supply(Credential c) {
        credential = c;
    }

    static synchronized Credential credential() {
        return credential;
    }
}
