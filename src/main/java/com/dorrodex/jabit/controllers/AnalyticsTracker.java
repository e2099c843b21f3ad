/*
 * Sends usage events to Firebase Analytics, and only while the app's analytics setting is on. Each
 * public method re-reads that setting on every call, so turning it off takes effect at once with
 * no state to reset. Each one builds a fresh Bundle of string parameters and logs it through the
 * FirebaseAnalytics instance for the stored context.
 */
package com.dorrodex.jabit.controllers;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.dorrodex.jabit.App;
import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsTracker {
    private final Context context;

    public AnalyticsTracker(Context context) {
        this.context = context;
    }

    public void trackScreen(String category) {
        if (App.getInstance().getSettings().isAnalyticsEnabled()) {
            Bundle params = new Bundle();
            params.putString("item_category", category);
            FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, params);
        }
    }

    /**
     * Zero values of length and flags and an empty or null intensity are left out of the bundle
     * rather than sent as empty values. The event name gets a "workout_" prefix, so event "start"
     * with length 300 logs "workout_start" with length "300".
     */
    public void logWorkoutEvent(String event, String id, int length, String intensity, int flags) {
        if (App.getInstance().getSettings().isAnalyticsEnabled()) {
            Bundle params = new Bundle();
            params.putString("item_id", id);
            // Numbers are sent as strings, so receivers see "300" and not an integer parameter.
            if (length != 0) {
                params.putString("length", String.valueOf(length));
            }
            if (!TextUtils.isEmpty(intensity)) {
                params.putString("intensity", intensity);
            }

            if (flags != 0) {
                params.putString("flags", String.valueOf(flags));
            }

            FirebaseAnalytics.getInstance(context).logEvent("workout_" + event, params);
        }
    }

    public void logItemView(String id, String name, String category) {
        if (App.getInstance().getSettings().isAnalyticsEnabled()) {
            Bundle params = new Bundle();
            params.putString("item_id", id);
            params.putString("item_name", name);
            params.putString("item_category", category);
            FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
        }
    }

    /**
     * Despite the general name, the logged event is always "buy_" followed by the name, and the
     * same name is repeated as item_name.
     */
    public void logEvent(String name) {
        if (App.getInstance().getSettings().isAnalyticsEnabled()) {
            Bundle params = new Bundle();
            params.putString("item_name", name);
            FirebaseAnalytics.getInstance(context).logEvent("buy_" + name, params);
        }
    }

    /**
     * This and onWorkoutFinished send empty bundles; only the event name tells them apart.
     */
    public void onWorkoutStarted() {
        if (App.getInstance().getSettings().isAnalyticsEnabled()) {
            FirebaseAnalytics.getInstance(context).logEvent("usage_workout_started", new Bundle());
        }
    }

    public void onWorkoutFinished() {
        if (App.getInstance().getSettings().isAnalyticsEnabled()) {
            FirebaseAnalytics.getInstance(context).logEvent("usage_workout_finished", new Bundle());
        }
    }
}
