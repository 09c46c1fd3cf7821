/*
 * Hands out the one SessionState fixed at construction, returning that same reference from every
 * get.
 */
package com.apptimize;

public class Provider
{
    private final SessionState session;

    public Provider(SessionState session) {
        this.session = session;
    }

    public SessionState get() {
        return session;
    }
}
