/*
 * Bridges the game's native code to the CodaPay payment SDK. excute stores the payment JSON in the
 * static mJson and checks the phone-state and SMS permissions. It either asks for them, with the
 * answer handled by onPermissionsGranted or onPermissionsDenied, or goes straight to
 * createCodapay. createCodapay parses the order on the UI thread and starts a production payment
 * with the SDK. The SDK's handleResult and handleClose show a dialog that closes itself, then post
 * onHandleResult or onHandleClose to the GL thread. Any path that ends without a payment also
 * posts onHandleClose.
 */
package com.sylelor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.codapayments.sdk.CodaSDK;
import com.codapayments.sdk.interfaces.PaymentResultHandler;
import com.codapayments.sdk.model.ItemInfo;
import com.codapayments.sdk.model.PayInfo;
import com.codapayments.sdk.model.PayResult;
import com.zentefen.ToolBox.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class GSCodaPay implements PaymentResultHandler 
{
    private static final String TAG = "GSCodaPay";

    static private String ENVIRONMENT_SANDBOX = "Sandbox"; // test
    static private String ENVIRONMENT_PRODUCTION = "Production"; // real server
	
    /**
     * The request from the latest excute call; it must persist because createCodapay may run only
     * after a later permission grant, and a new excute replaces it.
     */
    static private String mJson = ""; 


    private static GSCodaPay sharedInstance = null;

    /**
     * Creates the instance on first use; the second null check inside the lock stops a thread that
     * waited for the lock from creating another.
     */
    public static GSCodaPay getInstance()
    {
        if (sharedInstance == null)
        {
            synchronized (GSCodaPay.class)
            {
                if (sharedInstance == null)
                {
                    sharedInstance = new GSCodaPay();
                }
            }
        }
        return sharedInstance;
    }


    public static void excute(String json)
    {
        mJson = json;

        final Context context = GSGameInstance.getSharedInstance().getContext();

        String[] perms = { android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.READ_SMS };

        // The context is cast to Activity for the request, so it must be one when permissions are
        // missing.
        if (!EasyPermissions.hasPermissions(context, perms))
        {
            // The request code is the SMS_SDK_CODAPAY ordinal; the grant or denial arrives later,
            // not as a result of this call.
            EasyPermissions.requestPermissions(
                    (Activity)context,
                    context.getString(R.string.permission_read_phone_state_ask),
                    GSPermissionEnum.SMS_SDK_CODAPAY.ordinal(),
                    perms);
        }
        else
        {
            createCodapay();
        }
    }

    public static void onPermissionsGranted(int requestCode, List<String> perms)
    {
        String[] neededPerms = { android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.READ_SMS };

        Context context = GSGameInstance.getSharedInstance().getContext();

        // Both permissions are checked again because perms may list only part of them; if either
        // is still missing, no payment starts here.
        if (EasyPermissions.hasPermissions(context, neededPerms))
        {
            createCodapay();
        }
    }

    public static void onPermissionsDenied(int requestCode, List<String> perms)
    {
        Activity activity = GSGameInstance.getSharedInstance().getActivity();
        Context context = GSGameInstance.getSharedInstance().getContext();

        activity.onWindowFocusChanged(true);

        // A permanent denial leads to the system settings dialog; otherwise a short toast explains
        // the denial.
        if (EasyPermissions.somePermissionPermanentlyDenied(activity, perms))
        {
            new AppSettingsDialog.Builder(activity).build().show();
        }
        else
        {
            Toast.makeText(activity, context.getString(R.string.permission_read_phone_state_denied_from_codapay), Toast.LENGTH_SHORT).show();
        }

        // No payment starts without the permissions: the game learns that it is closed.
        GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                GSCodaPay.onHandleClose();
            }
        });
    }

    private static void createCodapay() //CodaPay
    {
        // The request is copied now, so the runnable uses the one current when it was scheduled.
        final String json = mJson;

        GSGameInstance.getSharedInstance().runOnUIThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Missing keys keep their defaults: empty strings and zero.
                    JSONObject objPayInfo = new JSONObject(json);

                    String api_Key = "";
                    String at_Order_Id = "";
                    short at_Country = 0;
                    short at_Currency = 0;

                    if (objPayInfo.has("orderId"))
                        at_Order_Id = objPayInfo.getString("orderId");

                    if (objPayInfo.has("currency"))
                        at_Currency = Short.parseShort(objPayInfo.getString("currency"));

                    if (objPayInfo.has("country"))
                        at_Country = Short.parseShort(objPayInfo.getString("country"));

                    if (objPayInfo.has("apiKey"))
                        api_Key = objPayInfo.getString("apiKey");

                    ArrayList<ItemInfo> itemsList = new ArrayList<ItemInfo>();

                    if (objPayInfo.has("items"))
                    {
                        JSONArray itemsArray = objPayInfo.getJSONArray("items");

                        if (itemsArray != null)
                        {
                            int len = itemsArray.length();

                            for (int i = 0; i < len; i++)
                            {
                                JSONObject item = itemsArray.getJSONObject(i);

                                String code = "";
                                String name = "";
                                // Each item gets code and name "" and price 0.0 unless the item
                                // object supplies them.
                                Double price = 0.0;

                                if (item.has("code")) {
                                    code = item.getString("code");
                                }

                                if (item.has("name")) {
                                    name = item.getString("name");
                                }

                                if (item.has("price")) {
                                    price = item.getDouble("price");
                                }

                                ItemInfo itemInfo = new ItemInfo(code, name, price, (short) 0);

                                itemsList.add(itemInfo);
                            }
                        }
                    }

                    // Every key of "profile" is copied with its value converted to a string.
                    HashMap profile  = new HashMap<String, String>();

                    if (objPayInfo.has("profile")) {
                        JSONObject objProfile = objPayInfo.getJSONObject("profile");

                        Iterator i = objProfile.keys();

                        while (i.hasNext()) {

                            String key = (String) i.next();

                            String value = objProfile.getString(key);

                            profile.put(key, value);
                        }
                    }

                    // GSCodaPay.class is passed to the SDK along with the context; results come
                    // back through handleResult and handleClose.
                    CodaSDK codaSDKInstance = CodaSDK.getInstance(GSGameInstance.getSharedInstance().getContext(), GSCodaPay.class);
                    // The environment passed is always the production one.
                    PayInfo payInfo = new PayInfo(api_Key, at_Order_Id,  at_Country, at_Currency, ENVIRONMENT_PRODUCTION, itemsList, profile);
                    codaSDKInstance.pay(payInfo);

                }
                catch (JSONException e)
                {
                    // Malformed JSON, or a key holding the wrong type, starts no payment, so the
                    // native close callback is sent just as after a denial.
                    e.printStackTrace();

                    GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            GSCodaPay.onHandleClose();
                        }
                    });
                }
            }
        });
    }


    /**
     * Result code 0 counts as success and shows a 5-second message; any other code shows a
     * 4-second failure message. Both then post onHandleResult to the GL thread.
     */
    public void handleResult(PayResult payResult)
    {
        final Context context = GSGameInstance.getSharedInstance().getContext();

        //Result
        if(payResult.getResultCode() == 0)
        {
            showMessage(context.getString(R.string.purchase_success), 5);

            GSGameInstance.Log(Log.DEBUG, TAG, "Total Price : " + String.valueOf(payResult.getTotalPrice()));
            GSGameInstance.Log(Log.DEBUG, TAG, "Transaction Id : " + String.valueOf(payResult.getTxnId()));
        }
        else
        {
            showMessage(context.getString(R.string.purchase_fail), 4);

            GSGameInstance.Log(Log.DEBUG, TAG, "Result Header : " + String.valueOf(payResult.getResultHeader()));
        }

        GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                GSCodaPay.onHandleResult();
            }
        });
    }

    /**
     * Uses the same success test as handleResult, but a failure shows the SDK's description text
     * when it is non-empty, and this path posts onHandleClose instead.
     */
    public void handleClose(PayResult payResult)
    {
        final Context context = GSGameInstance.getSharedInstance().getContext();


        //Result
        if(payResult.getResultCode() == 0)
        {
            showMessage(context.getString(R.string.purchase_success), 5);

            GSGameInstance.Log(Log.DEBUG, TAG, "Total Price : " + String.valueOf(payResult.getTotalPrice()));
            GSGameInstance.Log(Log.DEBUG, TAG, "Transaction Id : " + String.valueOf(payResult.getTxnId()));
        }
        else
        {
            if (payResult.getResultDesc() != null && payResult.getResultDesc().length() > 0)
            {
                showMessage(payResult.getResultDesc(), 4);
            }
            else
            {
                showMessage(context.getString(R.string.purchase_fail), 4);
            }
            GSGameInstance.Log(Log.DEBUG, TAG, "Result Header : " + String.valueOf(payResult.getResultDesc()));
        }

        GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                GSCodaPay.onHandleClose();
            }
        });
    }

    /**
     * Shows the message in a dialog that closes itself after dismissMsgWait seconds.
     */
    private static void showMessage(final String message, final int dismissMsgWait)
    {
        GSGameInstance.getSharedInstance().runOnUIThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The dialog is built and shown on the UI thread because AlertDialog needs the
                // activity's main thread.
                final AlertDialog dialog = new AlertDialog.Builder(GSGameInstance.getSharedInstance().getActivity())
                        .setMessage(message)
                        .show();
                // Dismissal is posted to the main looper; 5 becomes 5000 ms, and the 1000L makes
                // the product a long.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        dialog.dismiss();
                    }
                }, dismissMsgWait * 1000L);
            }
        });
    }


    /**
     * These are implemented in native code; calling them before the native library registers them
     * throws UnsatisfiedLinkError.
     */
    public native static void onHandleClose();
    public native static void onHandleResult();



}
