// Stand-in for the Facebook SDK dialog error reported to dialog listeners.
package com.facebook.android;

public class DialogError extends Exception {
    public DialogError(String message) {
        super(message);
    }
}
