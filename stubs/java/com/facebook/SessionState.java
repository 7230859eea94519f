// Stand-in for the Facebook SDK session states.
package com.facebook;

/**
 * Two states only; the SDK's enum has more, such as OPENING.
 */
public enum SessionState {
    OPENED,
    CLOSED
}
