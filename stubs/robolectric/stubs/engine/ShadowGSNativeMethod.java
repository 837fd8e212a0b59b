/*
 * The engine stand-in's side of GSNativeMethod's native method.
 */
package stubs.engine;

import com.sylelor.GSNativeMethod;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Only appends the message to Engine.log.
 */
@Implements(GSNativeMethod.class)
public class ShadowGSNativeMethod {

    @Implementation
    protected static void postNotificationMessage(String message) {
        Engine.record("GSNativeMethod.postNotificationMessage " + message);
    }
}
