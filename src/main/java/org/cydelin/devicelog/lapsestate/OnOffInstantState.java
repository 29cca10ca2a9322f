/*
 * Marker subtype of InstantState for the on and off instants.
 */
package org.cydelin.devicelog.lapsestate;

public class OnOffInstantState extends InstantState {
}
