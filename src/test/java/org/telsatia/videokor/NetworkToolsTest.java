/*
 * Checks the network tools against a local HttpServer. Its handlers echo the Authorization header,
 * redirect to the same origin or to another origin, send an oversized body and serve a video. The
 * first test goes through the device-token HTTP API and checks fetch, base64 encoding and download
 * into the media store. The second test calls NetworkTools.fetch directly and checks credential
 * handling on redirects and the request limits. The server starts in the @Before method and stops
 * after each test.
 */
package org.telsatia.videokor;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkToolsTest {
    private Harness phone;
    private HttpServer server;
    private String base;

    @Before public void start() throws Exception {
        phone = new Harness();
        // Port 0 lets the system choose a free port. base is built from the port that was actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 8);
        // String.valueOf turns a missing header into the text "null". The cross-origin test relies
        // on that text.
        server.createContext("/echo", exchange -> answer(exchange, 200, "text/plain", String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).getBytes()));
        server.createContext("/same", exchange -> redirect(exchange, "/echo"));
        server.createContext("/other", exchange -> redirect(exchange, "http://localhost:" + server.getAddress().getPort() + "/echo"));
        // The body is one byte over 8 MiB, so the expected refusal shows that the transfer limit
        // is no higher than 8 MiB.
        server.createContext("/big", exchange -> answer(exchange, 200, "text/plain", new byte[8 * 1024 * 1024 + 1]));
        server.createContext("/clip.mp4", exchange -> {
            // HttpHandler.handle may throw only IOException, so the checked exception is wrapped.
            try { answer(exchange, 200, "video/mp4; codecs=avc1", Harness.mp4(3000)); } catch (Exception error) { throw new RuntimeException(error); }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After public void stop() { server.stop(0); }

    @Test public void fetchesAndDownloadsForDeviceTokens() throws Exception {
        String token = phone.token("device");
        JSONObject fetched = new JSONObject(phone.ok("POST", "/v1/network/fetch", token,
            new JSONObject().put("url", base + "/echo").put("headers", new JSONObject().put("Authorization", "Bearer abc")).toString()));
        assertEquals(200, fetched.getInt("status"));
        assertEquals("Bearer abc", fetched.getString("data"));
        // This is the same echoed header, returned base64-encoded because encoding is base64.
        assertEquals("QmVhcmVyIGFiYw==", new JSONObject(phone.ok("POST", "/v1/network/fetch", token, new JSONObject().put("url", base + "/echo")
            .put("headers", new JSONObject().put("Authorization", "Bearer abc")).put("encoding", "base64").toString())).getString("data"));
        // The Content-Type has a codecs parameter, but the stored mime is expected to be bare
        // video/mp4. The name is taken from the URL path.
        JSONObject media = new JSONObject(phone.ok("POST", "/v1/network/download", token, new JSONObject().put("url", base + "/clip.mp4").toString())).getJSONObject("media");
        assertEquals("clip.mp4", media.getString("name"));
        assertEquals("video/mp4", media.getString("mime"));
        assertEquals(3.0, media.getDouble("duration"), 0);
        assertEquals(1, phone.engine.store.list("media").length());
    }

    @Test public void dropsCredentialsAcrossOriginsAndKeepsItsLimits() throws Exception {
        NetworkTools tools = new NetworkTools(phone.engine);
        JSONObject headers = new JSONObject().put("Authorization", "Bearer abc");
        JSONObject same = tools.fetch(new JSONObject().put("url", base + "/same").put("headers", headers), false);
        assertEquals("Bearer abc", same.getString("data"));
        assertEquals(base + "/echo", same.getString("url"));
        // After the cross-origin redirect the header is not sent, so the echo handler replies
        // "null".
        assertEquals("null", tools.fetch(new JSONObject().put("url", base + "/other").put("headers", headers), false).getString("data"));
        Harness.refused("Response exceeds transfer limit", () -> tools.fetch(new JSONObject().put("url", base + "/big"), false));
        Harness.refused("Unsupported HTTP method", () -> tools.fetch(new JSONObject().put("url", base + "/echo").put("method", "TRACE"), false));
        // No method is given, so the request defaults to one that may not carry a body.
        Harness.refused("GET and HEAD requests cannot have a body", () -> tools.fetch(new JSONObject().put("url", base + "/echo").put("body", "x"), false));
        Harness.refused("Only http:// and https:// are allowed", () -> tools.fetch(new JSONObject().put("url", "ftp://127.0.0.1/x"), false));
        // A CR/LF inside a header value would inject a second header line, so the value is
        // refused.
        Harness.refused("Invalid HTTP header", () -> tools.fetch(new JSONObject().put("url", base + "/echo").put("headers", new JSONObject().put("X", "a\r\nB: c")), false));
    }

    private static void redirect(HttpExchange exchange, String location) throws java.io.IOException {
        exchange.getResponseHeaders().add("Location", location);
        answer(exchange, 302, "text/plain", new byte[0]);
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        // For HttpServer, a length of -1 means no body and 0 would mean chunked, so empty replies
        // use -1.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }
}
