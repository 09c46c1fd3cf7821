/*
 * Each instance starts with its own random id. Both methods lock the instance, so a reader sees
 * the latest refresh.
 */
package com.apptimize;

import java.util.UUID;

public class SessionState
{
    private String sessionId = UUID.randomUUID().toString();

    // starts a new session
    public synchronized void refresh() {
        sessionId = UUID.randomUUID().toString();
    }

    public synchronized String getSessionId() {
        return sessionId;
    }
}
