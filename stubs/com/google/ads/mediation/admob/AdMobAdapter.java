// Stand-in for the AdMob mediation adapter: only its class object is used, as the key of the
// "npa" network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {

    private AdMobAdapter() {
    }
}
