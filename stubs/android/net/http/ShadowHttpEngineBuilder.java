/*
 * Stand-in for Android's HttpEngine: Robolectric's android-all lacks the native network library
 * behind HttpEngine.Builder.build(), so this shadow (registered in robolectric.properties) makes
 * build() return a StubHttpEngine. The builder's constructor and setters stay Android's own.
 */
package android.net.http;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(HttpEngine.Builder.class)
public class ShadowHttpEngineBuilder {

    @Implementation
    protected HttpEngine build() {
        return new StubHttpEngine();
    }
}
