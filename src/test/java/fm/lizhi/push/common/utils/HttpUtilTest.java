/*
 * Checks HttpUtil against a local JDK HttpServer. The blocking calls must answer the body only on
 * 200 and null otherwise. The async client's idle pooled connection must be closed by the
 * connection cleaner, which then shuts down.
 */
package fm.lizhi.push.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import fm.lizhi.push.common.worker.HttpConnectionCleaner;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.nio.conn.PoolingNHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpUtilTest {

    private HttpServer server;
    private String baseUrl;

    /** answers "METHOD body" on /ok, 404 elsewhere; the body leaves some time after the headers */
    @Before
    public void startServer() throws Exception {
        // Port 0 takes a free ephemeral port, read back below into baseUrl.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                try {
                    byte[] answer = (exchange.getRequestMethod() + " "
                            + new String(ByteStreams.toByteArray(exchange.getRequestBody()), "UTF-8")).getBytes("UTF-8");
                    boolean ok = exchange.getRequestURI().getPath().equals("/ok");
                    // Length -1 tells the JDK server that a 404 has no body.
                    exchange.sendResponseHeaders(ok ? 200 : 404, ok ? answer.length : -1);
                    OutputStream body = exchange.getResponseBody();
                    // Flushing sends the headers first and the body follows 50 ms later, so
                    // clients must wait for the body and not return on headers.
                    body.flush();
                    if (ok) {
                        Thread.sleep(50);
                        body.write(answer);
                    }
                    body.close();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void blockingCallsAnswerTheBodyOn200Only() {
        // No body was sent, so the echo is the method and a trailing space.
        assertEquals("GET ", HttpUtil.httpGet(baseUrl + "/ok", 3000));
        assertEquals("POST push body", HttpUtil.httpPost(baseUrl + "/ok", "push body", 3000));
        // This httpGet overload carries a body, and the test expects it to be sent as a POST.
        assertEquals("POST <push>hello</push>", HttpUtil.httpGet(baseUrl + "/ok", "<push>hello</push>", 3000));
        assertNull(HttpUtil.httpGet(baseUrl + "/missing", 3000));
        assertNull(HttpUtil.httpPost(baseUrl + "/missing", "push body", 3000));
    }

    @Test
    public void asyncClientFetchesAndCleanerClosesIdleConnections() throws Exception {
        HttpUtil.HttpAsyncClientWrapper wrapper = HttpUtil.createAndStartHttpAsyncClientWrapper(4, 3, 0);
        // A null callback is passed; get() blocks until the response arrives.
        assertEquals("GET ", EntityUtils.toString(wrapper.getClient().execute(new HttpGet(baseUrl + "/ok"), null).get().getEntity()));
        PoolingNHttpClientConnectionManager pool = wrapper.getConnectionManager();
        // Polls up to 100 times at 20 ms until the used connection goes back to the pool as
        // available.
        for (int i = 0; i < 100 && pool.getTotalStats().getAvailable() == 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(1, pool.getTotalStats().getAvailable());

        HttpConnectionCleaner cleaner = HttpUtil.createAndStartHttpConnectionCleaner(wrapper, 1, 0, "test-cleaner", "test.cleaner");
        // Polls up to 5 s for the cleaner to close the idle connection.
        for (int i = 0; i < 100 && pool.getTotalStats().getAvailable() != 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, pool.getTotalStats().getAvailable());
        cleaner.shutdown();
        // The cleaner thread must end within 3 s of shutdown.
        cleaner.join(3000);
        assertFalse(cleaner.isAlive());
        wrapper.getClient().close();
    }
}
