/*
 * Stand-in for the game's Google Play billing layer (a billing service, not rebuilt): the outcome
 * of a billing call, with Play's response codes (0 OK, 3 billing unavailable, 8 not owned).
 */
package com.zentefen.purchaseV3;

public class ZenteFenIabResult {

    private final int response;
    private final String message;

    public ZenteFenIabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
