// Stand-in for the ad consent SDK's ConsentInformation: the location lookup answers at once that
// the user is outside the EEA, where the app takes no status from the SDK, so none is kept.
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {

    private ConsentInformation() {
    }

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation();
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        // Calls back synchronously, with no network request.
        listener.onConsentInfoUpdated(ConsentStatus.UNKNOWN);
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return false;
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
    }
}
