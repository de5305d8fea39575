/*
 * Runs RemoteInfoTask against a local HttpServer. The server returns the status and body that each
 * case sets, and the task's callbacks record what they get in a list. fetch starts the task, waits
 * for its background work to end, then idles the main looper so the callbacks run before the
 * assertions.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * A SHOUTcast-like server on loopback answers /7.html with whatever the case sets.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteInfoTaskTest {

    private HttpServer server;
    private String station;
    /**
     * The server thread reads these values and the test thread writes them, so they are volatile.
     */
    private volatile int status;
    private volatile String body;

    /**
     * Results and errors go into one list in the order they arrive, which lets a case check that
     * an error comes before the empty result.
     */
    private final List<Object> calls = new ArrayList<Object>();

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back when the station URL is
        // built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] bytes = body.getBytes("UTF-8");
                exchange.sendResponseHeaders(status, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        // The URL ends in /stream, but the server only answers /7.html, so a parsed result shows
        // the task fetched that page from the same host and port.
        station = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void fetch() throws Exception {
        // One case calls fetch twice, so the list is cleared before each run.
        calls.clear();
        RemoteInfoTask task = new RemoteInfoTask(new RemoteInfoTask.DownloadListener() {
            @Override
            public void onResult(ListenerStats stats) {
                calls.add(stats);
            }

            @Override
            public void onError(String source, int code) {
                calls.add(source + " " + code);
            }
        });
        task.execute(station);
        // get blocks until the background work is done; the main-looper idle then delivers the
        // callbacks.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void parsesTheSevenFieldsOfTheStationsStats() throws Exception {
        status = 200;
        // The six numbers are read in order, and the song title is everything after the sixth
        // comma, including its own comma.
        body = "<html><body>12,1,40,100,9,128,Artist - Song, live</body></html>";
        fetch();
        assertEquals(1, calls.size());
        ListenerStats stats = (ListenerStats) calls.get(0);
        assertEquals(12, stats.currentListeners);
        assertEquals(1, stats.online);
        assertEquals(40, stats.peakListeners);
        assertEquals(100, stats.maxListeners);
        assertEquals(9, stats.uniqueListeners);
        assertEquals(128, stats.bitrate);
        assertEquals("Artist - Song, live", stats.getSongTitle());
    }

    @Test
    public void reportsAPageThatIsNotStatsAndABadStatusThenGivesEmptyStats() throws Exception {
        status = 200;
        body = "<html><body><h1>SHOUTcast Administrator</h1></body></html>";
        fetch();
        // A page without the stats reports -1 with the station URL, and a result with the shared
        // empty stats instance follows it.
        assertEquals(station + " -1", calls.get(0));
        assertSame(ListenerStats.empty(), calls.get(1));

        status = 404;
        body = "not found";
        fetch();
        // A 404 reports -3 instead, again followed by the empty stats.
        assertEquals(station + " -3", calls.get(0));
        assertSame(ListenerStats.empty(), calls.get(1));
    }
}
