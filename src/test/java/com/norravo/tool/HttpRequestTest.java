/*
 * Drives HttpRequest against a local HttpServer and checks the callbacks it makes, which the
 * NativeCore shadows record. The proxy and timeouts are static settings, so tearDown puts them
 * back after each test while setUp empties the call record. The handler records what each path
 * received and answers by path: /missing with 404, /moved with a 302 to /page, /slow after a 1.5 s
 * pause, any other path with 200 and "hello". The get helper starts a bodiless GET and returns
 * once a header or failure callback is recorded, and failure() reads the first failure back.
 */
package com.norravo.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norravo.Jni;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import nativecore.NativeCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    private HttpServer mServer;
    private String mBase;
    /** What the server saw, by path: the method, the extra headers and the body. */
    private final Map<String, String> mSeen = new ConcurrentHashMap<>();

    @Before
    public void setUp() throws IOException {
        NativeCore.clear();
        // Port 0 lets the system pick a free port, and mBase reads the port back after start.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // With a pool, the 1.5 s sleep for /slow runs on its own thread instead of holding up
        // other exchanges.
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/", this::handle);
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
        HttpRequest.SetProxy("", (short) 0, null, null);
        HttpRequest.SetTimeouts(30000, 30000, 30000, 30000);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // The entry joins method, X-Extra, Proxy-Authorization and body with spaces, and a missing
        // header prints as null, so a GET sent through get() with no body reads "GET 1 null ".
        mSeen.put(path, exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Extra") + " "
                + exchange.getRequestHeaders().getFirst("Proxy-Authorization") + " "
                + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        byte[] body = path.equals("/missing") ? "not here".getBytes() : "hello".getBytes();
        int status = path.equals("/missing") ? 404 : 200;
        if (path.equals("/moved")) {
            exchange.getResponseHeaders().add("Location", "/page");
            status = 302;
        } else if (path.equals("/slow")) {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                return;
            }
        }
        exchange.getResponseHeaders().add("X-Reply", "yes");
        // Giving the length up front produces the Content-Length header that the tests read back
        // as 5.
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Sends a bodiless request as the native core does and waits for its header or failure. */
    private HttpRequest get(String url, long ptr, Boolean redirect) throws Exception {
        // ptr comes back as the first argument of every callback, so each request uses its own
        // number and the recorded calls can be told apart.
        HttpRequest request = HttpRequest.createHttpRequest(url, ptr);
        if (redirect != null) {
            request.setAutoRedirect(redirect);
        }
        // "X-Extra:1" arrives at the server as header value 1, while the "malformed" entry without
        // a colon does not stop the request.
        request.StartReq("GET", 0, new ArrayList<>(Arrays.asList("X-Extra:1", "malformed")));
        request.SendContentFinished();
        // The wait ends on either callback, so the failure tests can use this helper too and read
        // the result through failure().
        assertTrue(Jni.await(() -> !NativeCore.calls("httpHeaderAvaliable").isEmpty()
                || !NativeCore.calls("httpRequestFailed").isEmpty()));
        return request;
    }

    private static String failure() {
        List<NativeCore.Call> failed = NativeCore.calls("httpRequestFailed");
        // Gives "none" when nothing failed, otherwise the first failure as text, for example
        // "httpRequestFailed(7, code)".
        return failed.isEmpty() ? "none" : failed.get(0).toString();
    }

    @Test
    public void getHandsHeadersAndBodyToTheNativeCore() throws Exception {
        HttpRequest request = get(mBase + "/page", 5, null);
        assertEquals("GET 1 null ", mSeen.get("/page"));
        assertEquals("[sendRequestComplete(5)]", NativeCore.calls("sendRequestComplete").toString());
        assertEquals("[httpHeaderAvaliable(5, 5)]", NativeCore.calls("httpHeaderAvaliable").toString());
        // getContentLength and getHeaderFieldInt both give the 5 bytes of "hello" from the
        // Content-Length header.
        assertEquals(5, request.getContentLength());
        assertEquals("yes", request.getHeaderField("X-Reply"));
        assertEquals(5, request.getHeaderFieldInt("Content-Length"));
        assertTrue(request.getHttpHeaders().startsWith("HTTP/1.1 200 OK\r\n"));
        // The JDK server writes the header name as "X-reply", so the raw header text keeps that
        // casing while getHeaderField("X-Reply") above still finds it.
        assertTrue(request.getHttpHeaders().contains("X-reply: yes\r\n"));

        // Three reads of up to 100 bytes give all 5 bytes of "hello", then -1 at the end of the
        // stream, then 0; each arrives as its own readDataComplete, so the test waits until all
        // three are recorded.
        request.readData(100);
        request.readData(100);
        request.readData(100);
        assertTrue(Jni.await(() -> NativeCore.calls("readDataComplete").size() == 3));
        assertEquals("[readDataComplete(5, hello, 5), readDataComplete(5, , -1), readDataComplete(5, , 0)]",
                NativeCore.calls("readDataComplete").toString());
        request.close();
    }

    @Test
    public void postSendsTheContent() throws Exception {
        HttpRequest request = HttpRequest.createHttpRequest(mBase + "/form", 6);
        request.StartReq("POST", 4, null);
        // The body is sent only after sendRequestComplete is recorded, and sendContentComplete
        // then reports the 4 bytes written.
        assertTrue(Jni.await(() -> !NativeCore.calls("sendRequestComplete").isEmpty()));
        request.sendContent("data".getBytes());
        request.SendContentFinished();
        assertTrue(Jni.await(() -> !NativeCore.calls("httpHeaderAvaliable").isEmpty()));
        assertEquals("[sendContentComplete(6, 4)]", NativeCore.calls("sendContentComplete").toString());
        // No extra headers were given here, so X-Extra shows as null, and the body reached the
        // server as "data".
        assertEquals("POST null null data", mSeen.get("/form"));
        request.close();
    }

    @Test
    public void failuresGiveTheirErrorCodes() throws Exception {
        get(mBase + "/missing", 7, null);
        // A 404 is reported as HTTPERR_UNKNOW and not through the header callback.
        assertEquals("httpRequestFailed(7, " + HttpRequest.HTTPERR_UNKNOW + ")", failure());

        NativeCore.clear();
        get("http://meeting.invalid/page", 8, null);
        assertEquals("httpRequestFailed(8, " + HttpRequest.HTTPERR_ADDRERR + ")", failure());

        NativeCore.clear();
        // Short timeouts let the 1.5 s pause of /slow end as HTTPERR_TIMEOUT.
        HttpRequest.SetTimeouts(60000, 1000, 1000, 300);
        get(mBase + "/slow", 9, null);
        assertEquals("httpRequestFailed(9, " + HttpRequest.HTTPERR_TIMEOUT + ")", failure());
    }

    @Test
    public void requestsGoThroughTheProxyWithItsCredentials() throws Exception {
        // The test server acts as the proxy: the request for a host that can't resolve still
        // reaches it, with the path kept and the credentials sent as a Basic Proxy-Authorization
        // header.
        assertTrue(HttpRequest.SetProxy("127.0.0.1", (short) mServer.getAddress().getPort(), "u", "p"));
        get("http://meeting.invalid/proxied", 10, null);
        assertEquals("none", failure());
        assertEquals("GET 1 Basic dTpw ", mSeen.get("/proxied"));
    }

    @Test
    public void redirectsAreFollowedOnlyWhenAsked() throws Exception {
        get(mBase + "/moved", 11, false);
        // With redirects off, the 302 becomes HTTPERR_UNKNOW and /page is never requested; with
        // them on, the same request ends at /page without a failure.
        assertEquals("httpRequestFailed(11, " + HttpRequest.HTTPERR_UNKNOW + ")", failure());
        assertEquals(null, mSeen.get("/page"));

        NativeCore.clear();
        get(mBase + "/moved", 12, true);
        assertEquals("none", failure());
        assertEquals("GET 1 null ", mSeen.get("/page"));
    }
}
