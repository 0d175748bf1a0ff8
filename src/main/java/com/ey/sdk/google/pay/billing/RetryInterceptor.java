/*
 * OkHttp interceptor that resends a request until it succeeds, up to five attempts.
 */
package com.ey.sdk.google.pay.billing;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class RetryInterceptor implements Interceptor {

    @Override
    public final Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = null;
        int retries = 0;
        // Unsuccessful responses and IOExceptions both count toward the limit. After five
        // unsuccessful responses, the last one is returned as is, while a fifth IOException is
        // rethrown.
        while (retries < 5 && (response == null || !response.isSuccessful())) {
            if (response != null) {
                // release the unsuccessful response before trying again
                response.close();
            }
            try {
                response = chain.proceed(request);
                if (!response.isSuccessful()) {
                    retries++;
                }
            } catch (IOException e) {
                retries++;
                if (retries >= 5) {
                    throw e;
                }
                try {
                    // Only IOExceptions wait 2 s before retrying; an unsuccessful response is
                    // resent at once. An interrupt restores the flag and ends the retries.
                    Thread.sleep(2000);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Interrupted while waiting for retry", ie);
                }
            }
        }
        return response;
    }
}
