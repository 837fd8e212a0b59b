/*
 * The engine stand-in's side of GSGoogleAD's native method.
 */
package stubs.engine;

import com.sylelor.GSGoogleAD;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GSGoogleAD.class)
public class ShadowGSGoogleAD {

    /** type is the ordinal of GSGoogleAD's GSGoogleADEnum. */
    @Implementation
    protected static void googleADCallback(int type, int errorCode) {
        Engine.record("GSGoogleAD.googleADCallback " + type + " " + errorCode);
    }
}
