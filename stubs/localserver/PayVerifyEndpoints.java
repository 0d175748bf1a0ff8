/*
 * Stand-in for the purchase-verify server: its endpoints on the LocalServer.
 * POST google/verify/inapp and google/verify/subs take the form fields packageName, productId,
 * purchaseToken, timestamp and sign (ApiClient.sign: MD5 over the sorted non-empty fields and the
 * shared secret). The server asks the store about the token - here the Play Billing stand-in's
 * record of the purchases it made, in this process - and answers
 * {"code":"200","data":{...}}: inapp purchaseState (0 purchased, 2 pending), consumptionState and
 * acknowledgementState; subs paymentState (1 paid), expiryTimeMillis and acknowledgementState.
 * A bad sign answers code "401", a token the store does not know (or of another product) "404".
 * HEAD or GET /time answers 200 with a Date header: the time source for NetTimeUtil
 * (GooglePay's "timeServerUrl" param), so that no public time server is asked.
 */
package localserver;

import com.android.billingclient.api.BillingStub;
import com.ey.sdk.google.pay.billing.ApiClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.TreeMap;

final class PayVerifyEndpoints {

    private PayVerifyEndpoints() {
    }

    static void register(HttpServer server) {
        server.createContext("/google/verify/inapp", exchange -> verify(exchange, false));
        server.createContext("/google/verify/subs", exchange -> verify(exchange, true));
        server.createContext("/time", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
    }

    private static void verify(HttpExchange exchange, boolean subs) throws IOException {
        TreeMap<String, String> fields = new TreeMap<>();
        for (String pair : LocalServer.body(exchange).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String sign = fields.remove("sign");
        if (sign == null || !sign.equals(expectedSign(fields))) {
            LocalServer.send(exchange, 200, "{\"code\":\"401\",\"msg\":\"bad sign\"}");
            return;
        }
        JSONObject purchase = BillingStub.purchase(fields.getOrDefault("purchaseToken", ""));
        String productId = fields.getOrDefault("productId", "");
        if (purchase == null || !productId.equals(purchase.optJSONArray("productIds").optString(0))) {
            LocalServer.send(exchange, 200, "{\"code\":\"404\",\"msg\":\"purchase not found\"}");
            return;
        }
        int acknowledged = purchase.optBoolean("acknowledged") ? 1 : 0;
        boolean paid = purchase.optInt("purchaseState") == 1;
        String data;
        if (subs) {
            data = "{\"paymentState\":" + (paid ? 1 : 0) + ",\"expiryTimeMillis\":" + purchase.optLong("expiryTimeMillis")
                    + ",\"acknowledgementState\":" + acknowledged + "}";
        } else {
            data = "{\"purchaseState\":" + (paid ? 0 : 2) + ",\"consumptionState\":" + (purchase.optBoolean("consumed") ? 1 : 0)
                    + ",\"acknowledgementState\":" + acknowledged + "}";
        }
        LocalServer.send(exchange, 200, "{\"code\":\"200\",\"data\":" + data + "}");
    }

    private static String expectedSign(TreeMap<String, String> fields) {
        try {
            return ApiClient.sign(new HashMap<>(fields));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
