/*
 * Runs plain GET requests through an Android HttpEngine and hands the caller a blocking OkHttp
 * Response. execute builds a UrlRequest whose callbacks go to an EngineCall, which puts each
 * callback event on a queue on the single callback thread. The caller thread first takes the
 * response-started event, within a budget derived from its timeouts, then pulls body chunks
 * through a BodyStream. Every callback stamps a Liveness that all requests of one transport share,
 * so silence after recent engine activity cancels a wait long before its timeout. Engine network
 * errors become java.net exception types.
 */
package ee.talteza.capacitor_updater;

import android.content.Context;
import android.net.http.HttpEngine;
import android.net.http.HttpException;
import android.net.http.NetworkException;
import android.net.http.UrlRequest;
import android.net.http.UrlResponseInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Okio;

/**
 * Transport backed by {@code android.net.http.HttpEngine} (QUIC and HTTP/2
 * enabled). HttpEngine reports progress through callbacks; this class bridges
 * them to blocking OkHttp {@link Response} objects and cancels requests that
 * stop making progress.
 */
final class HttpEngineTransport implements Http3.Transport {

    /** Subdirectory of noBackupFilesDir used as the engine's storage path. */
    static final String STORAGE_DIR = "capgo_httpengine";
    /** HTTP cache size (bytes). */
    private static final long STORAGE_BYTES = 1024 * 1024L;
    /** Poll granularity for the stall checks while waiting on / draining the body. */
    private static final long POLL_MS = 50;
    /**
     * Size of the one direct buffer that each body stream reuses for every engine read.
     */
    private static final int READ_BUFFER_BYTES = 32 * 1024;
    /** Cap on the total header-wait budget, whatever connect/read timeouts the caller configured. */
    static final long MAX_HEADER_WAIT_MS = 10 * 60 * 1000L;

    // Engine activity shared by all calls of this transport, used for stall detection.
    private final Liveness liveness = new Liveness();
    /**
     * Built once in create and shared by every request; the transport has no call that shuts it
     * down.
     */
    private final HttpEngine engine;
    private final Executor callbackExecutor;

    private HttpEngineTransport(HttpEngine engine, Executor callbackExecutor) {
        this.engine = engine;
        this.callbackExecutor = callbackExecutor;
    }

