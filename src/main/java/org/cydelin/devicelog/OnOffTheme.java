/*
 * Holds the colors, margins and flags that OnOffView hands to its model to draw with. Each color
 * is read from app resources through the given context, and the other fields get fixed defaults.
 * Every field is public and mutable, so callers can change them after construction.
 */
package org.cydelin.devicelog;

import android.content.Context;
import android.support.v4.content.ContextCompat;

public class OnOffTheme {
    public int colorChartOn;
    public int colorChartOff;
    public int colorChartUnknown;
    public int colorLabelOn;
    public int colorLabelOff;
    public int colorLabelUnknown;
    public int colorLabelMixed;
    public float margin1;
    public float margin3;
    public float margin12;
    public boolean useSpacing;
    public boolean useNumbers;

    public OnOffTheme(Context context) {
        colorChartOn = ContextCompat.getColor(context, R.color.range_chart_on);
        colorChartOff = ContextCompat.getColor(context, R.color.range_chart_off);
        colorChartUnknown = ContextCompat.getColor(context, R.color.range_chart_unknown);
        colorLabelOn = ContextCompat.getColor(context, R.color.range_label_on);
        colorLabelOff = ContextCompat.getColor(context, R.color.range_label_off);
        colorLabelUnknown = ContextCompat.getColor(context, R.color.range_label_unknown);
        colorLabelMixed = ContextCompat.getColor(context, R.color.range_label_mixed);
        // margin1 is 0.25, so margin3 comes out as 0.75 and margin12 as 1.25; changing margin1
        // scales both.
        margin1 = 0.25f;
        margin3 = margin1 * 3f;
        margin12 = margin1 * 5f;
        useSpacing = true;
        // OnOffView.drawHourLabel checks this flag before drawing any hour label.
        useNumbers = true;
    }
}
