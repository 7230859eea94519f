// Stand-in for the Facebook SDK error reported to dialog listeners.
package com.facebook.android;

public class FacebookError extends RuntimeException {
    public FacebookError(String message) {
        super(message);
    }
}
