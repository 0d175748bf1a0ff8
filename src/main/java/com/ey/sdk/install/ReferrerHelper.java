/*
 * Reads the Google Play install referrer and judges whether the install is organic. A single
 * shared instance holds the application context. Each getReferrer call opens its own client, reads
 * the referrer on success (replacing it with a fixed value in test mode), classifies it and
 * reports through the callback. Setup failures report a message instead. Every setup result ends
 * the connection. A service disconnect is only logged.
 */
package com.ey.sdk.install;

import android.content.Context;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.ey.sdk.base.common.log.Log;

public class ReferrerHelper {

    /**
     * Set on the first getInstance call. Later calls ignore the context they pass.
     */
    public static ReferrerHelper instance;
    public final Context appContext;

    public ReferrerHelper(Context context) {
        // Holds the application context rather than the caller's, so the singleton does not keep
        // an Activity alive.
        this.appContext = context.getApplicationContext();
    }

    /**
     * Synchronized so that two concurrent first calls still create only one instance.
     */
    public static synchronized ReferrerHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ReferrerHelper(context);
        }
        return instance;
    }

    /**
     * 获取 Install Referrer 信息
     *
     * @param isTest   是否为测试模式
     * @param callback 回调
     */
    public void getReferrer(boolean isTest, ReferrerCallback callback) {
        // A new client is built for each call. Results arrive later, in the listener, not on
        // return.
        InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(appContext).build();

        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        try {
                            // getInstallReferrer can throw RemoteException. The finally block ends
                            // the connection on both the success and failure paths.
                            ReferrerDetails details = referrerClient.getInstallReferrer();
                            String referrerUrl = details.getInstallReferrer();
                            Log.d("Install Referrer Connect Success. Url: " + referrerUrl);
                            // The real referrer is logged first, then replaced. The test value is
                            // 22 characters with no organic marker, so it classifies as
                            // non-organic.
                            if (isTest) {
                                //测试数据
                                referrerUrl = "utm_source=test_source";
                            }
                            boolean isOrganic = isOrganicReferrer(referrerUrl);
                            if (callback != null) {
                                callback.onSuccess(referrerUrl, isOrganic);
                            }
                        } catch (RemoteException e) {
                            Log.e("RemoteException: " + e.getMessage());
                            if (callback != null) {
                                callback.onFailed("RemoteException: " + e.getMessage());
                            }
                        } finally {
                            referrerClient.endConnection();
                        }
                        break;

                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        // Each failure code reports a short message and closes the client. The
                        // callback may be null, so it is checked each time.
                        Log.w("Feature not supported (可能设备没安装Play商店)");
                        if (callback != null) {
                            callback.onFailed("Feature not supported");
                        }
                        referrerClient.endConnection();
                        break;

                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        Log.w("Service unavailable (Play商店服务暂不可用)");
                        if (callback != null) {
                            callback.onFailed("Service unavailable");
                        }
                        referrerClient.endConnection();
                        break;

                    default:
                        Log.w("Unexpected response code: " + responseCode);
                        if (callback != null) {
                            callback.onFailed("Response code: " + responseCode);
                        }
                        referrerClient.endConnection();
                        break;
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                Log.w("Service disconnected");
            }
        });
    }

    /**
     * 判断是否自然量
     *
     * @return true: 自然量
     */
    public boolean isOrganicReferrer(String referrer) {
        // A null referrer counts as organic. Since && binds tighter than ||, the last group means:
        // shorter than 10 characters and free of the listed click ids and sources. For example, ""
        // is organic, while "gclid=abc" (9 characters) is not.
        if (referrer == null) return true;
        // 根据常见标识进行判断
        return referrer.contains("utm_source=google-play") && referrer.contains("utm_medium=organic")
                || referrer.contains("utm_source=(not%20set)")
                || referrer.equals("google-play")
                || (!referrer.contains("gclid") && !referrer.contains("fbclid")
                && !referrer.contains("utm_source=facebook") && !referrer.contains("utm_source=tiktok")
                && !referrer.contains("utm_source=unity")
                && referrer.length() < 10);
    }


    /**
     * Referrer 获取回调
     */
    public interface ReferrerCallback {
        /**
         * Runs at most once per getReferrer, and only when setup returned OK and the referrer was
         * read.
         */
        void onSuccess(String referrerUrl, boolean isOrganic);

        /**
         * Gets either the RemoteException text or a description of the setup code.
         */
        void onFailed(String error);
    }
}
