/* Stand-in for DataLink's collector (issue: DataLink): its endpoints on the LocalServer. */
package localserver;

import com.sun.net.httpserver.HttpServer;

final class DataLinkEndpoints {
    private DataLinkEndpoints() {
    }

    static void register(HttpServer server) {
    }
}
