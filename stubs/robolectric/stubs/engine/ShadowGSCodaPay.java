/*
 * The engine stand-in's side of GSCodaPay's native methods.
 */
package stubs.engine;

import com.sylelor.GSCodaPay;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each native call only appends its name to Engine.log.
 */
@Implements(GSCodaPay.class)
public class ShadowGSCodaPay {

    @Implementation
    protected static void onHandleClose() {
        Engine.record("GSCodaPay.onHandleClose");
    }

    @Implementation
    protected static void onHandleResult() {
        Engine.record("GSCodaPay.onHandleResult");
    }
}
