// Stand-in for the Google Mobile Ads listener: the callback the app overrides, doing nothing by
// default. The stand-in ads never call it, since no ad is ever shown.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
