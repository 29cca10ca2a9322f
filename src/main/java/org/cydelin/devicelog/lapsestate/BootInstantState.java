/*
 * Marker subtype of InstantState for boot-related instants, kept separate from on and off states.
 */
package org.cydelin.devicelog.lapsestate;

public class BootInstantState extends InstantState {
}
