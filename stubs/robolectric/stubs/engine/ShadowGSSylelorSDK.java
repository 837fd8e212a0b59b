/*
 * The engine stand-in's side of GSSylelorSDK's native methods: the values the engine holds.
 */
package stubs.engine;

import com.sylelor.GSSylelorSDK;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Getters return Engine's fields as Engine.reset sets them; the resume and pause JSON embed
 * Engine.level, which is 12 after reset.
 */
@Implements(GSSylelorSDK.class)
public class ShadowGSSylelorSDK {

    @Implementation
    protected static int getDecisionDuration() {
        return Engine.decisionDuration;
    }

    @Implementation
    protected static int getLevel() {
        return Engine.level;
    }

    @Implementation
    protected static int getVIPLevel() {
        return Engine.vipLevel;
    }

    @Implementation
    protected static String getOnResumeJSON() {
        return "{\"event\":\"resume\",\"level\":" + Engine.level + "}";
    }

    @Implementation
    protected static String getOnPauseJSON() {
        return "{\"event\":\"pause\",\"level\":" + Engine.level + "}";
    }

    @Implementation
    protected static String getEventsBeforePurchase() {
        return Engine.eventsBeforePurchase;
    }

    @Implementation
    protected static String getEventsTriggerPurchase() {
        return Engine.eventsTriggerPurchase;
    }

    @Implementation
    protected static void sendRetrievePaymentSocket() {
        Engine.record("GSSylelorSDK.sendRetrievePaymentSocket");
    }
}
