// Stand-in for the Google Mobile Ads request: the builder takes the test devices and network
// extras and builds a request that no ad server ever receives.
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest {

    private AdRequest() {
    }

    /**
     * Arguments are dropped; the SDK's builder records them.
     */
    public static final class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
