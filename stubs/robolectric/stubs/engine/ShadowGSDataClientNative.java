/*
 * The engine stand-in's side of the analytics data client's native method.
 */
package stubs.engine;

import com.sylelor.sdk.GSDataClientNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GSDataClientNative.class)
public class ShadowGSDataClientNative {

    @Implementation
    protected static void setPurchase(String json) {
        Engine.record("GSDataClientNative.setPurchase " + json);
    }
}
