/*
 * Stand-in for Twitter Kit's SessionManager: keeps the active session in memory.
 */
package com.twitter.sdk.android.core;

public class SessionManager<T extends Session> {

    private T activeSession;

    public synchronized T getActiveSession() {
        return activeSession;
    }

    public synchronized void setActiveSession(T session) {
        // Null is accepted; Twitter Kit rejects it.
        activeSession = session;
    }
}
