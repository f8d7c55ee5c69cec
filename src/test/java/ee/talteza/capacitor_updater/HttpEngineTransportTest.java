package ee.talteza.capacitor_updater;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.http.HttpException;
import android.net.http.NetworkException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HttpEngineTransportTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so every test gets its own server and transport.
     */
    private final MockWebServer server = new MockWebServer();
    private Http3.Transport transport;

    @Before
    public void setUp() throws IOException {
        // Port 0 picks a free port; the server listens only on the loopback address.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // Because create runs here, every test starts with the storage directory already made; the
        // two create tests rely on that.
        transport = HttpEngineTransport.create(context, new Logger("test"));
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    /** An OkHttpClient that runs every call through the transport, as its caller installs it. */
    private OkHttpClient client(int connectTimeoutMs, int readTimeoutMs) {
        // The interceptor never calls chain.proceed, so OkHttp's own connection and redirect
        // handling are skipped and the transport alone produces the response, with the client's
        // timeouts passed through the chain.
        return new OkHttpClient.Builder()
            .connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
            .readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
            .addInterceptor(chain -> transport.execute(
                chain.request(), chain.connectTimeoutMillis(), chain.readTimeoutMillis(), chain.call()))
            .build();
    }

    private Response get(String url) throws IOException {
        // Ten seconds each, so only tests that pass tighter values to client hit a timeout.
        return client(10000, 10000).newCall(new Request.Builder().url(url).build()).execute();
    }

    /** Accepts one connection, writes reply, and counts down once the client closes it. */
    private static ServerSocket serveUntilClosed(String reply, CountDownLatch closed) throws IOException {
        // Port 0 picks a free port and the backlog of 1 suits the single accepted connection.
        ServerSocket serverSocket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (Socket socket = serverSocket.accept()) {
                socket.getOutputStream().write(reply.getBytes(UTF_8));
                InputStream in = socket.getInputStream();
                // Reading until -1 is how the test sees the client close its end; the bytes
                // themselves are not checked.
                while (in.read() != -1) {
                    // the request, then nothing until the client closes
                }
            } catch (IOException ignored) {
                // a reset is a close too
            }
            // This also runs after any IOException, including one from accept, so the latch shows
            // the serving thread ended; tests await it while the socket is still open.
            closed.countDown();
        }).start();
        return serverSocket;
    }

    @Test
    public void createMakesTheStorageDirectoryAndWorksTwice() {
        File dir = new File(context.getNoBackupFilesDir(), HttpEngineTransport.STORAGE_DIR);
        // The directory exists only because setUp already called create.
        assertTrue(dir.isDirectory());
        // A second create over the existing directory must not throw.
        HttpEngineTransport.create(context, new Logger("test"));
    }

    @Test
    public void createFailsNamingThePathWhenAFileStandsThere() throws IOException {
        File dir = new File(context.getNoBackupFilesDir(), HttpEngineTransport.STORAGE_DIR);
        // Swaps the directory made in setUp for a plain file at the same path, so create has
        // nowhere to store and must fail.
        assertTrue(dir.delete() && dir.createNewFile());
        IllegalStateException error = assertThrows(IllegalStateException.class,
            () -> HttpEngineTransport.create(context, new Logger("test")));
        assertTrue(error.getMessage().contains(dir.getAbsolutePath()));
    }

    @Test
    public void getReturnsTheResponseAndLogsItsProtocol() throws Exception {
        // A custom reason phrase and a repeated header check that status text and every header
        // value come through.
        server.enqueue(new MockResponse().setStatus("HTTP/1.1 201 Made")
            .addHeader("Content-Type", "text/plain").addHeader("X-Two", "a").addHeader("X-Two", "b")
            .setBody("hello"));
        Request request = new Request.Builder().url(server.url("/a")).header("X-Test", "1")
            .post(RequestBody.create("ignored", null)).build();
        try (Response response = client(10000, 10000).newCall(request).execute()) {
            RecordedRequest recorded = server.takeRequest();
            assertEquals("GET", recorded.getMethod());
            assertEquals("1", recorded.getHeader("X-Test"));
            assertEquals(0, recorded.getBodySize());
            assertEquals(201, response.code());
            assertEquals("Made", response.message());
            assertEquals(Arrays.asList("a", "b"), response.headers("X-Two"));
            // The stub reports OkHttp's protocol string, http/1.1 here, which protocolFor maps
            // back to HTTP_1_1.
            assertEquals(okhttp3.Protocol.HTTP_1_1, response.protocol());
            assertEquals("text/plain", response.body().contentType().toString());
            // Five is the Content-Length that MockWebServer sets for the body hello.
            assertEquals(5, response.body().contentLength());
            assertEquals("hello", response.body().string());
        }
        // The first line under the Http3 tag is the protocol log, which must name the requested
        // URL.
        assertTrue(ShadowLog.getLogsForTag("Http3").get(0).msg.contains(server.url("/a").toString()));
    }

    @Test
    public void unparseableContentLengthIsUnknown() throws IOException {
        // 12a is not a number, so the body length is unknown (-1); DISCONNECT_AT_END ends the body
        // by closing the connection instead.
        server.enqueue(new MockResponse().setBody("hello").setHeader("Content-Length", "12a")
            .setSocketPolicy(SocketPolicy.DISCONNECT_AT_END));
        try (Response response = get(server.url("/").toString())) {
            assertEquals(-1, response.body().contentLength());
        }
    }

    @Test
    public void redirectsAreFollowedToTheFinalUrl() throws IOException {
        // The relative Location /b is resolved against the request URL before it is followed, so
        // the final request URL is the server's /b.
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "/b"));
        server.enqueue(new MockResponse().setBody("done"));
        try (Response response = get(server.url("/a").toString())) {
            assertEquals(server.url("/b"), response.request().url());
            assertEquals("done", response.body().string());
        }
    }

    @Test
    public void aRejectedRedirectFailsTheCall() {
        // An ftp target is refused by the redirect rules, and the resulting error names it.
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "ftp://b.test/x"));
        IOException error = assertThrows(IOException.class, () -> get(server.url("/a").toString()));
        assertTrue(error.getMessage().contains("ftp://b.test/x"));
    }

    @Test
    public void engineFailuresBecomeJavaNetExceptions() throws IOException {
        int port;
        // Binding and closing a socket yields a port that was free a moment ago and now has no
        // listener, so connecting is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        IOException refused = assertThrows(ConnectException.class, () -> get("http://127.0.0.1:" + port + "/"));
        // The translated exception keeps the engine's NetworkException as its cause.
        assertTrue(refused.getCause() instanceof NetworkException);
        // The .invalid top-level domain is reserved and never resolves.
        assertThrows(UnknownHostException.class, () -> get("http://nothing.invalid/"));
    }

    @Test
    public void networkErrorMapsEachGroupAndKeepsTheCause() {
        Throwable cause = new Throwable("engine");
        // Pairs of engine error code and the exact exception class expected; getClass is compared,
        // so a subclass would fail.
        Object[][] cases = {
            {NetworkException.ERROR_HOSTNAME_NOT_RESOLVED, UnknownHostException.class},
            {NetworkException.ERROR_CONNECTION_REFUSED, ConnectException.class},
            {NetworkException.ERROR_CONNECTION_TIMED_OUT, SocketTimeoutException.class},
            {NetworkException.ERROR_QUIC_PROTOCOL_FAILED, SocketException.class},
            {NetworkException.ERROR_OTHER, IOException.class},
        };
        for (Object[] c : cases) {
            IOException error = HttpEngineTransport.networkError((Integer) c[0], "m", cause);
            assertEquals(c[1], error.getClass());
            assertSame(cause, error.getCause());
        }
        // An HttpException that is not a NetworkException is still wrapped, with itself as the
        // cause.
        HttpException plain = new HttpException("plain", null);
        assertSame(plain, HttpEngineTransport.translate(plain).getCause());
    }

    @Test
    public void headerWaitBudgetIsTheCappedSumOrNone() {
        // 15000 + 15000 gives 30000; 400000 + 400000 is cut to MAX_HEADER_WAIT_MS; a zero or
        // negative timeout on either side gives 0, which the test name calls none.
        assertEquals(30000, HttpEngineTransport.headerWaitBudgetMs(15000, 15000));
        assertEquals(HttpEngineTransport.MAX_HEADER_WAIT_MS, HttpEngineTransport.headerWaitBudgetMs(400000, 400000));
        assertEquals(0, HttpEngineTransport.headerWaitBudgetMs(0, 15000));
        assertEquals(0, HttpEngineTransport.headerWaitBudgetMs(15000, -1));
    }

    @Test
    public void headerAndBodyWaitsTimeOut() throws IOException {
        // NO_RESPONSE takes the request and never answers, so with 100 ms timeouts the header wait
        // runs out.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        String url = server.url("/slow").toString();
        SocketTimeoutException headers = assertThrows(SocketTimeoutException.class,
            () -> client(100, 100).newCall(new Request.Builder().url(url).build()).execute());
        assertEquals("HttpEngine timeout waiting for response headers from " + url, headers.getMessage());

        // Headers arrive at once but the body waits 3 s, far beyond the 200 ms read timeout, while
        // the 10 s connect timeout keeps the header wait long.
        server.enqueue(new MockResponse().setBody("late").setBodyDelay(3, TimeUnit.SECONDS));
        try (Response response = client(10000, 200).newCall(new Request.Builder().url(server.url("/")).build()).execute()) {
            SocketTimeoutException body = assertThrows(SocketTimeoutException.class, () -> response.body().string());
            assertEquals("HttpEngine read timeout", body.getMessage());
        }
    }

    @Test
    public void aHeaderWaitRightAfterActivityStalls() throws IOException {
        // A first request that completes leaves the engine recently active before the silent
        // second one.
        server.enqueue(new MockResponse().setBody("ok"));
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        try (Response response = get(server.url("/").toString())) {
            assertEquals("ok", response.body().string());
        }
        long start = System.nanoTime();
        assertThrows(Http3.EngineStalledException.class, () -> get(server.url("/").toString()));
        // With 10 s timeouts the header budget would be 20 s, so ending within 5 s shows the stall
        // rule fired rather than the timeout.
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(5));
    }

    @Test
    public void cancellingTheCallEndsTheWaitAndTheEngineRequest() throws Exception {
        CountDownLatch closed = new CountDownLatch(1);
        // The server never replies, so the call stays in its header wait until cancelled.
        try (ServerSocket silent = serveUntilClosed("", closed)) {
            Call call = client(10000, 10000).newCall(
                new Request.Builder().url("http://127.0.0.1:" + silent.getLocalPort() + "/").build());
            // Cancels from another thread after 300 ms; OkHttp's message for a cancelled call is
            // Canceled.
            Executors.newSingleThreadScheduledExecutor().schedule(call::cancel, 300, TimeUnit.MILLISECONDS);
            IOException error = assertThrows(IOException.class, call::execute);
            assertEquals("Canceled", error.getMessage());
            // The latch proves the engine request dropped its connection too, not just that the
            // caller stopped waiting.
            assertTrue(closed.await(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void closingABodyEarlyCancelsTheEngineRequest() throws Exception {
        CountDownLatch closed = new CountDownLatch(1);
        // Content-Length promises 100000 bytes but only 5 are sent, so the body stays open after
        // reading them.
        String reply = "HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\nhello";
        try (ServerSocket partial = serveUntilClosed(reply, closed)) {
            Response response = get("http://127.0.0.1:" + partial.getLocalPort() + "/");
            assertEquals("hello", response.body().source().readUtf8(5));
            // Closing with bytes still owed must cancel the engine request, which the server sees
            // as a close.
            response.close();
            assertTrue(closed.await(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void anInterruptedCallerGetsInterruptedIoAndKeepsTheFlag() {
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        // The flag is set before the call so the transport's wait sees it at once.
        Thread.currentThread().interrupt();
        assertThrows(InterruptedIOException.class, () -> get(server.url("/").toString()));
        // Thread.interrupted both checks the flag survived and clears it, so later tests on this
        // thread do not inherit it.
        assertTrue(Thread.interrupted());
    }
}
