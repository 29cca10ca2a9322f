/*
 * Fixed catalogue of shared OnOffInterimState constants. They cover plain on and off spans, spans
 * that begin or end at boot or down, and spans with an unknown end. The static fields are created
 * in declaration order, so their order values rise down the list.
 */
package org.cydelin.devicelog.lapsestate;

public class OnOffInterimStates {

    /**
     * Solid spans: they print "on" and "off" and allow no changes inside.
     */
    public static final InterimState on = new OnOffInterimState(
            OnOffInstantStates.on);
    public static final InterimState off = new OnOffInterimState(
            OnOffInstantStates.off);
    /**
     * Spans that end at down. The true flag marks that a reboot may happen inside.
     */
    public static final InterimState fromOnToDown = new OnOffInterimState(
            OnOffInstantStates.on,
            BootInstantStates.down,
            true);
    public static final InterimState fromOffToDown = new OnOffInterimState(
            OnOffInstantStates.off,
            BootInstantStates.down,
            true);
    /**
     * The two-argument constructor allows changes inside but not reboots.
     */
    public static final InterimState fromBootToOn = new OnOffInterimState(
            BootInstantStates.boot,
            OnOffInstantStates.on);
    public static final InterimState fromBootToOff = new OnOffInterimState(
            BootInstantStates.boot,
            OnOffInstantStates.off);
    public static final InterimState fromOffToOn = new OnOffInterimState(
            OnOffInstantStates.off,
            OnOffInstantStates.on);
    /**
     * Unlike the solid on and off spans, fromOffToOff and fromOnToOn allow changes inside, so they
     * print "off → off" and "on → on".
     */
    public static final InterimState fromOffToOff = new OnOffInterimState(
            OnOffInstantStates.off,
            OnOffInstantStates.off);
    public static final InterimState fromOnToOn = new OnOffInterimState(
            OnOffInstantStates.on,
            OnOffInstantStates.on);
    public static final InterimState fromOnToOff = new OnOffInterimState(
            OnOffInstantStates.on,
            OnOffInstantStates.off);
    /**
     * Down at both ends with reboots possible. Because changes are also allowed, it prints "down →
     * down" rather than just "down".
     */
    public static final InterimState down = new OnOffInterimState(
            BootInstantStates.down,
            BootInstantStates.down,
            true);
    /**
     * unknownPast, unknownFuture and unknown are built from the same values. They differ only by
     * identity and order, and all three print "null → null".
     */
    public static final InterimState unknownPast = new OnOffInterimState(
            null,
            null,
            true);
    public static final InterimState unknownFuture = new OnOffInterimState(
            null,
            null,
            true);
    public static final InterimState unknown = new OnOffInterimState(
            null,
            null,
            true);
    /**
     * Unknown exit, with reboots possible inside.
     */
    public static final InterimState fromOnToUnknown = new OnOffInterimState(
            OnOffInstantStates.on,
            null,
            true);
    public static final InterimState fromOffToUnknown = new OnOffInterimState(
            OnOffInstantStates.off,
            null,
            true);
    /**
     * Unknown entry, with reboots ruled out. The flag is set to false explicitly.
     */
    public static final InterimState fromUnknownToOff = new OnOffInterimState(
            null,
            OnOffInstantStates.off,
            false);
    public static final InterimState fromUnknownToOn = new OnOffInterimState(
            null,
            OnOffInstantStates.on,
            false);
    /**
     * Uses the four-argument constructor, so the span is marked impossible and reboots are
     * possible.
     */
    public static final InterimState fromDownToOn = new OnOffInterimState(
            BootInstantStates.down,
            OnOffInstantStates.on,
            true,
            true);
    public static final InterimState fromDownToOff = new OnOffInterimState(
            BootInstantStates.down,
            OnOffInstantStates.off,
            true,
            true);
    /**
     * Has the same ends as fromOffToOn, but unlike it, this span is marked impossible and allows
     * reboots inside.
     */
    public static final InterimState fromOffToOnNow = new OnOffInterimState(
            OnOffInstantStates.off,
            OnOffInstantStates.on,
            true,
            true);

}
