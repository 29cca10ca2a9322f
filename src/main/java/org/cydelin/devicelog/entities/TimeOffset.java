/*
 * Immutable value that pairs an id with an integer offset and a time zone name, and is compared by
 * value.
 */
package org.cydelin.devicelog.entities;

public class TimeOffset {

    public final long id;
    public final int offset;
    public final String timeZone;

    public TimeOffset(long id, int offset, String timeZone) {
        this.id = id;
        this.offset = offset;
        this.timeZone = timeZone;
    }

    /**
     * timeZone must be non-null on this instance, because equals is called on it. A null timeZone
     * on the other instance gives false.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;
        TimeOffset other = (TimeOffset) o;
        if (id != other.id) return false;
        if (offset != other.offset) return false;
        if (!timeZone.equals(other.timeZone)) return false;
        return true;
    }
}
