// Stands in for the phone itself: it launches MainActivity under Robolectric, as Android would, and
// keeps it running (until Ctrl-C or "quit"). It shows the WebView's page in a browser, starts the
// services the app starts, answers the system file picker from FolderDocumentsProvider, prints the
// notification, toasts and any activity handed to another app, and runs the main looper in step with the clock.
// Settings: -Dphone.port (8080), -Dphone.folder (the folder the documents provider serves).
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.telsatia.videokor.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    static final String ORIGIN = "https://video-kor.local";
    /** Defines the WebView's bridge in the browser and runs, in order, each script the app evaluates from now on. */
    static final String BRIDGE = "(function () {\n"
        + "  var next = %d;\n"
        + "  window.VideoKorAndroid = { request: function (id, action, payload) {\n"
        + "    fetch('/__phone/request', { method: 'POST', body: JSON.stringify({ id: id, action: action, payload: payload }) });\n"
        + "  } };\n"
        + "  setInterval(function () {\n"
        + "    fetch('/__phone/scripts').then(function (r) { return r.json(); }).then(function (count) {\n"
        + "      for (; next < count; next++) {\n"
        + "        var script = document.createElement('script');\n"
        + "        script.src = '/__phone/script/' + next; script.async = false;\n"
        + "        document.head.appendChild(script);\n"
        + "      }\n"
        + "    });\n"
        + "  }, 100);\n"
        + "})();\n";

    private final LinkedBlockingQueue<String> console = new LinkedBlockingQueue<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId, toasts;
    private String shown = "";

    @Test public void run() throws Exception {
        int port = Integer.getInteger("phone.port", 8080);
        File folder = new File(System.getProperty("phone.folder", "target/phone-folder")).getAbsoluteFile();
        folder.mkdirs();
        Application app = RuntimeEnvironment.getApplication();
        FolderDocumentsProvider.install(app, folder);
        DownloadsProvider.install();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        String address = "http://127.0.0.1:" + port;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 32);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.createContext("/", exchange -> relay(exchange, web, address));
        server.start();
        Method apiInfo = MainActivity.class.getDeclaredMethod("apiInfo");
        apiInfo.setAccessible(true);
        System.out.println("Video \u041a\u04e8\u0420 page:  " + address + "/assets/index.html");
        System.out.println("Local API:   " + ((JSONObject) apiInfo.invoke(activity)).getString("address"));
        System.out.println("Folder:      " + folder + "\nType 'stop' for the notification's Stop action, 'quit' to end.");
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null;) console.add(line.trim());
            } catch (Exception ignored) { }
        }, "phone-console");
        reader.setDaemon(true);
        reader.start();
        ShadowActivity screen = shadowOf(activity);
        while (true) {
            String command = console.poll();
            if ("quit".equals(command)) break;
            if ("stop".equals(command)) stopAction(app);
            while (FolderDocumentsProvider.answer(activity, folder)) { }
            for (Intent started; (started = screen.getNextStartedActivity()) != null;)
                if (Intent.ACTION_VIEW.equals(started.getAction()))
                    System.out.println("Opened in another app: " + started.getData() + " (" + started.getType() + ")");
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;) deliver(started);
            showNotification(app);
            if (ShadowToast.shownToastCount() > toasts) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            toasts = ShadowToast.shownToastCount();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        server.stop(0);
    }

    /** Creates the service on its first intent, hands later intents to onStartCommand, and destroys one that stopped itself. */
    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            services.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        if (shadowOf(controller.get()).isStoppedBySelf()) {
            controller.destroy();
            services.remove(name);
        }
    }

    private void showNotification(Application app) {
        StringBuilder text = new StringBuilder();
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            text.append("Notification: ").append(notification.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" \u2014 ")
                .append(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (notification.actions != null) for (Notification.Action action : notification.actions) text.append(" [").append(action.title).append(']');
        }
        if (!text.toString().equals(shown)) System.out.println(text.length() == 0 ? "Notification removed" : text);
        shown = text.toString();
    }

    private void stopAction(Application app) throws Exception {
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
            if (notification.actions != null && notification.actions.length > 0) { notification.actions[0].actionIntent.send(); return; }
        System.out.println("No notification with an action");
    }

    /** Serves the bridge, and hands every other GET to the activity's own WebViewClient as a request on its origin. */
    private static void relay(HttpExchange exchange, WebView web, String address) {
        try (exchange) {
            String path = exchange.getRequestURI().getRawPath(), query = exchange.getRequestURI().getRawQuery();
            QueuedWebView shadow = Shadow.extract(web);
            if (path.equals("/__phone/request") && exchange.getRequestMethod().equals("POST")) {
                JSONObject call = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                ((MainActivity.Bridge) shadow.getJavascriptInterface("VideoKorAndroid")).request(call.getString("id"), call.getString("action"), call.getString("payload"));
                send(exchange, 204, "text/plain", new byte[0]);
            } else if (path.equals("/__phone/bridge.js")) send(exchange, 200, "text/javascript", String.format(BRIDGE, shadow.scripts.size()).getBytes(StandardCharsets.UTF_8));
            else if (path.equals("/__phone/scripts")) send(exchange, 200, "application/json", Integer.toString(shadow.scripts.size()).getBytes(StandardCharsets.UTF_8));
            else if (path.startsWith("/__phone/script/")) {
                String script = shadow.scripts.get(Integer.parseInt(path.substring("/__phone/script/".length())))
                    .replace(ORIGIN, address).replace(ORIGIN.replace("/", "\\/"), address.replace("/", "\\/"));
                send(exchange, 200, "text/javascript", script.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/")) {
                exchange.getResponseHeaders().add("Location", "/assets/index.html");
                send(exchange, 302, "text/plain", new byte[0]);
            } else page(exchange, web, Uri.parse(ORIGIN + path + (query == null ? "" : "?" + query)));
        } catch (Exception error) {
            System.out.println("Relay: " + error);
        }
    }

    private static void page(HttpExchange exchange, WebView web, Uri url) throws Exception {
        Map<String, String> headers = new HashMap<>();
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null) headers.put("Range", range);
        WebResourceResponse response = load(web, url, exchange.getRequestMethod(), headers);
        if (response == null) { send(exchange, 404, "text/plain", new byte[0]); return; }
        long length = -1;
        if (response.getResponseHeaders() != null) for (Map.Entry<String, String> header : response.getResponseHeaders().entrySet()) {
            if (header.getKey().equalsIgnoreCase("Content-Length")) length = Long.parseLong(header.getValue());
            else exchange.getResponseHeaders().add(header.getKey(), header.getValue());
        }
        exchange.getResponseHeaders().set("Content-Type", response.getMimeType() + (response.getEncoding() == null ? "" : "; charset=" + response.getEncoding()));
        try (InputStream body = response.getData()) {
            if (url.getPath().equals("/assets/index.html") && response.getStatusCode() == 200) {
                String html = new String(body.readAllBytes(), StandardCharsets.UTF_8).replaceFirst("<head>", "<head><script src=\"/__phone/bridge.js\"></script>");
                byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
                return;
            }
            exchange.sendResponseHeaders(response.getStatusCode(), length < 0 ? 0 : length == 0 ? -1 : length);
            if (length != 0) body.transferTo(exchange.getResponseBody());
        }
    }

    /** Asks the activity's own WebViewClient for a resource, as the WebView does for each request of its page. */
    public static WebResourceResponse load(WebView web, Uri url, String method, Map<String, String> headers) {
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
            @Override public Uri getUrl() { return url; }
            @Override public boolean isForMainFrame() { return url.getPath().endsWith(".html"); }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        });
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }
}
