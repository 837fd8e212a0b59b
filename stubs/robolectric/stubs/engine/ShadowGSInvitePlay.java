/*
 * The engine stand-in's side of GSInvitePlay's native methods.
 */
package stubs.engine;

import com.sylelor.GSInvitePlay;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each call only appends its name and argument to Engine.log.
 */
@Implements(GSInvitePlay.class)
public class ShadowGSInvitePlay {

    @Implementation
    protected static void receiveInviteUrlString(String inviteUrl) {
        Engine.record("GSInvitePlay.receiveInviteUrlString " + inviteUrl);
    }

    @Implementation
    protected static void receiveInviteCodeString(String inviteCode) {
        Engine.record("GSInvitePlay.receiveInviteCodeString " + inviteCode);
    }
}
