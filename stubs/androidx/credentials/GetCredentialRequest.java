/* Stand-in for Credential Manager's GetCredentialRequest (the stand-in offers its one account to any request). */
package androidx.credentials;

public final class GetCredentialRequest {
    private GetCredentialRequest() {
    }

    public static final class Builder {
        public Builder addCredentialOption(CredentialOption option) {
            return this;
        }

        public GetCredentialRequest build() {
            return new GetCredentialRequest();
        }
    }
}
