/*
 * Stands in for the push server that SdePushService / SdePushConnection connect to (a
 * server-sent-events stream; the real server cannot be had here). Loopback only (127.0.0.1).
 * Protocol as the client speaks it:
 * - POST with body "sessionId=<id>&secretValue=<Base64(AES/ECB/PKCS5Padding(key=secretKey, "Push"))>";
 *   a wrong sessionId or secretValue gets only the control event "disconnect,1" (the client's
 *   SdePushServiceListener.ERRNO_INVALID_ACCOUNT) on the stream below, kept open until the client
 *   hangs up; any other request is answered 403.
 * - Otherwise 200 text/event-stream, kept open: first the events after the request's Last-Event-ID
 *   (all events given so far when there is none), then each event given to send().
 *   The stream has no length and no chunking (it ends when the connection closes), as the JDK
 *   client's chunked reader would block SdePushConnection's disconnect() from its other threads.
 * - control() sends a PushSV control event ("settimeout,<ms>", "disconnect", "disconnect,<errno>").
 */
package stubs.pushserver;

import com.zenlabex.jp.sde4sd.commons.push.SdePushServiceListener;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PushServer {
    private final ServerSocket server;
    private final String sessionId;
    final String secretValue;
    /** Formatted events; the id of events.get(i) is i + 1. */
    private final List<String> events = new ArrayList<>();
    private final List<Socket> streams = new ArrayList<>();
    /** The Last-Event-ID header (or null) of each accepted connection, in order. */
    private final List<String> lastEventIds = new ArrayList<>();

    public PushServer(int port, String sessionId, String secretKey) throws Exception {
        this.sessionId = sessionId;
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "AES"));
        secretValue = Base64.getEncoder().encodeToString(cipher.doFinal("Push".getBytes(StandardCharsets.UTF_8)));
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> handle(s), "PushServer_Request").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "PushServer_Accept");
        accept.setDaemon(true);
        accept.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getLocalPort() + "/push";
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                throw new EOFException();
            }
            line.write(c);
        }
        return line.toString(StandardCharsets.UTF_8).replaceAll("\r$", "");
    }

    private void handle(Socket s) {
        try {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String requestLine = readLine(in);
            Map<String, String> headers = new HashMap<>();
            for (String line; !(line = readLine(in)).isEmpty(); ) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
            }
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            Map<String, String> form = new HashMap<>();
            // Raw split, not form decoding: the client sends the Base64 value ('+', '/', '=') unencoded.
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            if (!requestLine.startsWith("POST ")) {
                s.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.UTF_8));
                s.close();
                return;
            }
            // No length and no chunking: the stream lasts until the connection closes.
            s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: text/event-stream\r\nConnection: close\r\n\r\n"
                    .getBytes(StandardCharsets.UTF_8));
            if (!sessionId.equals(form.get("sessionId")) || !secretValue.equals(form.get("secretValue"))) {
                write(s, "event: PushSV\ndata: disconnect," + SdePushServiceListener.ERRNO_INVALID_ACCOUNT + "\n\n");
                while (in.read() >= 0) { } // until the client hangs up
                s.close();
                return;
            }
            String last = headers.get("last-event-id");
            synchronized (this) {
                lastEventIds.add(last);
                streams.add(s);
                for (int i = last == null ? 0 : Integer.parseInt(last); i < events.size(); i++) {
                    write(s, events.get(i));
                }
                notifyAll();
            }
        } catch (IOException e) {
            try {
                s.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    private void write(Socket s, String text) {
        try {
            s.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            streams.remove(s);
        }
    }

    /** Streams an event (id, event, optional url, data lines) to every open connection and keeps it for replay. */
    public synchronized void send(String event, String url, String data) {
        StringBuilder sb = new StringBuilder("id: " + (events.size() + 1) + "\nevent: " + event + "\n");
        if (url != null) {
            sb.append("url: ").append(url).append('\n');
        }
        for (String line : data.split("\n", -1)) {
            sb.append("data: ").append(line).append('\n');
        }
        events.add(sb.append('\n').toString());
        for (Socket out : new ArrayList<>(streams)) {
            write(out, events.get(events.size() - 1));
        }
    }

    /** Sends a PushSV control event to every open connection (not kept for replay). */
    public synchronized void control(String data) {
        for (Socket out : new ArrayList<>(streams)) {
            write(out, "event: PushSV\ndata: " + data + "\n\n");
        }
    }

    /** Waits until n connections have been accepted; returns their Last-Event-ID headers. */
    public synchronized List<String> awaitConnections(int n, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (lastEventIds.size() < n && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return new ArrayList<>(lastEventIds);
    }

    /** Closes the server and every open stream. */
    public synchronized void stop() throws IOException {
        server.close();
        for (Socket s : streams) {
            s.close();
        }
        streams.clear();
    }
}
