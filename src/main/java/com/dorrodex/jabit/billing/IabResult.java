package com.dorrodex.jabit.billing;

/**
 * Outcome of a billing step: 0 is success, other values are the billing service's response codes
 * or IabHelper's own negative ones.
 */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
