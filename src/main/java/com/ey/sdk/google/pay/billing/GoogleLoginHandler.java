/*
 * Holds Google sign-in state in one shared instance. start must run first: it stores the activity
 * and GooglePay and reads isReqGoogleLogin and serverClientId from the config. It creates the
 * CredentialManager only when login is requested and a client id is present. signIn builds a
 * Google ID request and calls getCredentialAsync, which delivers results to GoogleLoginCallback on
 * loginExecutor. notifyLoginResult signals failure by sending an empty UserInfo.
 */
package com.ey.sdk.google.pay.billing;

import android.app.Activity;
import android.os.CancellationSignal;
import android.text.TextUtils;

import androidx.credentials.CredentialManager;
import androidx.credentials.GetCredentialRequest;

import com.ey.sdk.base.model.UserInfo;
import com.ey.sdk.google.pay.GooglePay;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 使用 Googel Login
 */
public final class GoogleLoginHandler {

    public Activity activity;
    public GooglePay googlePay;
    public CredentialManager credentialManager;
    public boolean requestGoogleLogin = false;
    public String serverClientId;
    /**
     * Set by GoogleLoginCallback after a NoCredentialException. While it is true, signIn reports
     * failure immediately.
     */
    public boolean noMatchingCredential = false;
    /**
     * Runs the credential callbacks off the UI thread; one thread serves every login attempt.
     */
    public final Executor loginExecutor = Executors.newSingleThreadExecutor();

    /**
     * Shared instance used by callers instead of constructing new handlers.
     */
    public static final GoogleLoginHandler loginHandler = new GoogleLoginHandler();

    /**
     * 开始使用
     *
     * @param activity  act
     * @param googlePay 主参考类引用
     * @param json      配置信息
     */
    public void start(Activity activity, GooglePay googlePay, JSONObject json) {
        this.activity = activity;
        this.googlePay = googlePay;
        // 解析 serverClientId（google client id)
        if (json.has("isReqGoogleLogin")) {
            // Absent keys leave the current field values unchanged.
            requestGoogleLogin = json.optBoolean("isReqGoogleLogin");
        }
        if (json.has("serverClientId")) {
            serverClientId = json.optString("serverClientId");
        }
        // Unless both conditions hold, credentialManager stays null. A later signIn then throws
        // inside its try and ends in notifyLoginResult.
        if (requestGoogleLogin && !TextUtils.isEmpty(serverClientId)) {
            serverClientId = serverClientId.trim();
            credentialManager = CredentialManager.create(activity);
        }
        LogUtil.log("login isReqGoogleLogin=" + requestGoogleLogin + ", serverClientId=" + serverClientId);
    }

    /**
     * 开始登录
     *
     * @param onlyAuthorized 是否只筛选已授权过的账号
     */
    public void signIn(boolean onlyAuthorized) {
        if (noMatchingCredential) {
            LogUtil.log("login failed. no matched credential");
            notifyLoginResult();
            return;
        }
        LogUtil.log("login =========================== call signIn");
        try {

            // The nonce is the current time in milliseconds as text, built anew on each call.
            // Auto-select lets a single eligible account be chosen without a picker.
            GetGoogleIdOption getGoogleIdOption = new GetGoogleIdOption.Builder()
                    .setFilterByAuthorizedAccounts(onlyAuthorized)
                    .setServerClientId(serverClientId)
                    .setAutoSelectEnabled(true)
                    .setNonce(System.currentTimeMillis() + "")
                    .build();

            GetCredentialRequest request = new GetCredentialRequest.Builder()
                    .addCredentialOption(getGoogleIdOption)
                    .build();

            // 主动取消登录触发的回调
            CancellationSignal cancellationSignal = new CancellationSignal();
            // LoginCancelListener is given this handler so a cancelled request can be reported
            // through it.
            cancellationSignal.setOnCancelListener(new LoginCancelListener(this));
            // The callback runs on the shared login executor, off the UI thread.
            credentialManager.getCredentialAsync(activity,
                    request,
                    cancellationSignal,
                    loginExecutor,
                    new GoogleLoginCallback(this));
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.log("google login failed with exception:" + e.getMessage());
            notifyLoginResult();
        }
    }

    /**
     * 返回登录发生异常或者失败情况
     */
    public void notifyLoginResult() {
        // An empty UserInfo is the failure signal to the listener. With no listener, nothing is
        // sent.
        if (googlePay.getChannelListener() != null) {
            googlePay.getChannelListener().onLoginResult(new UserInfo());
        }
    }
}
