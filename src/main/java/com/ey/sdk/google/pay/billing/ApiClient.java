/*
 * Builds the Retrofit client for the verification API and signs request parameters. getApi creates
 * the OkHttp and Retrofit stack once, with 30-second timeouts, OkHttp's connection retry and
 * RetryInterceptor, then returns a fresh VerifyApi proxy on each call. sign turns a parameter map
 * into an uppercase MD5 hex string.
 */
package com.ey.sdk.google.pay.billing;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public abstract class ApiClient {

    /**
     * Must be set before the first getApi call; once retrofit exists, later changes to this value
     * are not picked up.
     */
    public static String baseUrl;
    public static Retrofit retrofit;

    public static VerifyApi getApi() {
        if (retrofit == null) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .addInterceptor(new RetryInterceptor())
                    .build();
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit.create(VerifyApi.class);
    }

    public static String sign(HashMap params) throws NoSuchAlgorithmException {
        // 对参数字段名进行排序
        String[] keys = (String[]) params.keySet().toArray(new String[0]);
        for (int i = 0; i < keys.length - 1; i++) {
            for (int j = 0; j < keys.length - 1 - i; j++) {
                String t = keys[j];
                if (t.compareTo(keys[j + 1]) > 0) {
                    keys[j] = keys[j + 1];
                    keys[j + 1] = t;
                }
            }
        }
        // 组装成字符串
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            // Every value must be a String or this cast throws ClassCastException. Null and empty
            // values are skipped, so {b:"2", a:"1", c:""} builds "a=1&b=2&" before the suffix is
            // appended.
            String value = (String) params.get(key);
            // 过滤空字符串
            if (value != null && !"".equals(value)) {
                sb.append(key).append("=").append(value).append("&");
            }
        }
        sb.append("YOUR_SIGN_SECRET");

        // 进行md5编码
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] digest = md.digest(sb.toString().getBytes(StandardCharsets.UTF_8));
        char[] chars = "0123456789ABCDEF".toCharArray();
        int index = 0;
        char[] cDigest = new char[digest.length * 2];
        for (byte b : digest) {
            // Masking after the shift handles negative bytes: 0xAB is -85, -85 >> 4 is -6, and -6
            // & 0x0F is 10, giving 'A'. A 16-byte digest yields 32 characters.
            cDigest[index++] = chars[(b >> 4) & 0x0F];
            cDigest[index++] = chars[b & 0x0F];
        }
        return new String(cDigest);
    }
}
