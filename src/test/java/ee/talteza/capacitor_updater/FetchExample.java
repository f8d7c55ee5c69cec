/*
 * Example of the caller's part, run under Robolectric (the README gives its command): creates the
 * transport on the application Context, installs it in an OkHttpClient as an interceptor, GETs
 * each URL of -Durls and prints what came back.
 */
package ee.talteza.capacitor_updater;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.Okio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FetchExample {

    @Test
    public void fetch() {
        Http3.Transport transport = HttpEngineTransport.create(
            RuntimeEnvironment.getApplication(), new Logger("FetchExample"));
        // The interceptor never calls chain.proceed, so the transport alone produces each
        // response; both timeouts default to 15000 ms unless the connectTimeoutMs or readTimeoutMs
        // system property sets them.
        OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(Integer.getInteger("connectTimeoutMs", 15000), TimeUnit.MILLISECONDS)
            .readTimeout(Integer.getInteger("readTimeoutMs", 15000), TimeUnit.MILLISECONDS)
            .addInterceptor(chain -> transport.execute(
                chain.request(), chain.connectTimeoutMillis(), chain.readTimeoutMillis(), chain.call()))
            .build();
        // An unset or blank urls property splits into one empty string, skipped below; for example
        // " a  b " gives a and b.
        for (String url : System.getProperty("urls", "").trim().split("\\s+")) {
            if (url.isEmpty()) {
                continue;
            }
            try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                // Draining into a blackhole counts the bytes actually read, which can differ from
                // Content-Length, reported as -1 when unknown.
                long bytes = response.body().source().readAll(Okio.blackhole());
                System.out.println(url + ": " + response.code() + " " + response.message()
                    + ", " + response.protocol() + ", final URL " + response.request().url()
                    + ", Content-Type " + response.header("Content-Type")
                    + ", Content-Length " + response.body().contentLength()
                    + ", " + bytes + " body bytes read");
            } catch (IOException e) {
                // A failure is printed and the loop goes on, so one bad URL neither ends the run
                // nor fails the test.
                System.out.println(url + ": " + e.getClass().getName() + ": " + e.getMessage());
            }
        }
    }
}
