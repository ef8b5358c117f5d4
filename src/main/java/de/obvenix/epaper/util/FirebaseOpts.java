/*
 * Turns an AnalyticsEvent into a Firebase Analytics log entry. Its six values become five bundle
 * parameters plus the event name.
 */
package de.obvenix.epaper.util;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Sendet Analytics-Ereignisse an Firebase.
 */
public class FirebaseOpts {

    public static void sendFirebaseAnalytics(AnalyticsEvent event, Context context) {
        Bundle params = new Bundle();
        // The keys are fixed. custid and value go in as int, the rest as String.
        params.putInt("custid", event.custid);
        params.putString("category", event.category);
        params.putString("action", event.action);
        params.putString("label", event.label);
        params.putInt("value", event.value);
        // event.name is the Firebase event name, not a parameter.
        FirebaseAnalytics.getInstance(context).logEvent(event.name, params);
    }

    /**
     * The fields are package-private and set only in the constructor, so code outside this package
     * cannot change them.
     */
    public static class AnalyticsEvent {
        int custid;
        String category;
        String action;
        String label;
        int value;
        String name;

        public AnalyticsEvent(int custid, String category, String action, String label, int value, String name) {
            this.custid = custid;
            this.category = category;
            this.action = action;
            this.label = label;
            this.value = value;
            this.name = name;
        }
    }
}
