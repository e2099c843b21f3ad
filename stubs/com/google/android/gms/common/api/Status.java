// Stand-in for Play services' Status: the status code of a stand-in call; 0 is success.
package com.google.android.gms.common.api;

public final class Status {

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * Play services also counts negative codes as success.
     */
    public boolean isSuccess() {
        return statusCode == 0;
    }
}
