/*
 * Immutable record of one session: its id, its start time with the time offset in force, the app
 * version and the API level. Two sessions are equal when all five fields match.
 */
package org.cydelin.devicelog.entities;

public class Session {

    public final long id;
    public final long started;
    public final TimeOffset startedOffset;
    public final String appVersion;
    public final int apiLevel;

    public Session(long id, long started, TimeOffset startedOffset, String appVersion, int apiLevel) {
        this.id = id;
        this.started = started;
        this.startedOffset = startedOffset;
        this.appVersion = appVersion;
        this.apiLevel = apiLevel;
    }

    /**
     * Calls equals on startedOffset and appVersion of this instance, so both must be non-null
     * here. A null on the other side only makes the result false.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;
        Session s = (Session) o;
        if (id != s.id) return false;
        if (started != s.started) return false;
        if (!startedOffset.equals(s.startedOffset)) return false;
        if (!appVersion.equals(s.appVersion)) return false;
        if (apiLevel != s.apiLevel) return false;
        return true;
    }
}
