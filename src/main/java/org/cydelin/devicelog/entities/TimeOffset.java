package org.cydelin.devicelog.entities;

/**
 * A UTC offset and time zone name stored under an id.
 */
public class TimeOffset {

    public final long id;
    public final int offset;
    public final String timeZone;

    public TimeOffset(long id, int offset, String timeZone) {
        this.id = id;
        this.offset = offset;
        this.timeZone = timeZone;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;
        TimeOffset cto = (TimeOffset) o;
        if (id != cto.id) return false;
        if (offset != cto.offset) return false;
        // timeZone is dereferenced directly, so it must be non-null.
        if (!timeZone.equals(cto.timeZone)) return false;
        return true;
    }
}
