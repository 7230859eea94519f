// Stand-in for the Facebook SDK lifecycle helper: opens a local session at once and reports it.
package com.facebook;

import android.app.Activity;

public class UiLifecycleHelper {
    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        if (callback != null) {
            // Called at construction here; the SDK helper reports only later session changes.
            callback.call(new Session(), SessionState.OPENED, null);
        }
    }
}
