/*
 * What the transports share: the Transport interface, the mapping of negotiated protocol names
 * onto OkHttp's, response headers, the redirect rules, suspend detection for the wait loops and the
 * exception for a stalled request.
 */
package ee.talteza.capacitor_updater;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

final class Http3 {

    private static final Logger LOGGER = new Logger("Http3");
    /**
     * The wait loops check every 50 ms, so a longer gap than this between two checks on one
     * thread means the thread did not run: the process was frozen or stopped.
     */
    private static final long SUSPEND_GAP_NANOS = TimeUnit.SECONDS.toNanos(1);
    /** Time of the previous isSuspended check, per thread; null before the first. */
    private static final ThreadLocal<Long> LAST_CHECK_NANOS = new ThreadLocal<>();

    private Http3() {
    }

    /** Sends one OkHttp request and blocks until its response headers arrive. */
    interface Transport {
        Response execute(Request request, int connectTimeoutMs, int readTimeoutMs, Call okCall) throws IOException;
    }

    /** A request cancelled after silence from an engine that was active just before. */
    static final class EngineStalledException extends SocketTimeoutException {
        EngineStalledException(String message) {
            super(message);
        }
    }

    static void logProtocol(String engine, String negotiated, HttpUrl url, int code) {
        LOGGER.info(engine + " negotiated " + negotiated + " for " + url + " (HTTP " + code + ")");
    }

    /** Keeps the engine's order and repeated names; values stay as the server sent them. */
    static Headers responseHeaders(List<Map.Entry<String, String>> headers) {
        Headers.Builder builder = new Headers.Builder();
        for (Map.Entry<String, String> header : headers) {
            builder.addUnsafeNonAscii(header.getKey(), header.getValue());
        }
        return builder.build();
    }

    static Protocol protocolFor(String negotiated) {
        if (negotiated == null) {
            return Protocol.HTTP_1_1;
        }
        if (negotiated.equals("h2")) {
            return Protocol.HTTP_2;
        }
        if (negotiated.equals("h3") || negotiated.startsWith("h3-") || negotiated.startsWith("quic")) {
            return Protocol.QUIC;
        }
        return negotiated.equals("http/1.0") ? Protocol.HTTP_1_0 : Protocol.HTTP_1_1;
    }

    /** Null when the hop may be followed, else the reason it may not. */
    static IOException redirectError(String fromUrl, String toUrl) {
        // HttpUrl.parse gives null for anything but an http or https URL.
        HttpUrl to = HttpUrl.parse(toUrl);
        if (to == null) {
            return new IOException("Refusing redirect from " + fromUrl + " to non-HTTP URL " + toUrl);
        }
        HttpUrl from = HttpUrl.parse(fromUrl);
        if (from != null && from.isHttps() && !to.isHttps()) {
            return new IOException("Refusing redirect from HTTPS " + fromUrl + " to HTTP " + toUrl);
        }
        return null;
    }

    /** Whether this thread went without a check for more than a second; records nowNanos. */
    static boolean isSuspended(long nowNanos) {
        Long last = LAST_CHECK_NANOS.get();
        LAST_CHECK_NANOS.set(nowNanos);
        return last != null && nowNanos - last > SUSPEND_GAP_NANOS;
    }
}
