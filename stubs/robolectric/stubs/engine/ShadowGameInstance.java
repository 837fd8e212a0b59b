/*
 * The engine stand-in's side of GameInstance's native methods.
 */
package stubs.engine;

import com.zentefen.mj.GameInstance;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Every call only appends its name and its arguments, separated by spaces, to Engine.log.
 */
@Implements(GameInstance.class)
public class ShadowGameInstance {

    @Implementation
    protected static void nativeSwitchToLobbyScene() {
        Engine.record("GameInstance.nativeSwitchToLobbyScene");
    }

    /** The bytes are logged as UTF-8 text. */
    @Implementation
    protected static void nativeNotifyReadFileFromHttpURL(byte[] data, long size, long target, long object) {
        Engine.record("GameInstance.nativeNotifyReadFileFromHttpURL " + size + " " + target + " " + object + " "
                + new String(data, StandardCharsets.UTF_8));
    }

    @Implementation
    protected static void nativeNotifyWriteFileFromHttpURL(int result, long target, long object) {
        Engine.record("GameInstance.nativeNotifyWriteFileFromHttpURL " + result + " " + target + " " + object);
    }

    @Implementation
    protected static void nativeExitGame() {
        Engine.record("GameInstance.nativeExitGame");
    }

    @Implementation
    protected static void setNeedRefreshLobby(int refresh) {
        Engine.record("GameInstance.setNeedRefreshLobby " + refresh);
    }
}
