/*
 * Enriches a purchase JSON from the game with values read from native code: events before the
 * purchase, the trigger, level, VIP level and decision duration. It removes "cmd" and forwards the
 * re-encoded object to GSDataClientNative.setPurchase. The input must decode to a JSON object.
 */
package com.sylelor;

import android.util.Log;

import com.sylelor.sdk.GSDataClientNative;
import com.sylelor.sdk.misc.Utils;

import java.util.Map;

public class GSSylelorSDK {
    private static final String TAG = "GSSylelorSDK";

    public static void setPurchase(String json) {
        try {
            // The decoded value must be a map; anything else ends in the catch block below.
            Map firebasePurchaseData = (Map) Utils.JSONDecode(json);

            // These keys overwrite any entries of the same name already in the input.
            firebasePurchaseData.put("events_before_purchase", getEventsBeforePurchase());
            firebasePurchaseData.put("trigger", getEventsTriggerPurchase());
            firebasePurchaseData.put("level", getLevel());
            firebasePurchaseData.put("vip_level", getVIPLevel());
            firebasePurchaseData.put("decision_duration", getDecisionDuration());

            // Removing "cmd" after enrichment leaves no "cmd" entry in the forwarded data; if the
            // input had none, nothing changes.
            firebasePurchaseData.remove("cmd");
            GSDataClientNative.setPurchase(Utils.JSONEncode(firebasePurchaseData));
        } catch (ClassCastException | NullPointerException cException) {
            // An array, a plain value or text that is no JSON (decoded to null) is dropped.
            GSGameInstance.Log(Log.DEBUG, TAG, cException.getClass().getSimpleName() + " exception:" + cException.getLocalizedMessage());
        }
    }

    public native static int getDecisionDuration();
    public native static int getLevel();
    public native static int getVIPLevel();
    public native static String getOnResumeJSON();
    public native static String getOnPauseJSON();
    public native static String getEventsBeforePurchase();
    public native static String getEventsTriggerPurchase();
    public native static void sendRetrievePaymentSocket();
}
