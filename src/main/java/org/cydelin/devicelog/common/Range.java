/*
 * Immutable pair of boxed start and end times; either may be null.
 */
package org.cydelin.devicelog.common;

/**
 * Time range
 */
public class Range {
    public final Long start;
    public final Long end;

    public Range(Long start, Long end) {
        this.start = start;
        this.end = end;
    }
}
