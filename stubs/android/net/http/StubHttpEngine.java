/*
 * Stand-in for Android's HttpEngine: does the HTTP work with OkHttp on its own daemon threads and
 * hands every callback to the Executor of the request. It sets no timeouts and follows no
 * redirects itself; StubUrlRequest reports them as the platform engine does.
 */
package android.net.http;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandlerFactory;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.OkHttpClient;

final class StubHttpEngine extends HttpEngine {

    final OkHttpClient client = new OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(0, TimeUnit.MILLISECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .writeTimeout(0, TimeUnit.MILLISECONDS)
        .build();
    final ExecutorService network = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "stub-httpengine");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public UrlRequest.Builder newUrlRequestBuilder(String url, Executor executor, UrlRequest.Callback callback) {
        return new UrlRequest.Builder() {
            private String method = "GET";
            private final Headers.Builder headers = new Headers.Builder();

            @Override
            public UrlRequest.Builder setHttpMethod(String method) {
                this.method = method;
                return this;
            }

            @Override
            public UrlRequest.Builder addHeader(String name, String value) {
                headers.add(name, value);
                return this;
            }

            @Override
            public UrlRequest build() {
                return new StubUrlRequest(StubHttpEngine.this, url, method, headers.build(), executor, callback);
            }

            // This option and the six builder setters after it throw in this stub; Android's
            // UrlRequest.Builder records each setting and returns the builder.
            @Override
            public UrlRequest.Builder setCacheDisabled(boolean disable) {
                throw new UnsupportedOperationException();
            }

            @Override
            public UrlRequest.Builder setPriority(int priority) {
                throw new UnsupportedOperationException();
            }

            @Override
            public UrlRequest.Builder setUploadDataProvider(UploadDataProvider provider, Executor executor) {
                throw new UnsupportedOperationException();
            }

            @Override
            public UrlRequest.Builder setDirectExecutorAllowed(boolean allowed) {
                throw new UnsupportedOperationException();
            }

            @Override
            public UrlRequest.Builder bindToNetwork(android.net.Network network) {
                throw new UnsupportedOperationException();
            }

            @Override
            public UrlRequest.Builder setTrafficStatsTag(int tag) {
                throw new UnsupportedOperationException();
            }

            @Override
            public UrlRequest.Builder setTrafficStatsUid(int uid) {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Throws in this stub, as do the three engine methods below; Android's HttpEngine shuts the
     * engine down here and implements the others.
     */
    @Override
    public void shutdown() {
        throw new UnsupportedOperationException();
    }

    @Override
    public URLConnection openConnection(URL url) {
        throw new UnsupportedOperationException();
    }

    @Override
    public URLStreamHandlerFactory createUrlStreamHandlerFactory() {
        throw new UnsupportedOperationException();
    }

    @Override
    public BidirectionalStream.Builder newBidirectionalStreamBuilder(
        String url, Executor executor, BidirectionalStream.Callback callback) {
        throw new UnsupportedOperationException();
    }
}
