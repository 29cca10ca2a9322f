/*
 * InterimState that numbers each instance in creation order. Each constructor passes its arguments
 * to the matching InterimState constructor and then takes the next order value.
 */
package org.cydelin.devicelog.lapsestate;

public class OnOffInterimState extends InterimState {

    /**
     * Plain static counter shared by all instances. The first instance created gets order 0.
     */
    private static int lastOrder;
    public final int order;

    public OnOffInterimState(InstantState solidState) {
        super(solidState);
        order = lastOrder++;
    }

    public OnOffInterimState(InstantState enterState, InstantState exitState) {
        super(enterState, exitState);
        order = lastOrder++;
    }

    public OnOffInterimState(InstantState enterState, InstantState exitState, boolean areRebootsInsidePossible) {
        super(enterState, exitState, areRebootsInsidePossible);
        order = lastOrder++;
    }

    public OnOffInterimState(InstantState enterState, InstantState exitState, boolean areRebootsInsidePossible, boolean isImpossible) {
        super(enterState, exitState, areRebootsInsidePossible, isImpossible);
        order = lastOrder++;
    }
}
