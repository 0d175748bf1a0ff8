/*
 * Receives the outcome of the credential request that GoogleLoginHandler.signIn starts. Only a
 * custom credential of the Google ID token type counts as a login. Its token, id, display name and
 * picture URI are copied into a UserInfo and passed to the channel listener's onLoginResult.
 * Public-key and password credentials, other custom types and parse errors end in
 * notifyLoginResult, which sends an empty UserInfo. When no credential exists, it asks once more
 * without the authorized-accounts filter.
 */
package com.ey.sdk.google.pay.billing;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.PasswordCredential;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.ey.sdk.base.model.UserInfo;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

/**
 * 获取 Google 凭证的结果回调。
 */
public final class GoogleLoginCallback implements CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {

    public final GoogleLoginHandler loginHandler;

    public GoogleLoginCallback(GoogleLoginHandler loginHandler) {
        this.loginHandler = loginHandler;
    }

    @Override
    public void onError(GetCredentialException e) {
        e.printStackTrace();
        LogUtil.log("google getCredentialAsync failed." + e.getMessage());
        // The second request drops the authorized-accounts filter so any Google account on the
        // device can be offered. The flag is set afterwards so that any later signIn call fails at
        // once instead of asking again.
        if (e instanceof NoCredentialException) {
            loginHandler.signIn(false);
            loginHandler.noMatchingCredential = true;
        } else {
            LogUtil.log("google login failed." + e.getMessage());
            loginHandler.notifyLoginResult();
        }
    }

    @Override
    public void onResult(GetCredentialResponse result) {

        LogUtil.log("google getCredentialAsync success.");

        // 校验
        Credential credential = result.getCredential();

        // 不受支持的凭证类型
        if (credential instanceof PublicKeyCredential) {
            LogUtil.log("handleSignIn failed. credential is PublicKeyCredential. not support.");
            loginHandler.notifyLoginResult();
            return;
        } else if (credential instanceof PasswordCredential) {
            LogUtil.log("handleSignIn failed. credential is PasswordCredential. not support.");
            loginHandler.notifyLoginResult();
            return;
        } else if (credential instanceof CustomCredential) {

            // 支持的凭证 GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
            if (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                    .equals(credential.getType())) {
                try {
                    // createFrom parses the credential's data bundle. A bundle it cannot read
                    // throws and ends in the catch below as a failed login.
                    GoogleIdTokenCredential googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.getData());

                    String idToken = googleIdTokenCredential.getIdToken();
                    String uid = googleIdTokenCredential.getId();
                    String name = googleIdTokenCredential.getDisplayName();
                    // Null when the account has no profile picture.
                    String photoUrl = googleIdTokenCredential.getProfilePictureUri() != null ? googleIdTokenCredential.getProfilePictureUri().toString() : null;
                    LogUtil.log("login result id=" + uid + ", name=" + name + ", profilePicUri=" + photoUrl);

                    // Without a channel listener, a successful login is not reported anywhere.
                    if (loginHandler.googlePay.getChannelListener() != null) {
                        UserInfo userInfo = new UserInfo();
                        userInfo.setUid(uid);
                        userInfo.setName(name);
                        userInfo.setToken(idToken);
                        userInfo.setProfilePictureUri(photoUrl);
                        loginHandler.googlePay.getChannelListener().onLoginResult(userInfo);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.log("login failed with exception:" + e.getMessage());
                    loginHandler.notifyLoginResult();
                }
            } else {
                LogUtil.log("login failed. wrong credential type:" + credential.getType());
                loginHandler.notifyLoginResult();
            }
        }
    }
}
