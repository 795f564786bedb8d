package com.bradero.ghsdk.vending;

/**
 * Pairs a billing response code with a message. isSuccess is true only for
 * BILLING_RESPONSE_RESULT_OK, so USER_CANCELED and every other code count as failure.
 */
public class IabResult {

    private final int _response;
    private final String _message;

    public IabResult(int response, String message) {
        _response = response;
        _message = message;
    }

    public int getResponse() {
        return _response;
    }

    public String getMessage() {
        return _message;
    }

    public boolean isSuccess() {
        return _response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }
}
