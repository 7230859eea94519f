/*
 * Sends Google Analytics hits: the constructor gets the GoogleAnalytics singleton, dispatches
 * locally stored hits and creates one tracker, which action uses for event hits and view for
 * screen hits. The constructor, action and view catch and print their exceptions, so if the
 * constructor fails the tracker stays null and later calls just print a NullPointerException.
 */
package com.alpha.legkogotovit.tools;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GoogleTrackerHelper {
    private Context context;
    private GoogleAnalytics mGaInstance;
    private Tracker mGaTracker;

    public GoogleTrackerHelper(Activity activity) {
        try {
            this.context = activity.getApplicationContext();
            this.mGaInstance = GoogleAnalytics.getInstance(context);
            this.mGaInstance.dispatchLocalHits();
            this.mGaTracker = mGaInstance.newTracker("UA-00000000-0");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void action(String category, String action, String label, long value) {
        try {
            mGaTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void destroy() {

    }

    public void view(String name) {
        try {
            // The screen name stays set on the tracker, so later event hits from action carry it
            // too.
            mGaTracker.setScreenName(name);
            mGaTracker.send(new HitBuilders.AppViewBuilder().build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
