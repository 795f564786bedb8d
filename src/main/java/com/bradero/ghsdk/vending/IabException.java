package com.bradero.ghsdk.vending;

/**
 * A checked exception that carries an IabResult, so callers can read its response code. The result
 * is used at construction, so it must not be null.
 */
public class IabException extends Exception {

    private final IabResult _result;

    public IabException(IabResult result) {
        super(result.getMessage());
        _result = result;
    }

    public IabResult getResult() {
        return _result;
    }
}
