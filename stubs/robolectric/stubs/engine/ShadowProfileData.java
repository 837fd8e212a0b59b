/*
 * The engine stand-in's side of ProfileData's native methods: the profile the engine holds.
 */
package stubs.engine;

import com.zentefen.mj.Data.ProfileData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Session key comes from Engine.sessionKey; every other method only logs its name and arguments
 * through Engine.record.
 */
@Implements(ProfileData.class)
public class ShadowProfileData {

    @Implementation
    protected static String getSessionKey() {
        return Engine.sessionKey;
    }

    @Implementation
    protected static void goQuickPlay() {
        Engine.record("ProfileData.goQuickPlay");
    }

    @Implementation
    protected static void setTMoney(long tmoney) {
        Engine.record("ProfileData.setTMoney " + tmoney);
    }

    @Implementation
    protected static void postNotificationMessage(String message) {
        Engine.record("ProfileData.postNotificationMessage " + message);
    }

    @Implementation
    protected static void postNotificationMessageWithValue(String message, String value) {
        Engine.record("ProfileData.postNotificationMessageWithValue " + message + " " + value);
    }
}
