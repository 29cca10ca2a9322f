/*
 * Holds an event filter together with a display title and whether the view is drawn graphically.
 */
package org.cydelin.devicelog.settings;

import org.cydelin.devicelog.db.EventFilter;

public class View {
    public final String title;
    public final EventFilter eventFilter;
    public final boolean isGraphical;

    public View(EventFilter eventFilter, boolean isGraphical, String title) {
        this.eventFilter = eventFilter;
        this.isGraphical = isGraphical;
        this.title = title;
    }
}
