/*
 * Two shared BootInstantState singletons, boot and down. Since equals is not overridden, they are
 * told apart by reference, and their toString returns their name.
 */
package org.cydelin.devicelog.lapsestate;

public class BootInstantStates {

    public static final InstantState boot = new BootInstantState() {
        @Override
        public String toString() {
            return "boot";
        }
    };
    public static final InstantState down = new BootInstantState() {
        @Override
        public String toString() {
            return "down";
        }
    };

}
