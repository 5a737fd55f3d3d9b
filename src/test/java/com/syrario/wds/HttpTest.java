/*
 * Drives MainGameActivity.JavaCallback_ProcessHttpRequest against a local HttpServer and checks
 * two sides: what the server recorded in received, and what the engine was told, read back from
 * the "UnrealEngine3" log through engineCalls. Each test launches the game after the server starts
 * and clears the log. It then sends requests and runs the main looper in awaitEngine until the
 * expected NativeCallback lines appear. The request number given as the last argument comes back
 * as the last word of the engine's response line, which is how tests match answers to requests.
 */
package com.syrario.wds;

import static com.syrario.wds.GameStart.engineCalls;
import static com.syrario.wds.GameStart.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The engine's HTTP requests, against a server on 127.0.0.1. The shutdown that OnDestroy
 * sets lasts for the process, so that test runs last (by name).
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HttpTest {
    private HttpServer server;
    /**
     * Synchronized because the server's handler adds to it from its own threads while the test
     * thread reads it.
     */
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private MainGameActivity activity;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; url reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // One line per request: verb, URI with its query, the X-Game header and the body text,
            // so a test can compare whole requests as one list.
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("X-Game") + " " + body);
            byte[] reply = ("reply to " + exchange.getRequestMethod()).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Server", "test");
            // A HEAD reply carries no body, so -1 tells the server none follows and the write
            // below is skipped.
            boolean head = exchange.getRequestMethod().equals("HEAD");
            // Length 0 makes the server send the body chunked, with no Content-Length.
            exchange.sendResponseHeaders(201, head ? -1 : exchange.getRequestURI().getPath().startsWith("/chunked") ? 0 : reply.length);
            if (!head) {
                exchange.getResponseBody().write(reply);
            }
            exchange.close();
        });
        server.start();
        // The log is cleared after launch so engineCalls lists only the calls that this test
        // causes.
        activity = launch();
        ShadowLog.reset();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * The X-Game value "v" plus the number shows on the server side which request arrived, and the
     * same number is the id the engine gets back.
     */
    boolean request(String path, String verb, String body, int number) {
        return activity.JavaCallback_ProcessHttpRequest(url(path), verb, body.getBytes(StandardCharsets.UTF_8),
                new String[] {"X-Game"}, new String[] {"v" + number}, number);
    }

    /** Runs the main looper until the engine has heard a call that matches, for up to 10 s. */
    static void awaitEngine(Predicate<List<String>> done) throws InterruptedException {
        // 500 rounds of 20 ms give the 10 s limit; on timeout the loop ends without failing,
        // leaving that to the assertion that follows.
        for (int i = 0; i < 500 && !done.test(engineCalls()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static long responses() {
        return engineCalls().stream().filter(c -> c.startsWith("NativeCallback_ProcessHttpResponse")).count();
    }

    @Test
    public void aFailedRequestClearsTheQueue() throws Exception {
        int closedPort;
        // Binding to port 0 and closing the socket at once yields a local port with nothing
        // listening, so the connection is refused.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        assertTrue(activity.JavaCallback_ProcessHttpRequest("http://127.0.0.1:" + closedPort + "/", "GET", new byte[0], new String[0], new String[0], 1));
        // Queued behind the failing request; received stays empty, so it is dropped unsent.
        assertTrue(request("/queued", "GET", "", 2));
        awaitEngine(calls -> StartupTest.logs("logger_ExampleStudio").contains("#### Error: HTTPRequest failed"));
        assertTrue(StartupTest.logs("logger_ExampleStudio").contains("#### Error: HTTPRequest failed"));
        // The failed request and the one dropped with it each reach the engine with status 0.
        assertEquals(List.of("NativeCallback_ProcessHttpResponse 0 [] [] null 1", "NativeCallback_ProcessHttpResponse 0 [] [] null 2"), engineCalls());
        assertTrue(received.isEmpty());

        // The queue is empty again, so the next request goes out at once.
        assertTrue(request("/after", "GET", "", 3));
        // Three in all: the two failures with status 0 plus this one.
        awaitEngine(calls -> responses() == 3);
        assertEquals(List.of("GET /after v3 "), received);
    }

    @Test
    public void eachVerbGoesOutInOrderWithItsHeadersAndBody() throws Exception {
        String[] verbs = {"GET", "POST", "PUT", "DELETE", "OPTIONS", "TRACE", "HEAD", "MKCOL"};
        for (int i = 0; i < verbs.length; i++) {
            assertTrue(request("/r" + i, verbs[i], "body" + i, i + 1));
        }
        awaitEngine(calls -> responses() == verbs.length);
        // Bodies reach the server for POST and PUT; the other verbs arrive with none although a
        // body was passed for each.
        assertEquals(List.of("GET /r0 v1 ", "POST /r1 v2 body1", "PUT /r2 v3 body2", "DELETE /r3 v4 ",
                "OPTIONS /r4 v5 ", "TRACE /r5 v6 ", "HEAD /r6 v7 ", "MKCOL /r7 v8 "), received);
        List<String> answers = new ArrayList<>();
        for (String call : engineCalls()) {
            if (call.startsWith("NativeCallback_ProcessHttpResponse")) {
                // The last word of a response line is the request number, so the list shows
                // answers come back in request order.
                answers.add(call.substring(call.lastIndexOf(' ') + 1));
            }
        }
        assertEquals(List.of("1", "2", "3", "4", "5", "6", "7", "8"), answers);
    }

    @Test
    public void getHandsTheResponseToTheEngine() throws Exception {
        // A request with no body at all (null) goes out too.
        assertTrue(activity.JavaCallback_ProcessHttpRequest(url("/hello?x=1"), "GET", null, new String[] {"X-Game"}, new String[] {"v7"}, 7));
        awaitEngine(calls -> responses() == 1);
        assertEquals(List.of("GET /hello?x=1 v7 "), received);
        List<String> calls = engineCalls();
        // 12 is the byte length of "reply to GET", the reply the handler built; it appears twice,
        // followed by request number 7.
        assertTrue(calls.contains("NativeCallback_ProcessReveiveResponse 12 12 7"));
        String response = calls.get(calls.size() - 1);
        assertTrue(response, response.startsWith("NativeCallback_ProcessHttpResponse 201 ["));
        // HttpServer may send the header name as "X-server" rather than as written, so both
        // spellings pass.
        assertTrue(response, response.contains("X-server") || response.contains("X-Server"));
        assertTrue(response, response.endsWith("] reply to GET 7"));

        // A chunked reply has no length: its body is read whole, then handed on.
        assertTrue(request("/chunked", "GET", "", 8));
        awaitEngine(c -> responses() == 2);
        // The chunked reply still reports the length 12 once its body is read whole.
        assertTrue(engineCalls().contains("NativeCallback_ProcessReveiveResponse 12 12 8"));
        assertTrue(engineCalls().get(engineCalls().size() - 1).endsWith("] reply to GET 8"));
    }

    @Test
    public void unknownVerbIsRefused() {
        // BREW is refused: the call returns false and nothing reaches the server, while MKCOL
        // above is sent.
        assertFalse(request("/", "BREW", "", 1));
        assertTrue(received.isEmpty());
    }

    @Test
    public void zzAfterDestroyResponsesAreNoLongerHandedOn() throws Exception {
        UE3JavaHttpRequestHandler.Instance.OnDestroy();
        assertTrue(request("/late", "GET", "", 9));
        awaitEngine(calls -> received.size() == 1 && calls.contains("NativeCallback_ProcessReveiveResponse 12 12 9"));
        // The pause and extra looper run give a late response time to be posted, so a zero count
        // shows it was withheld, not just slow.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, responses());
    }
}
