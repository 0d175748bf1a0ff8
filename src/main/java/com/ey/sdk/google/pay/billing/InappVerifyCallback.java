/*
 * Retrofit callback for one-time purchase verification. It reduces the server reply to a single
 * int for OneTimePurchaseDispatcher.submitResult: the purchaseState on success, or -1 on any
 * failure, bad reply or exception. Transport failures are retried by re-enqueuing a clone of the
 * call.
 */
package com.ey.sdk.google.pay.billing;

import static com.ey.sdk.google.pay.billing.LogUtil.log;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class InappVerifyCallback implements Callback {

    public final OneTimePurchaseDispatcher listener;
    public int retries;

    public InappVerifyCallback(OneTimePurchaseDispatcher listener) {
        this.listener = listener;
        this.retries = 0;
    }

    @Override
    public final void onFailure(Call call, Throwable t) {
        try {
            log("verifyINAPP onFailure=" + t);
            t.printStackTrace();
            // Checked before the increment: failures at retries 0 and 1 re-enqueue, and the third
            // failure reports -1, so two retries follow the first call.
            if (retries > 1) {
                listener.submitResult(-1);
            } else {
                call.clone().enqueue(this);
            }
            retries++;
        } catch (Exception e) {
            e.printStackTrace();
            listener.submitResult(-1);
        }
    }

    @Override
    public final void onResponse(Call call, Response response) {
        String code = null;
        Map data = null;
        try {
            // With the body parsed into a Map, Gson turns JSON numbers into Double, hence the
            // Double casts below. code must be the string "200".
            Map resultMap = (Map) response.body();
            log("verifyINAPP onResponse=" + resultMap);

            if (resultMap != null) {
                code = (String) resultMap.get("code");
                data = (Map) resultMap.get("data");
            }

            if (response.isSuccessful() && code != null && code.equals("200") && data != null) {

                Double d = (Double) data.get("purchaseState");
                // A missing purchaseState becomes -1, the same value as a failure.
                int state = d != null ? d.intValue() : -1;
                Double consumptionState = (Double) data.get("consumptionState");
                Double acknowledgementState = (Double) data.get("acknowledgementState");

                listener.submitResult(state);

            } else {
                log("verifyINAPP onResponse is not successful: " + response.message());
                listener.submitResult(-1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            listener.submitResult(-1);
        }
    }
}
