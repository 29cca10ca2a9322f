/*
 * Describes a span between two instant states. It records the state on entry and on exit, whether
 * changes or reboots may happen inside the span, and whether the span is impossible. Each
 * constructor fixes which of these flags the caller can set.
 */
package org.cydelin.devicelog.lapsestate;

public class InterimState {

    public final InstantState enterState;
    public final InstantState exitState;
    public final boolean areChangesInsidePossible;
    public final boolean areRebootsInsidePossible;
    public final boolean isImpossible;

    /**
     * A single solid state: it is the same at both ends, and neither changes nor reboots can
     * happen inside.
     */
    public InterimState(InstantState solidState) {
        this.enterState = solidState;
        this.exitState = solidState;
        areChangesInsidePossible = false;
        areRebootsInsidePossible = false;
        isImpossible = false;
    }

    /**
     * Two-ended span in which changes are possible but reboots are not.
     */
    public InterimState(InstantState enterState, InstantState exitState) {
        this.enterState = enterState;
        this.exitState = exitState;
        areChangesInsidePossible = true;
        areRebootsInsidePossible = false;
        isImpossible = false;
    }

    public InterimState(InstantState enterState, InstantState exitState, boolean areRebootsInsidePossible) {
        this.enterState = enterState;
        this.exitState = exitState;
        areChangesInsidePossible = true;
        this.areRebootsInsidePossible = areRebootsInsidePossible;
        isImpossible = false;
    }

    /**
     * Only constructor that can set isImpossible.
     */
    public InterimState(InstantState enterState, InstantState exitState, boolean areRebootsInsidePossible, boolean isImpossible) {
        this.enterState = enterState;
        this.exitState = exitState;
        areChangesInsidePossible = true;
        this.areRebootsInsidePossible = areRebootsInsidePossible;
        this.isImpossible = isImpossible;
    }

    /**
     * A solid state prints as its own name. Any other span prints as "enter → exit", with hair
     * spaces around the arrow: fromOffToOn gives "off → on", and a null end prints as "null".
     */
    @Override
    public String toString() {
        if (!areChangesInsidePossible)
            return enterState + "";
        else
            return enterState + "\u200a\u2192\u200a" + exitState;
    }

}
