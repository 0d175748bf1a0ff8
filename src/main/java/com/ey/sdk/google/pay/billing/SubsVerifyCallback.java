/*
 * Retrofit callback for subscription verification. It reports a paymentState and expiryTimeMillis
 * pair to SubscriptionPurchaseDispatcher.submitResult, or (-1, 0) on any failure, bad reply or
 * exception. Transport failures are retried by re-enqueuing a clone of the call.
 */
package com.ey.sdk.google.pay.billing;

import static com.ey.sdk.google.pay.billing.LogUtil.log;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class SubsVerifyCallback implements Callback {

    public final SubscriptionPurchaseDispatcher listener;
    public int retries;

    public SubsVerifyCallback(SubscriptionPurchaseDispatcher listener) {
        this.listener = listener;
        this.retries = 0;
    }

    @Override
    public final void onFailure(Call call, Throwable t) {
        log("verifySUBS onFailure=" + t);
        t.printStackTrace();
        // Tested before the increment: failures at retries 0 and 1 re-enqueue, and the third
        // failure reports (-1, 0), so two retries follow the first call.
        if (retries > 1) {
            listener.submitResult(-1, 0L);
        } else {
            call.clone().enqueue(this);
        }
        retries++;
    }

    @Override
    public final void onResponse(Call call, Response response) {
        String code = null;
        Map data = null;
        try {
            // The body arrives as a Gson-parsed Map, so its numbers are Doubles; code must equal
            // the string "200" and data must be present.
            Map resultMap = (Map) response.body();
            log("verifySUBS onResponse=" + resultMap);

            if (resultMap != null) {
                code = (String) resultMap.get("code");
                data = (Map) resultMap.get("data");
            }

            if (response.isSuccessful() && code != null && code.equals("200") && data != null) {

                Double d = (Double) data.get("paymentState");
                int state = d != null ? d.intValue() : -1;
                Double acknowledgementState = (Double) data.get("acknowledgementState");
                d = (Double) data.get("expiryTimeMillis");
                // longValue drops any fraction. A missing expiry becomes 0, matching the failure
                // value, just as a missing paymentState becomes -1.
                long expiryTimeMillis = d != null ? d.longValue() : 0L;

                listener.submitResult(state, expiryTimeMillis);

            } else {
                log("verifySUBS onResponse failed: " + response.message());
                listener.submitResult(-1, 0L);
            }
        } catch (Exception e) {
            e.printStackTrace();
            listener.submitResult(-1, 0L);
        }
    }
}
