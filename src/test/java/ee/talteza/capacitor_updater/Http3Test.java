/*
 * Unit tests of the helpers in Http3: mapping negotiated protocol names, refusing redirect hops,
 * turning an engine's header list into OkHttp Headers, and the per-thread suspend check.
 */
package ee.talteza.capacitor_updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.AbstractMap.SimpleEntry;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.Protocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Http3Test {

    @Test
    public void protocolForMapsEachNegotiatedName() {
        assertEquals(Protocol.HTTP_2, Http3.protocolFor("h2"));
        assertEquals(Protocol.QUIC, Http3.protocolFor("h3"));
        // Draft names such as h3-29 match by the h3- prefix, and anything starting with quic maps
        // to QUIC as well.
        assertEquals(Protocol.QUIC, Http3.protocolFor("h3-29"));
        assertEquals(Protocol.QUIC, Http3.protocolFor("quic/1+spdy/3"));
        assertEquals(Protocol.HTTP_1_0, Http3.protocolFor("http/1.0"));
        assertEquals(Protocol.HTTP_1_1, Http3.protocolFor("http/1.1"));
        assertEquals(Protocol.HTTP_1_1, Http3.protocolFor(null));
        // An empty name matches no rule and falls through to HTTP/1.1, the same as null.
        assertEquals(Protocol.HTTP_1_1, Http3.protocolFor(""));
    }

    @Test
    public void redirectErrorRejectsOtherSchemesAndHttpsToHttp() {
        // Going from http up to https is allowed; only non-http targets and https-to-http hops are
        // refused.
        assertNull(Http3.redirectError("http://a.test/x", "https://b.test/y"));
        for (String[] hop : new String[][] {
            {"http://a.test/x", "ftp://b.test/y"},
            {"http://a.test/x", "not a url"},
            {"https://a.test/x", "http://a.test/y"},
        }) {
            IOException error = Http3.redirectError(hop[0], hop[1]);
            // Each refusal must name both ends of the hop; the message is also the assertion's
            // failure text, and a null error would end the test with a NullPointerException.
            assertTrue(error.getMessage(), error.getMessage().contains(hop[0]) && error.getMessage().contains(hop[1]));
        }
    }

    @Test
    public void responseHeadersKeepOrderRepeatsAndNonAsciiValues() {
        List<Map.Entry<String, String>> list = Arrays.asList(
            new SimpleEntry<>("B", "1"), new SimpleEntry<>("A", "2"), new SimpleEntry<>("B", "ü3"));
        Headers headers = Http3.responseHeaders(list);
        // Order and the repeated B survive, since the builder appends each entry rather than
        // replacing by name.
        assertEquals(Arrays.asList("B", "A", "B"), Arrays.asList(headers.name(0), headers.name(1), headers.name(2)));
        // The non-ASCII value is kept because responseHeaders adds with addUnsafeNonAscii.
        assertEquals(Arrays.asList("1", "ü3"), headers.values("B"));
    }

    @Test
    public void isSuspendedOnlyAfterAGapOnTheSameThread() throws Exception {
        // Runs on a fresh thread so its ThreadLocal starts empty: the first call gives false, +50
        // ms is a 50 ms gap and gives false, +1200 ms is a 1150 ms gap, over the 1 s limit, and
        // gives true.
        FutureTask<List<Boolean>> checks = new FutureTask<>(() -> {
            long now = System.nanoTime();
            return Arrays.asList(
                Http3.isSuspended(now),
                Http3.isSuspended(now + TimeUnit.MILLISECONDS.toNanos(50)),
                Http3.isSuspended(now + TimeUnit.MILLISECONDS.toNanos(1200)));
        });
        new Thread(checks).start();
        assertEquals(Arrays.asList(false, false, true), checks.get());
    }
}
