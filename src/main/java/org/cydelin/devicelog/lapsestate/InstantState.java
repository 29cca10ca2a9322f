/*
 * Empty base type for a state at a single moment. Its instances are compared by reference.
 */
package org.cydelin.devicelog.lapsestate;

public class InstantState {
}
