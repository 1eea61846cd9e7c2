/*
 * Tests SdePushService and SdePushConnection against a stub push server, or a raw socket that
 * writes an HTTP event stream. bind sets the service up through its binder and installs a listener
 * that turns each callback into a string on got. Tests can then poll with timeouts instead of
 * sharing state with the network thread. The cases cover reconnecting with the last event id,
 * disconnecting during the retry wait, the foreground notification and teardown, unnamed events
 * after named ones, a stop right after connect, and a wrong secret.
 */
package com.zenlabex.jp.sde4sd.commons.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.zenlabex.jp.sbrowser4android.data.SdeDataApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = SdeDataApplication.class)
public class SdePushServiceTest {
    /**
     * Filled from the service's threads; poll returns null when nothing arrives in time, which the
     * tests use to show that no event got through.
     */
    private final BlockingQueue<String> got = new LinkedBlockingQueue<>();

    /** The service as a client binds it, telling got what its listener hears. */
    private SdePushService bind() {
        // setupService creates the service, onBind returns its PushBinder, and getService gives
        // the instance the test drives.
        SdePushService service = ((SdePushService.PushBinder) Robolectric
                .setupService(SdePushService.class).onBind(new Intent())).getService();
        service.setPushListener(new SdePushServiceListener() {
            public void onError(int errno) {
                got.add("error " + errno);
            }
            public void onMessage(String event, String url, String data) {
                got.add(event + "|" + url + "|" + data);
            }
        });
        return service;
    }

    @Test
    public void receivesEventsReconnectsWithLastEventIdAndStopsOnDisconnect() throws Exception {
        // Port 0 lets the system pick a free port; the session id and secret here match those
        // passed to connect.
        PushServer server = new PushServer(0, "s1", "0123456789abcdef");
        try {
            SdePushService service = bind();
            service.connect(new String[] {server.url()}, "s1", "0123456789abcdef");
            // Waits until the client's first connection is open, so the event has a receiver.
            server.awaitConnections(1, 5000);
            server.send("news", "/top", "hello");
            assertEquals("news|/top|hello", got.poll(5, TimeUnit.SECONDS));

            // An idle timeout from the server: the silent connection is dropped, and the client
            // comes back (after its 10 s retry wait) with the id of the last event it received.
            server.control("settimeout,300");
            // Fifteen seconds covers the client's 10 s retry wait. The list holds one last-event
            // id per connection, and index 1 is the reconnect, which reports "1" after one event.
            List<String> lastEventIds = server.awaitConnections(2, 15000);
            assertEquals("1", lastEventIds.get(1));
            server.send("news", "/top", "again");
            assertEquals("news|/top|again", got.poll(5, TimeUnit.SECONDS));

            service.disconnect();
            // Gives the disconnect time to end the stream, so the late event must not reach got
            // within a second.
            Thread.sleep(500);
            server.send("news", "/top", "late");
            assertNull(got.poll(1, TimeUnit.SECONDS));
        } finally {
            server.stop();
        }
    }

