package com.peltarel.iap.client;

/**
 * FetException extends Exception. 
 */
public class FetException extends Exception {
	/**
	 * Default serial version UID.
	 */
    private static final long serialVersionUID = 1L;
    /**
     * The error messages
     */
    private String message;
    /**
     * The method produced exception
     */
    private String method;
    /**
     * The error code produced by FET APIS
     */
    private String errorCode;

    /**
     * Constructor of{@link FetException}.
     * @param method the method name  FET exception occurred
     * @param errorCode  the error code return by FET server
     * @param message the error message for FET exception
     */
    public FetException (String method, String errorCode, String message)
    {
    	// The message is kept in its own field, not given to Exception, so super.getMessage() is
    	// null. For example, ("requestPayment", "error_network", "X") gives "requestPayment,
    	// error_network: X, null".
    	this.message = message;
    	this.method = method;
    	this.errorCode = errorCode;
    }

    @Override
	public String getLocalizedMessage() {
    	return this.method + ", " + this.errorCode + ": " + this.message + ", " + super.getLocalizedMessage();
	}
    /**
     * Get the error code return by FET server.
     * @return the error code return by FET server
     */
    public String getErrorCode()
    {
    	// The code may be a FetClient result identifier, an "E…" code from MWPSDKOutput, or
    	// "user_need_otp".
    	return this.errorCode;
    }
	@Override
	public String getMessage() {
		return this.method + ", " + this.errorCode + ": " + this.message + ", " + super.getMessage();
	}
}
