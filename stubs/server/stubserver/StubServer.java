package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Stand-in for the servers that the app names (its own update, list and activation server, the
 * download host, the app store and image hosts of the recommendation SDK), none of which can be
 * reached from here. It listens on port 80 of the address that the hosts file gives the app's
 * hosts (127.0.0.1 in `stubs/hosts`).
 *
 * A request is answered with the file DATA/HOST/PATH (the query string left out), and with 404
 * when the data folder holds no such file. Every request is recorded, with its posted form, in
 * the log (one line: METHOD HOST PATH?QUERY FORM), which {@link #requests()} and the file
 * target/stub-server.log give. The activation server refuses every request (403): it is a
 * licence server, and its stand-in grants nothing. While {@link #hold(boolean)} is on, a body
 * longer than 1024 bytes stops after them until it is off again, as on a slow network: a test can
 * then catch a download under way.
 *
 * Robolectric may load this class in several class loaders in one JVM; the server, its data
 * folder and its log are kept once per JVM, in objects of the JDK's own classes.
 */
public final class StubServer {
    /** The activation (permission) requests of the app's own server client. */
    static final String ACTIVATION_PATH = "/tts/permission";

    private StubServer() {
    }

    /** Serves DATA from now on, starting the server if it does not run yet in this JVM. */
    @SuppressWarnings("unchecked")
    public static synchronized void start(File data) throws IOException {
        Map<String, Object> shared;
        synchronized (System.getProperties()) {
            shared = (Map<String, Object>) System.getProperties().get(StubServer.class.getName());
            if (shared == null) {
                shared = new HashMap<String, Object>();
                shared.put("data", new AtomicReference<File>());
                shared.put("log", Collections.synchronizedList(new ArrayList<String>()));
                shared.put("hold", new AtomicBoolean());
                final AtomicReference<File> dataRef = (AtomicReference<File>) shared.get("data");
                final List<String> log = (List<String>) shared.get("log");
                final AtomicBoolean hold = (AtomicBoolean) shared.get("hold");
                HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("speech.example"), 80), 50);
                server.setExecutor(Executors.newCachedThreadPool());
                server.createContext("/", exchange -> answer(exchange, dataRef.get(), log, hold));
                server.start();
                System.getProperties().put(StubServer.class.getName(), shared);
            }
        }
        ((AtomicReference<File>) shared.get("data")).set(data);
    }

    /** Holds back the rest of every body longer than 1024 bytes while on (see above). */
    @SuppressWarnings("unchecked")
    public static void hold(boolean on) {
        ((AtomicBoolean) ((Map<String, Object>) System.getProperties().get(StubServer.class.getName())).get("hold")).set(on);
    }

    /** Every request so far, oldest first. */
    @SuppressWarnings("unchecked")
    public static List<String> requests() {
        Map<String, Object> shared = (Map<String, Object>) System.getProperties().get(StubServer.class.getName());
        List<String> log = (List<String>) shared.get("log");
        synchronized (log) {
            return new ArrayList<String>(log);
        }
    }

    private static void answer(HttpExchange exchange, File data, List<String> log, AtomicBoolean hold) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String line = exchange.getRequestMethod() + " " + host + " " + path + (query == null ? "" : "?" + query)
                + " " + URLDecoder.decode(form, StandardCharsets.UTF_8.name());
        log.add(line);
        try (FileWriter writer = new FileWriter("target/stub-server.log", true)) {
            writer.write(line + "\n");
        } catch (IOException e) {
            // the log in memory still holds it
        }

        File file = new File(new File(data, host), URLDecoder.decode(path, StandardCharsets.UTF_8.name()));
        int status;
        byte[] body;
        if (path.equals(ACTIVATION_PATH)) {
            status = 403;
            body = new byte[0];
        } else if (!path.contains("..") && file.isFile()) {
            status = 200;
            body = Files.readAllBytes(file.toPath());
        } else {
            status = 404;
            body = new byte[0];
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            int head = Math.min(body.length, 1024);
            out.write(body, 0, head);
            out.flush();
            while (hold.get()) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    break;
                }
            }
            out.write(body, head, body.length - head);
        }
        exchange.close();
    }

    /** Runs the stand-in on its own: java stubs/server/stubserver/StubServer.java [DATA]. */
    public static void main(String[] args) throws IOException {
        new File("target").mkdirs();
        start(new File(args.length > 0 ? args[0] : "stubs/data"));
        System.out.println("stand-in server on 127.0.0.1:80, data " + (args.length > 0 ? args[0] : "stubs/data"));
    }
}
