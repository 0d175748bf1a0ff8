package com.ey.sdk.google.pay.billing;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The purchase-verify server, relative to ApiClient.baseUrl. The form fields are packageName,
 * productId, purchaseToken, timestamp (epoch s) and sign (ApiClient.sign over the others). The
 * reply is {"code":"200","data":{...}}: inapp data.purchaseState (0 = purchased); subs
 * data.paymentState (1 or 2 = paid) and data.expiryTimeMillis.
 */
public interface VerifyApi {

    @FormUrlEncoded
    @POST("google/verify/inapp")
    Call<Map<String, Object>> verifyInapp(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("google/verify/subs")
    Call<Map<String, Object>> verifySubs(@FieldMap Map<String, String> params);
}
