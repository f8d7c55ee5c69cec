/*
 * Stand-in for Android's HttpEngine: one UrlRequest of StubHttpEngine. Each step runs an OkHttp
 * call or body read on the engine's threads and posts its callback to the request's Executor: a
 * 3xx with a Location goes to onRedirectReceived and is fetched again on followRedirect, the final
 * response to onResponseStarted, each read to onReadCompleted or, at the end, onSucceeded. One
 * final callback (onSucceeded, onFailed or onCanceled) is posted at most.
 */
package android.net.http;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

final class StubUrlRequest extends UrlRequest {

    private final StubHttpEngine engine;
    private final String method;
    private final Headers headers;
    private final Executor executor;
    private final Callback callback;
    private final AtomicBoolean done = new AtomicBoolean();
    private volatile String url;
    private volatile String redirectUrl;
    private volatile Call call;
    private volatile Response response;
    private volatile Info info;

    StubUrlRequest(StubHttpEngine engine, String url, String method, Headers headers, Executor executor,
                   Callback callback) {
        this.engine = engine;
        this.url = url;
        this.method = method;
        this.headers = headers;
        this.executor = executor;
        this.callback = callback;
    }

    @Override
    public void start() {
        engine.network.execute(this::fetch);
    }

    @Override
    public void followRedirect() {
        url = redirectUrl;
        engine.network.execute(this::fetch);
    }

    @Override
    public void read(ByteBuffer buffer) {
        engine.network.execute(() -> {
            try {
                if (response.body().source().read(buffer) == -1) {
                    response.close();
                    finish(() -> callback.onSucceeded(this, info));
                } else {
                    post(() -> callback.onReadCompleted(this, info, buffer));
                }
            } catch (IOException e) {
                fail(e);
            }
        });
    }

    @Override
    public void cancel() {
        if (finish(() -> callback.onCanceled(this, info))) {
            Call current = call;
            if (current != null) {
                current.cancel();
            }
        }
    }

    @Override
    public boolean isDone() {
        return done.get();
    }

    private void fetch() {
        try {
            Call current = engine.client.newCall(
                new Request.Builder().url(url).method(method, null).headers(headers).build());
            call = current;
            if (done.get()) {
                return;
            }
            Response fetched = current.execute();
            info = new Info(url, fetched);
            String location = fetched.header("Location");
            if (fetched.isRedirect() && location != null) {
                fetched.close();
                // A location that is no http or https URL is handed on as written.
                HttpUrl resolved = fetched.request().url().resolve(location);
                redirectUrl = resolved != null ? resolved.toString() : location;
                post(() -> callback.onRedirectReceived(this, info, redirectUrl));
            } else {
                response = fetched;
                post(() -> callback.onResponseStarted(this, info));
            }
        } catch (IOException e) {
            fail(e);
        }
    }

    private interface Step {
        void run() throws Exception;
    }

    /** Posts a callback that is dropped once the request has ended. */
    private void post(Step step) {
        executor.execute(() -> {
            if (done.get()) {
                return;
            }
            try {
                step.run();
            } catch (Exception e) {
                fail(e);
            }
        });
    }

    /** Posts the final callback, unless one was posted before. */
    private boolean finish(Runnable step) {
        if (!done.compareAndSet(false, true)) {
            return false;
        }
        executor.execute(step);
        return true;
    }

    private void fail(Exception cause) {
        Response current = response;
        if (current != null) {
            current.close();
        }
        finish(() -> callback.onFailed(this, info, new Failure(cause)));
    }

    private static final class Failure extends NetworkException {
        private final int code;

        Failure(Exception cause) {
            super(String.valueOf(cause.getMessage()), cause);
            code = cause instanceof UnknownHostException ? ERROR_HOSTNAME_NOT_RESOLVED
                : cause instanceof ConnectException ? ERROR_CONNECTION_REFUSED
                : cause instanceof SocketTimeoutException ? ERROR_TIMED_OUT
                : cause instanceof SocketException ? ERROR_CONNECTION_RESET
                : ERROR_OTHER;
        }

        @Override
        public int getErrorCode() {
            return code;
        }

        /**
         * Throws in this stub, where Android's NetworkException reports whether an immediate retry
         * may succeed.
         */
        @Override
        public boolean isImmediatelyRetryable() {
            throw new UnsupportedOperationException();
        }
    }

    private static final class Info extends UrlResponseInfo {
        private final String url;
        private final Response response;

        Info(String url, Response response) {
            this.url = url;
            this.response = response;
        }

        @Override
        public String getUrl() {
            return url;
        }

        @Override
        public int getHttpStatusCode() {
            return response.code();
        }

        @Override
        public String getHttpStatusText() {
            return response.message();
        }

        @Override
        public String getNegotiatedProtocol() {
            return response.protocol().toString();
        }

        @Override
        public HeaderBlock getHeaders() {
            return new HeaderBlock() {
                @Override
                public List<Map.Entry<String, String>> getAsList() {
                    List<Map.Entry<String, String>> list = new ArrayList<>();
                    for (int i = 0; i < response.headers().size(); i++) {
                        list.add(new AbstractMap.SimpleImmutableEntry<>(
                            response.headers().name(i), response.headers().value(i)));
                    }
                    return list;
                }

                // Throws in this stub; Android's HeaderBlock returns the headers grouped by name.
                @Override
                public Map<String, List<String>> getAsMap() {
                    throw new UnsupportedOperationException();
                }
            };
        }

        /**
         * This and the next two throw in this stub; Android's UrlResponseInfo returns the chain of
         * URLs, whether the response came from cache and the bytes received.
         */
        @Override
        public List<String> getUrlChain() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean wasCached() {
            throw new UnsupportedOperationException();
        }

        @Override
        public long getReceivedByteCount() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * This accessor and every one after it throw in this stub, unlike Android's UrlRequest, which
     * returns the request's settings and passes its status to the listener.
     */
    @Override
    public String getHttpMethod() {
        throw new UnsupportedOperationException();
    }

    @Override
    public HeaderBlock getHeaders() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isCacheDisabled() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isDirectExecutorAllowed() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getPriority() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasTrafficStatsTag() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getTrafficStatsTag() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasTrafficStatsUid() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getTrafficStatsUid() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void getStatus(StatusListener listener) {
        throw new UnsupportedOperationException();
    }
}