    @Test
    public void disconnectWhileWaitingToRetryStaysDisconnected() throws Exception {
        PushServer server = new PushServer(0, "s1", "0123456789abcdef");
        try {
            SdePushService service = bind();
            service.connect(new String[] {server.url()}, "s1", "0123456789abcdef");
            server.awaitConnections(1, 5000);
            server.control("settimeout,300");
            // Two seconds is enough for the drop but well short of the 10 s retry.
            Thread.sleep(2000); // the silent connection is dropped; the client waits 10 s to retry
            service.disconnect();
            // Only one connection within the wait means the disconnect also cancelled the pending
            // retry.
            assertEquals(1, server.awaitConnections(2, 3000).size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void runsInTheForegroundOnAChannelAndEndsItsConnectionWhenDestroyed() throws Exception {
        PushServer server = new PushServer(0, "s1", "0123456789abcdef");
        try {
            SdePushService service = bind();
            // The foreground extra makes onStartCommand post a foreground notification, which the
            // shadow records.
            service.onStartCommand(new Intent().putExtra("foreground", true), 0, 1);
            Notification n = shadowOf(service).getLastForegroundNotification();
            assertNotNull(n.getChannelId()); // Android 8 and later refuse a foreground notification without a channel
            assertNotNull(service.getSystemService(NotificationManager.class).getNotificationChannel(n.getChannelId()));

            service.connect(new String[] {server.url()}, "s1", "0123456789abcdef");
            server.send("news", "/top", "hello");
            assertEquals("news|/top|hello", got.poll(5, TimeUnit.SECONDS));
            // onDestroy is called directly and must end the connection itself, since the late
            // event below must not arrive.
            service.onDestroy();
            Thread.sleep(300);
            server.send("news", "/top", "late");
            assertNull(got.poll(1, TimeUnit.SECONDS));
        } finally {
            server.stop();
        }
    }

    @Test
    public void eventWithoutANameAfterANamedOneIsAMessage() throws Exception {
        // Backlog 1 on the loopback address only; the single connection is served by the thread
        // below.
        ServerSocket raw = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket s = raw.accept()) {
                // Two events: the first names itself news, the second carries only data, so its
                // name must not carry over from the first.
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nConnection: close\r\n\r\nevent: news\ndata: a\n\ndata: b\n\n"
                        .getBytes(StandardCharsets.UTF_8));
                // Keeps the socket open until the client hangs up, so the stream does not end
                // before both events are read.
                s.getInputStream().transferTo(OutputStream.nullOutputStream()); // until the client hangs up
            } catch (IOException e) {
                // the client went away
            }
        }).start();
        SdePushService service = bind();
        try {
            service.connect(new String[] {"http://127.0.0.1:" + raw.getLocalPort() + "/push"}, "s1", "0123456789abcdef");
            // The URL is null because neither event has a url line; the unnamed one arrives as
            // message.
            assertEquals("news|null|a", got.poll(5, TimeUnit.SECONDS));
            assertEquals("message|null|b", got.poll(5, TimeUnit.SECONDS));
        } finally {
            // Disconnecting first makes the client hang up, which ends transferTo and lets the
            // server thread close its socket.
            service.disconnect();
            raw.close();
        }
    }

    @Test
    public void connectionStoppedRightAfterConnectTellsNothing() throws Exception {
        PushServer server = new PushServer(0, "s1", "0123456789abcdef");
        try {
            // A bare connection with no service; the query string carries the session and secret
            // as the server expects them.
            SdePushConnection push = new SdePushConnection(server.url(), null, new Object(), "sessionId=s1&secretValue=x");
            push.setPushConnectionListener(new SdePushConnectionListener() {
                public void onOpen(SdePushConnection connection) {
                    got.add("open");
                }
                public void onMessage(SdePushConnection connection, String id, String event, String url, String message) {
                    got.add(event + "|" + url + "|" + message);
                }
                public void onError(SdePushConnection connection, int errno) {
                }
                public void onClose(SdePushConnection connection) {
                }
            });
            push.connect();
            // A stop right after connect must keep both onOpen and onMessage silent, so nothing
            // lands in got.
            push.disconnect(); // before its network thread has the connection
            assertNull(got.poll(1, TimeUnit.SECONDS));
        } finally {
            server.stop();
        }
    }

    @Test
    public void wrongSecretIsToldToTheListener() throws Exception {
        PushServer server = new PushServer(0, "s1", "0123456789abcdef");
        try {
            // The secret differs from the server's, and the listener hears ERRNO_INVALID_ACCOUNT
            // within five seconds.
            bind().connect(new String[] {server.url()}, "s1", "fedcba9876543210");
            assertEquals("error " + SdePushServiceListener.ERRNO_INVALID_ACCOUNT, got.poll(5, TimeUnit.SECONDS));
        } finally {
            server.stop();
        }
    }
}
