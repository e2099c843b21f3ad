package com.dorrodex.jabit.billing;

/**
 * Outcome of a billing step: 0 is success, other values are the billing service's response codes
 * or IabHelper's own negative ones.
 */
public class IabResult {
    private final int response;

    public IabResult(int response) {
        this.response = response;
    }

    public boolean isSuccess() {
        return response == 0;
    }
}
