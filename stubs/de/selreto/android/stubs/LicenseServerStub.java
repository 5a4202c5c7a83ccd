/*
 * Answers every path on the loopback address from one handler, choosing a fixed ASCII reply by
 * path suffix; unmatched paths get 404 with body NOT_FOUND, and main defaults to port 8089.
 */
package de.selreto.android.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * STAND-IN for the licence server, which can't be had here. A small HTTP server on this machine
 * that answers every endpoint LicenseClient calls with a refusal, in the form LicenseClient reads:
 * register: INVALID, verify: NOT_OK, order: NOT_FOUND, gift code: NOT_OK, unregister: STATUS=NO.
 * It never grants a licence. Point the app at it with -Davnc.license.url=http://127.0.0.1:PORT/.
 * Run alone: java stubs/de/selreto/android/stubs/LicenseServerStub.java [port]
 */
public class LicenseServerStub {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getRequestBody().readAllBytes();
            String answer;
            if (path.endsWith("/wsuadd11.php") || path.endsWith("/wsuadd.php"))
                answer = "INVALID";
            else if (path.endsWith("/wswrfy11.php") || path.endsWith("/wswrfy2.php") || path.endsWith("/wsaddgc2.php"))
                answer = "NOT_OK";
            else if (path.endsWith("/wsgetdt.php"))
                answer = "NOT_FOUND";
            else if (path.endsWith("/wsunrgstr2.php"))
                answer = "STATUS=NO";
            else
                answer = null;
            byte[] body = (answer == null ? "NOT_FOUND" : answer).getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Licence server stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
