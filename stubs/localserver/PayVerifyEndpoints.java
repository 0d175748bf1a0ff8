/* Stand-in for the purchase-verify server (issue: Google Play pay): its endpoints on the LocalServer. */
package localserver;

import com.sun.net.httpserver.HttpServer;

final class PayVerifyEndpoints {
    private PayVerifyEndpoints() {
    }

    static void register(HttpServer server) {
    }
}