    /**
     * Builds the engine and its callback thread, and throws IllegalStateException when the storage
     * directory is missing and mkdirs fails.
     */
    static Http3.Transport create(Context context, Logger logger) {
        File storageDir = new File(context.getNoBackupFilesDir(), STORAGE_DIR);
        // mkdirs returns false when the directory already exists, so the isDirectory check must
        // come first or a second start would throw.
        if (!storageDir.isDirectory() && !storageDir.mkdirs()) {
            throw new IllegalStateException(
                "cannot create " + storageDir.getAbsolutePath());
        }
        // The disk cache is limited to STORAGE_BYTES (1 MiB) under the storage path, with QUIC and
        // HTTP/2 switched on.
        HttpEngine engine = new HttpEngine.Builder(context)
            .setStoragePath(storageDir.getAbsolutePath())
            .setEnableHttpCache(HttpEngine.Builder.HTTP_CACHE_DISK_NO_HTTP, STORAGE_BYTES)
            .setEnableQuic(true)
            .setEnableHttp2(true)
            .build();
        // Single daemon thread that receives the engine callbacks; they only
        // hand small events over to the waiting caller.
        ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "capgo-httpengine");
            // A daemon thread does not hold the process open, because nothing ever shuts this
            // executor down.
            thread.setDaemon(true);
            return thread;
        });
        return new HttpEngineTransport(engine, executor);
    }

    /**
     * Blocks until response headers arrive, then returns a Response whose body streams from the
     * engine. The stall threshold is fixed at 500 ms, and the Liveness passed in is shared with
     * every other call on this transport.
     */
    @Override
    public Response execute(Request request, int connectTimeoutMs, int readTimeoutMs, Call okCall) throws IOException {
        EngineCall call = new EngineCall(request.url().toString(), okCall, liveness, 500L);
        UrlRequest.Builder builder = engine.newUrlRequestBuilder(
            request.url().toString(), callbackExecutor, call
        );
        // The method is always GET and any request body is ignored; only the URL and headers are
        // sent.
        builder.setHttpMethod("GET");
        Headers requestHeaders = request.headers();
        for (int i = 0; i < requestHeaders.size(); i++) {
            builder.addHeader(requestHeaders.name(i), requestHeaders.value(i));
        }
        // start must run before awaitResponse and bodyStream, because cancel and BodyStream.read
        // use the request stored here.
        call.start(builder.build());

        // With connect and read timeouts of 15000 ms each, the header wait is 30000 ms. A budget
        // of 0 means the wait ends only on an event, a stall, interruption or cancellation of
        // okCall.
        UrlResponseInfo info = call.awaitResponse(headerWaitBudgetMs(connectTimeoutMs, readTimeoutMs));
        String negotiated = info.getNegotiatedProtocol();
        Http3.logProtocol("HttpEngine", negotiated, request.url(), info.getHttpStatusCode());

        // Headers are taken from the final hop's UrlResponseInfo, so after a redirect they belong
        // to the last response.
        Headers responseHeaders = Http3.responseHeaders(info.getHeaders().getAsList());
        String contentTypeHeader = responseHeaders.get("Content-Type");
        String contentLengthHeader = responseHeaders.get("Content-Length");
        // -1 tells OkHttp the length is unknown. This is the value kept for a missing header or
        // one like "12a".
        long contentLength = -1L;
        if (contentLengthHeader != null) {
            try {
                contentLength = Long.parseLong(contentLengthHeader.trim());
            } catch (NumberFormatException ignored) {
                // unparseable -> unknown length
            }
        }
        String reason = info.getHttpStatusText();
        // Report the URL the final response came from after redirects.
        Request responseRequest = request;
        // When redirects were followed, getUrl differs from the request URL. An unparseable final
        // URL leaves the original request in place.
        String finalUrl = info.getUrl();
        if (finalUrl != null && !finalUrl.equals(request.url().toString())) {
            HttpUrl parsed = HttpUrl.parse(finalUrl);
            if (parsed != null) {
                responseRequest = request.newBuilder().url(parsed).build();
            }
        }

        // The body is not read here. Bytes are fetched only when the caller reads the returned
        // body, and each read waits at most readTimeoutMs.
        InputStream body = call.bodyStream(readTimeoutMs);
        return new Response.Builder()
            .request(responseRequest)
            .protocol(Http3.protocolFor(negotiated))
            .code(info.getHttpStatusCode())
            .message(reason == null ? "" : reason)
            .headers(responseHeaders)
            .body(ResponseBody.create(
                Okio.buffer(Okio.source(body)),
                contentTypeHeader != null ? MediaType.parse(contentTypeHeader) : null,
                contentLength
            ))
            .build();
    }

    /**
     * Map a HttpEngine failure onto the IOException subtypes the download
     * pipeline already classifies. A DNS failure becomes an
     * UnknownHostException; refused connections become ConnectException,
     * timeouts SocketTimeoutException and other connection failures
     * SocketException.
     */
    static IOException translate(HttpException e) {
        // Only NetworkException has an error code. Any other HttpException keeps its message and
        // cause inside a generic IOException.
        if (!(e instanceof NetworkException)) {
            return new IOException("HttpEngine request failed: " + e.getMessage(), e);
        }
        return networkError(((NetworkException) e).getErrorCode(), e.getMessage(), e);
    }

    /**
     * Maps an engine error code to the IOException subtype for that kind of failure. Codes not
     * listed, QUIC failures excepted, fall to a plain IOException that still carries the cause.
     */
    static IOException networkError(
        int errorCode,
        String message,
        Throwable cause
    ) {
        String detail = "HttpEngine request failed: " + message;
        IOException result;
        switch (errorCode) {
            case NetworkException.ERROR_HOSTNAME_NOT_RESOLVED:
                result = new UnknownHostException(detail);
                break;
            case NetworkException.ERROR_INTERNET_DISCONNECTED:
            case NetworkException.ERROR_NETWORK_CHANGED:
            case NetworkException.ERROR_CONNECTION_CLOSED:
            case NetworkException.ERROR_CONNECTION_RESET:
            case NetworkException.ERROR_ADDRESS_UNREACHABLE:
            case NetworkException.ERROR_QUIC_PROTOCOL_FAILED:
                result = new SocketException(detail);
                break;
            case NetworkException.ERROR_TIMED_OUT:
            case NetworkException.ERROR_CONNECTION_TIMED_OUT:
                result = new SocketTimeoutException(detail);
                break;
            case NetworkException.ERROR_CONNECTION_REFUSED:
                result = new ConnectException(detail);
                break;
            default:
                // Any other error stays a plain IOException.
                return new IOException(detail, cause);
        }
        // These exception types are built from a message only, so the cause is attached afterwards
        // and only when one was given.
        if (cause != null) {
            result.initCause(cause);
        }
        return result;
    }

    /**
     * Budget for waiting on response headers: connect + read timeout, capped
     * at MAX_HEADER_WAIT_MS. 0 = unbounded, used when either timeout is not
     * positive.
     */
    static long headerWaitBudgetMs(int connectTimeoutMs, int readTimeoutMs) {
        // A 0 or negative value for either timeout disables the header deadline entirely, rather
        // than making it shorter.
        if (connectTimeoutMs <= 0 || readTimeoutMs <= 0) {
            return 0;
        }
        // The long casts keep the sum from overflowing int. 400000 + 400000 ms gives 800000, which
        // the cap cuts to 600000.
        return Math.min(MAX_HEADER_WAIT_MS, (long) connectTimeoutMs + (long) readTimeoutMs);
    }

    /** Time of the last engine callback, written on the callback thread and read by the caller. */
    static final class Liveness {
        /**
         * seen separates "no callback yet" from a real timestamp, since lastNanos starts at 0 and
         * nanoTime values have no fixed origin.
         */
        private volatile boolean seen;
        private final AtomicLong lastNanos = new AtomicLong();

        /**
         * The timestamp is written before the flag, so a reader that sees seen as true also reads
         * a timestamp from a callback.
         */
        void mark() {
            lastNanos.set(System.nanoTime());
            seen = true;
        }

        boolean seen() {
            return seen;
        }

        long lastNanos() {
            return lastNanos.get();
        }
    }

    // ------------------------------------------------------------------
    // Per-request callback -> blocking read bridge.
    //
    // HttpEngine delivers its callbacks on callbackExecutor; they are handed
    // to the waiting caller thread through a queue.
    // ------------------------------------------------------------------

    static final class EngineCall implements UrlRequest.Callback {
        /**
         * Event types placed on the queue: response started, one body read finished, or a failure
         * that was already translated.
         */
        private static final class Started {
            final UrlResponseInfo info;

            Started(UrlResponseInfo info) { this.info = info; }
        }

        private static final class ReadDone {
            final ByteBuffer buffer;

            ReadDone(ByteBuffer buffer) { this.buffer = buffer; }
        }

        private static final class Failed {
            final IOException error;

            Failed(IOException error) { this.error = error; }
        }

        /**
         * Marker for a body that arrived in full; it is compared by identity.
         */
        private static final Object SUCCEEDED = new Object();

        /**
         * Unbounded, so offer in the callbacks never blocks or drops an event, and the callback
         * thread is never held up by the caller.
         */
        private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        private final String url;
        private final Call call;
        /** Latest engine activity, read by {@link #checkStall}. */
        private final Liveness liveness;
        /** Silence after which a request counts as stalled. */
        private final long stallNanos;
        private volatile UrlRequest request;
        /** URL of the current hop, advanced along the redirect chain. */
        private volatile String currentUrl;
        /**
         * Redirect rejection stashed by onRedirectReceived, surfaced on
         * onCanceled. Null = a plain cancel.
         */
        private volatile IOException redirectError;

        /**
         * Uses a private Liveness that no other call shares, with the same 500 ms stall threshold
         * that execute passes.
         */
        EngineCall(String url, Call call) {
            this(url, call, new Liveness(), 500L);
        }

        EngineCall(String url, Call call, Liveness liveness, long stallMs) {
            this.url = url;
            this.currentUrl = url;
            this.call = call;
            this.liveness = liveness;
            this.stallNanos = TimeUnit.MILLISECONDS.toNanos(stallMs);
        }

        void start(UrlRequest request) {
            this.request = request;
            request.start();
        }

        // A hop rejected by Http3.redirectError cancels the request; the
        // rejection surfaces from onCanceled. Accepted hops are followed.
        @Override
        public void onRedirectReceived(UrlRequest request, UrlResponseInfo info, String newLocationUrl) {
            // A redirect counts as activity, so a long redirect chain does not look like a stall.
            liveness.mark();
            // Each hop is checked against the hop before it, not against the first URL, because
            // currentUrl moves forward along the chain.
            IOException rejection = Http3.redirectError(currentUrl, newLocationUrl);
            if (rejection != null) {
                redirectError = rejection;
                // Cancelling does not throw here. The rejection is delivered when the engine later
                // calls onCanceled.
                request.cancel();
                return;
            }
            currentUrl = newLocationUrl;
            request.followRedirect();
        }

        @Override
        public void onResponseStarted(UrlRequest request, UrlResponseInfo info) {
            liveness.mark();
            events.offer(new Started(info));
        }

        @Override
        public void onReadCompleted(UrlRequest request, UrlResponseInfo info, ByteBuffer buffer) {
            liveness.mark();
            events.offer(new ReadDone(buffer));
        }

        @Override
        public void onSucceeded(UrlRequest request, UrlResponseInfo info) {
            liveness.mark();
            events.offer(SUCCEEDED);
        }

        @Override
        public void onFailed(UrlRequest request, UrlResponseInfo info, HttpException error) {
            liveness.mark();
            // The exception is translated on the callback thread, so the caller gets a ready
            // IOException from the queue.
            events.offer(new Failed(translate(error)));
        }

        @Override
        public void onCanceled(UrlRequest request, UrlResponseInfo info) {
            // A redirect rejection surfaces its own error; any other cancel
            // surfaces as "Canceled".
            IOException rejection = redirectError;
            // onCanceled does not mark liveness, unlike the other callbacks.
            events.offer(new Failed(rejection != null ? rejection : new IOException("Canceled")));
        }

        /**
         * Returns the next event, or null once timeoutMs has passed. Between polls it checks for
         * OkHttp cancellation and for stalls, so those are seen within about POLL_MS.
         */
        private Object next(long timeoutMs, boolean startSilence) throws IOException {
            long startNanos = System.nanoTime();
            // timeoutMs of 0 or less gives no deadline, so only events, a stall or cancellation
            // end the loop.
            long deadline = timeoutMs > 0 ? startNanos + TimeUnit.MILLISECONDS.toNanos(timeoutMs) : Long.MAX_VALUE;
            try {
                while (true) {
                    // Cancelling the OkHttp Call also stops the engine request, so the engine does
                    // not keep downloading a body nobody reads.
                    if (call != null && call.isCanceled()) {
                        cancel();
                        throw new IOException("Canceled");
                    }
                    checkStall(startNanos, startSilence);
                    long waitMs = timeoutMs > 0
                        ? TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime())
                        : POLL_MS;
                    // With timeoutMs = 120, polls of 50, 50 and about 20 ms run before the
                    // remaining time reaches 0 and null is returned.
                    if (waitMs <= 0) {
                        return null;
                    }
                    Object event = events.poll(Math.min(POLL_MS, waitMs), TimeUnit.MILLISECONDS);
                    if (event != null) {
                        return event;
                    }
                }
            } catch (InterruptedException e) {
                // Restore the interrupt flag before propagating.
                Thread.currentThread().interrupt();
                cancel();
                throw new InterruptedIOException("interrupted");
            }
        }

        // While waiting for headers (startSilence), a stall needs engine
        // activity no older than stallNanos before the wait began; while
        // reading the body, only a suspended process counts. Either way the
        // request is cancelled once the silence since the later of the wait
        // start and the last activity reaches stallNanos.
        private void checkStall(long startNanos, boolean startSilence) throws Http3.EngineStalledException {
            // Example with stallNanos of 500 ms during a header wait: if the last callback came
            // 200 ms before the wait began, pastThreshold is true and lastMark is the wait start,
            // so the request is cancelled after 500 ms with no callback. If the last callback came
            // 800 ms earlier, stall detection does not apply.
            long nowNanos = System.nanoTime();
            boolean seen = liveness.seen();
            // When no callback has ever been seen, the wait start stands in for the last activity,
            // and in header mode pastThreshold is false.
            long lastActivityNanos = seen ? liveness.lastNanos() : startNanos;
            boolean pastThreshold = startSilence
                ? seen && (lastActivityNanos - (startNanos - stallNanos)) >= 0
                : Http3.isSuspended(nowNanos);
            // The later of the wait start and the last activity, compared by subtraction so that a
            // wraparound of nanoTime keeps the order right.
            long lastMark = lastActivityNanos - startNanos >= 0 ? lastActivityNanos : startNanos;
            if (pastThreshold && nowNanos - lastMark >= stallNanos) {
                cancel();
                throw new Http3.EngineStalledException(
                    "HttpEngine made no progress for "
                        + TimeUnit.NANOSECONDS.toMillis(nowNanos - lastMark)
                        + " ms on " + url
                );
            }
        }

        /**
         * Must run once and before bodyStream, because it takes the Started event off the queue. A
         * null event means the header budget ran out.
         */
        UrlResponseInfo awaitResponse(long timeoutMs) throws IOException {
            Object event = next(timeoutMs, true);
            if (event instanceof Started) {
                return ((Started) event).info;
            }
            if (event instanceof Failed) {
                throw ((Failed) event).error;
            }
            // No event within the budget: cancel and report a header timeout.
            cancel();
            throw new SocketTimeoutException("HttpEngine timeout waiting for response headers from " + url);
        }

        /** Blocking InputStream over the engine's asynchronous body reads. */
        InputStream bodyStream(int readTimeoutMs) {
            return new BodyStream(readTimeoutMs);
        }

        /**
         * Reads the request once into a local so that the null and isDone checks and the cancel
         * act on the same instance.
         */
        void cancel() {
            UrlRequest request = this.request;
            if (request != null && !request.isDone()) {
                request.cancel();
            }
        }

        /**
         * Not safe for more than one thread. Only one engine read is outstanding at a time, and
         * the buffer is touched only after its ReadDone event.
         */
        private final class BodyStream extends InputStream {
            /**
             * The same direct buffer is handed to every request.read. A limit of 0 means empty,
             * and that makes read ask the engine for more.
             */
            private final ByteBuffer buffer = ByteBuffer.allocateDirect(READ_BUFFER_BYTES);
            private final int readTimeoutMs;
            /**
             * Set at end of body, on failure or on read timeout; read then returns -1 and close
             * does not cancel.
             */
            private boolean done;
            private boolean closed;

            /**
             * Setting the limit to 0 makes the first read see an empty buffer and start the first
             * engine read.
             */
            BodyStream(int readTimeoutMs) {
                this.readTimeoutMs = readTimeoutMs;
                ((Buffer) buffer).limit(0);
            }

            /**
             * Wraps the bulk read and masks the byte to 0..255, so that -1 is returned only at end
             * of stream.
             */
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                int count = read(one, 0, 1);
                return count == -1 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] bytes, int offset, int length) throws IOException {
                if (closed) {
                    throw new IOException("closed");
                }
                if (length == 0) {
                    return 0;
                }
                // Loops rather than tests once, so a read that delivers zero bytes just issues
                // another engine read.
                while (!buffer.hasRemaining()) {
                    if (done) {
                        return -1;
                    }
                    ((Buffer) buffer).clear();
                    // The engine writes at the buffer's position. clear resets position and limit,
                    // so a new chunk starts at the front of the buffer.
                    request.read(buffer);
                    // With startSilence false, a stall during the body counts only when
                    // Http3.isSuspended reports so; otherwise readTimeoutMs governs.
                    Object event = next(readTimeoutMs, false);
                    if (event instanceof ReadDone) {
                        ((Buffer) buffer).flip();
                        continue;
                    }
                    // SUCCEEDED arrives only after an engine read that returns no more data, so
                    // the buffer holds nothing useful and is emptied.
                    if (event == SUCCEEDED) {
                        // Body complete.
                        done = true;
                        ((Buffer) buffer).limit(0);
                        return -1;
                    }
                    // The engine reports a failed request once, so done is set to stop later reads
                    // from waiting on an event that never comes.
                    if (event instanceof Failed) {
                        // Latch the failure so later reads return EOF.
                        done = true;
                        ((Buffer) buffer).limit(0);
                        throw ((Failed) event).error;
                    }
                    // Read timeout.
                    done = true;
                    ((Buffer) buffer).limit(0);
                    // A null event means readTimeoutMs passed with no chunk, and the request is
                    // cancelled so the engine stops working on it.
                    cancel();
                    throw new SocketTimeoutException("HttpEngine read timeout");
                }
                // Serves what is buffered even when it is less than length, and touches the engine
                // only when the buffer is empty.
                int count = Math.min(length, buffer.remaining());
                buffer.get(bytes, offset, count);
                return count;
            }

            @Override
            public int available() {
                return Math.max(0, buffer.remaining());
            }

            /** Cancels the request if the body was not fully read. */
            @Override
            public void close() {
                // Closing twice does nothing. A body closed before it ended cancels the engine
                // request so the transfer stops.
                if (!closed) {
                    closed = true;
                    if (!done) {
                        cancel();
                    }
                }
            }
        }
    }
}
