// Stand-in for the Facebook SDK session: a local session, with no sign-in over the network.
package com.facebook;

public class Session {
    private static Session activeSession;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    Session() {
    }

    public static synchronized void setActiveSession(Session session) {
        activeSession = session;
    }
}
