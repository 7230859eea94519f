// Stand-in for the old Facebook SDK client: sign-in completes at once with a local token, and
// graph requests are answered locally (a post gets a made-up id; a token it did not issue is
// refused, as the Graph API refuses one). Nothing goes over the network.
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class Facebook {
    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    private static final long SESSION_SECONDS = 60 * 60;
    private static final AtomicLong nextPostId = new AtomicLong(1);
    private static final Set<String> issued = Collections.synchronizedSet(new HashSet<String>());

    private String accessToken;
    private long accessExpires;

    /**
     * The app id is ignored; the SDK's constructor throws on a null one.
     */
    public Facebook(String appId) {
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /** Expiry time in milliseconds; 0 means the token does not expire. */
    public void setAccessExpires(long time) {
        accessExpires = time;
    }

    public long getAccessExpires() {
        return accessExpires;
    }

    public boolean isSessionValid() {
        return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    /** Signs in at once with a local token and reports completion to the listener. */
    public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
        // No login dialog or activity is started: the listener hears onComplete before authorize
        // returns, where the SDK reports only after the user acts.
        accessToken = "local-" + System.currentTimeMillis();
        accessExpires = System.currentTimeMillis() + SESSION_SECONDS * 1000;
        issued.add(accessToken);
        Bundle values = new Bundle();
        values.putString("access_token", accessToken);
        values.putString("expires_in", String.valueOf(SESSION_SECONDS));
        listener.onComplete(values);
    }

    public String request(String graphPath) throws IOException {
        return request(graphPath, new Bundle(), "GET");
    }

    /** A local graph answer: an error 190 without a valid session of its own, a new id for a POST, else the user. */
    public String request(String graphPath, Bundle parameters, String httpMethod) throws IOException {
        if (!isSessionValid() || !issued.contains(accessToken)) {
            return "{\"error\":{\"code\":190,\"message\":\"The session is not valid.\"}}";
        }
        if ("POST".equals(httpMethod)) {
            return "{\"id\":\"1_" + nextPostId.getAndIncrement() + "\"}";
        }
        return "{\"id\":\"1\",\"name\":\"Local user\"}";
    }
}
