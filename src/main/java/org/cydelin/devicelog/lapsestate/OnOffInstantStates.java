/*
 * Two shared OnOffInstantState singletons, on and off. They are distinguished by reference, and
 * their toString returns their name.
 */
package org.cydelin.devicelog.lapsestate;

public class OnOffInstantStates {

    public static final OnOffInstantState on = new OnOffInstantState() {
        @Override
        public String toString() {
            return "on";
        }
    };
    public static final OnOffInstantState off = new OnOffInstantState() {
        @Override
        public String toString() {
            return "off";
        }
    };

}
