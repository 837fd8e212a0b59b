package com.obtario.measy2app.gate;

import com.peltarel.iap.client.FetClient;
import com.obtario.measy2app.gate.fet.FETGate;
import com.obtario.measy2app.gate.web.WEBGate;

/**
 * The gateways by the names the MEasy server gives them.
 */
public class GatewayRegistry {

    public static final String FET = "FET";
    public static final String WEB = "WEB";

    /**
     * A new gate for the name, or null for a name no gateway has.
     */
    public static PaymentGate get(String gateway) {
        if (FET.equals(gateway)) {
            return new FETGate();
        } else if (WEB.equals(gateway)) {
            return new WEBGate();
        }
        return null;
    }

    /**
     * True for the request codes the gateways start their activities with: FetClient.FET for
     * FETGate and 559680002 for WEBGate.
     */
    public static boolean isGatewayRequest(int requestCode) {
        return requestCode == FetClient.FET || requestCode == 559680002;
    }
}
