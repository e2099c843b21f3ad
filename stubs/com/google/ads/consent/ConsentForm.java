// Stand-in for the ad consent SDK's ConsentForm: a plain dialog listing the options the builder
// enabled. The choice is passed to the listener.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ConsentForm {

    private final Context context;
    private final ConsentFormListener listener;
    private final boolean personalizedAdsOption;
    private final boolean nonPersonalizedAdsOption;
    private final boolean adFreeOption;

    private ConsentForm(Builder builder) {
        context = builder.context;
        listener = builder.listener;
        personalizedAdsOption = builder.personalizedAdsOption;
        nonPersonalizedAdsOption = builder.nonPersonalizedAdsOption;
        adFreeOption = builder.adFreeOption;
    }

    /**
     * onConsentFormLoaded is called at once, on the caller's thread; the real SDK first loads the
     * form into a WebView and reports when that ends.
     */
    public void load() {
        listener.onConsentFormLoaded();
    }

    /**
     * There is no load-state check; the real SDK calls onConsentFormError when show() comes before
     * loading has finished.
     */
    public void show() {
        // A null status stands for the ad-free option.
        final List<ConsentStatus> choices = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        if (personalizedAdsOption) {
            choices.add(ConsentStatus.PERSONALIZED);
            labels.add("Yes, show me relevant ads");
        }
        if (nonPersonalizedAdsOption) {
            choices.add(ConsentStatus.NON_PERSONALIZED);
            labels.add("No, show me ads that are less relevant");
        }
        if (adFreeOption) {
            choices.add(null);
            labels.add("Pay for the ad-free version");
        }

        new AlertDialog.Builder(context)
                .setTitle("Can we use your data to show you relevant ads?")
                .setCancelable(false)
                .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ConsentStatus status = choices.get(which);
                        boolean adFree = status == null;
                        if (adFree) {
                            status = ConsentStatus.UNKNOWN;
                        }
                        listener.onConsentFormClosed(status, adFree);
                    }
                })
                .show();
        listener.onConsentFormOpened();
    }

    public static class Builder {

        private final Context context;
        private ConsentFormListener listener;
        private boolean personalizedAdsOption;
        private boolean nonPersonalizedAdsOption;
        private boolean adFreeOption;

        /**
         * privacyUrl is ignored here; the real form links to it.
         */
        public Builder(Context context, URL privacyUrl) {
            this.context = context;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalizedAdsOption = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalizedAdsOption = true;
            return this;
        }

        public Builder withAdFreeOption() {
            adFreeOption = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
