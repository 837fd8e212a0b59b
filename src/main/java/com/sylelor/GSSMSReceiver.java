/*
 * Singleton broadcast receiver that joins the parts of each incoming SMS into one body and passes
 * it to the one current listener. Setting a listener registers the receiver once, on the
 * application context of GSGameInstance's activity, so that activity must already be set.
 * unregisterSMSReceiver clears the listener and undoes the registration, and a later set registers
 * again.
 */
package com.sylelor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Hands the body of each incoming SMS to one listener while it is registered.
 */
public class GSSMSReceiver extends BroadcastReceiver {

    public interface GSSMSReceiverListener {
        void onSMSReceivedCallback(String smsBody);
    }

    private static GSSMSReceiver sharedInstance = null;

    private GSSMSReceiverListener listener;
    /**
     * Non-null exactly while registered, which prevents a second registration and a second
     * unregistration.
     */
    private Context registeredContext;

    public static GSSMSReceiver getInstance() {
        if (sharedInstance == null) {
            synchronized (GSSMSReceiver.class) {
                if (sharedInstance == null) {
                    sharedInstance = new GSSMSReceiver();
                }
            }
        }
        return sharedInstance;
    }

    /**
     * Replaces any earlier listener and listens for incoming SMS.
     */
    public void setGSSMSReceiverListener(GSSMSReceiverListener listener) {
        this.listener = listener;
        if (registeredContext == null) {
            // The application context keeps the registration independent of the activity's
            // lifetime.
            registeredContext = GSGameInstance.getSharedInstance().getContext().getApplicationContext();
            registeredContext.registerReceiver(this, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION), Context.RECEIVER_EXPORTED);
        }
    }

    public void unregisterSMSReceiver() {
        listener = null;
        if (registeredContext != null) {
            registeredContext.unregisterReceiver(this);
            registeredContext = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive without a listener are dropped.
        if (listener == null) {
            return;
        }
        StringBuilder body = new StringBuilder();
        // A long SMS comes as several parts; they are appended in the order the intent holds them,
        // and null parts are skipped.
        for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            if (message != null) {
                body.append(message.getMessageBody());
            }
        }
        listener.onSMSReceivedCallback(body.toString());
    }
}
