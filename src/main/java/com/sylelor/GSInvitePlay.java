/*
 * Forwards the data URI of an incoming intent to native code as a string; an intent without data
 * is silently ignored because every exception is swallowed.
 */
package com.sylelor;

import android.content.Intent;

public class GSInvitePlay
{

    public static void parserIntent(Intent intent)
    {
        try
        {
            String inviteUrl = intent.getData().toString();

            receiveInviteUrlString(inviteUrl);
        }
        catch (Exception e)
        {
        }
    }

    public static native void receiveInviteUrlString(String inviteUrl);

    public static native void receiveInviteCodeString(String invitecodeString);
}
