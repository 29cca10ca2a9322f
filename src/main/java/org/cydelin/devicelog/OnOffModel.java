/*
 * Holds the data and layout for a 24-hour on/off chart. The public setters turn sessions, lapses
 * or instant events into a list of lapses clipped to a time range. The private setMap stores that
 * list and rebuilds Stats under mapLock. setTheme derives colors, paints and hour labels, and must
 * run before setSize, getPaint or getLabelColor. setSize then derives the line height and picture
 * area from the theme's margins. TwoState wraps each lapse state so Stats can key durations and
 * counts, with a shared unsure bucket for lapses whose state may change inside.
 */
package org.cydelin.devicelog;

import android.graphics.Paint;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cydelin.devicelog.common.Range;
import org.cydelin.devicelog.common.Time;
import org.cydelin.devicelog.common.Timer;
import org.cydelin.devicelog.lapsestate.InterimState;
import org.cydelin.devicelog.lapsestate.OnOffInterimState;
import org.cydelin.devicelog.lapsestate.OnOffInterimStates;

public class OnOffModel {
    /**
     * Guards _map and _stats so that a list and its stats are replaced together, and so canDraw
     * reads a consistent list.
     */
    private final Object mapLock = new Object();
    private List<LapseConverter.Lapse> _map;
    private Stats _stats;
    private final Listener _listener;
    private OnOffTheme theme;
    private final Map<TwoState, Paint> paints = new HashMap<>();
    private final Map<TwoState, Integer> chartColors = new HashMap<>();
    private final Map<TwoState, Integer> labelColors = new HashMap<>();
    public int labelMixedColor;
    public Paint numberPaint = new Paint();
    public String[] hourLabels = new String[24];
    public int boundsWidth;
    public int boundsHeight;
    public float picLeft = 0;
    public float picTop = 0;
    public float picWidth;
    public float picHeight;
    public float lineHeight;
    public OnOffView.Style style;

    public OnOffModel (Listener l) {
        _listener = l;
    }

    /**
     * States without their own paint, such as those added through TwoState.getOrCreate, fall back
     * to the unsure paint. Before setTheme there are no paints, and the result is null.
     */
    public Paint getPaint(TwoState state){
        Paint result = paints.get(state);
        if (result == null)
            result = paints.get(TwoState.unsure);
        return result;
    }

    public Paint getPaint(InterimState state) {
        return getPaint(TwoState.get(state));
    }

    /**
     * Uses the same fallback as getPaint. setTheme must have run first, or unboxing the null
     * result fails.
     */
    public int getLabelColor(TwoState state) {
        Integer result = labelColors.get(state);
        if (result == null)
            result = labelColors.get(TwoState.unsure);
        return result;
    }

    private void setMap (List<LapseConverter.Lapse> map) {
        synchronized (mapLock) {
            _map = map;
            _stats = new Stats(_map);
        }
    }

    /**
     * Lapses wholly outside [from, to], including those that only touch an edge, are dropped. One
     * spanning from is restarted at from, and one spanning to is ended at to.
     */
    public void setMap (List<LapseConverter.Lapse> map, Long from, Long to) {
        if (map == null || map.size() == 0 || from == null || to == null || to < from) {
            setMap(null);
        }
        else {
            List<LapseConverter.Lapse> clipped = new ArrayList<>();
            for (int i = 0; i < map.size(); i++) {
                LapseConverter.Lapse p = map.get(i);
                if (p.end < p.start)
                    throw new AssertionError();
                // Example with from 100 and to 200: a lapse from 50 to 250 becomes 100 to 200, one
                // from 150 to 250 becomes 150 to 200, and one from 200 to 300 is dropped. A lapse
                // that ends before it starts throws AssertionError.
                if (p.end <= from || to <= p.start) {
                }
                else if (p.start <= from && from <= p.end) {
                    // A lapse spanning both edges takes this branch and is also cut at to.
                    clipped.add(new LapseConverter.Lapse(from, (p.end < to)?p.end:to, p.state));
                }
                else if (p.start <= to && to <= p.end) {
                    clipped.add(new LapseConverter.Lapse(p.start, to, p.state));
                }
                else {
                    clipped.add(p);
                }
            }

            setMap(clipped);
        }
    }

    /**
     * Turns on sessions, taken in ascending start order, into alternating off and on lapses
     * covering all of [from, to]. Example with from 0, to 100 and sessions 10–20, 15–30 and 50–60:
     * the result is off 0–10 and on 10–20, which the overlap widens to 10–30, then off 30–50, on
     * 50–60 and a trailing off 60–100.
     */
    public void setOns (List<Range> sessions, Long from, Long to) {
        if (sessions == null || from == null || to == null || to < from) {
            setMap(null);
        }
        else {
            List<LapseConverter.Lapse> map = new ArrayList<>();

            boolean drawNothingIfEmpty = false;

            if (drawNothingIfEmpty || sessions.size() != 0) {
                // lastOnPart holds the last on lapse added; it is used to fill the off gap before
                // the next session and to merge overlapping sessions.
                LapseConverter.Lapse lastOnPart = null;
                for (int i = 0; i < sessions.size(); i++) {
                    Range s = sessions.get(i);
                    if (s.end < s.start)
                        throw new AssertionError();

                    if (s.end <= from || to <= s.start) {
                        // skip
                    } else {
                        // A session already running at from starts the first on lapse at from,
                        // with no off lapse before it.
                        if (s.start <= from && from <= s.end) {
                            lastOnPart = new LapseConverter.Lapse(from, (s.end < to)?s.end:to, OnOffInterimStates.on);
                            map.add(lastOnPart);
                        } else {
                            if (lastOnPart == null) {
                                map.add(new LapseConverter.Lapse(from, s.start, OnOffInterimStates.off));
                            } else {
                                // A session lying wholly inside the last on lapse adds nothing.
                                if (s.end <= lastOnPart.end) {
                                    continue;
                                }
                                // An overlapping session replaces the last on lapse with a longer
                                // one, still capped at to, instead of adding a new lapse.
                                if (s.start <= lastOnPart.end && lastOnPart.end <= s.end) {
                                    map.remove(lastOnPart);
                                    lastOnPart = new LapseConverter.Lapse(lastOnPart.start, (s.end < to)?s.end:to, lastOnPart.state);
                                    map.add(lastOnPart);
                                    continue;
                                }
                                if (s.start <= lastOnPart.end)
                                    throw new AssertionError();
                                map.add(new LapseConverter.Lapse(lastOnPart.end, s.start, OnOffInterimStates.off));
                            }
                            lastOnPart = new LapseConverter.Lapse(s.start, (s.end < to)?s.end:to, OnOffInterimStates.on);
                            map.add(lastOnPart);
                        }
                    }
                }

                // With no session inside the range, the whole range is off. Otherwise an off lapse
                // runs from the last on end to to, unless that on lapse already reaches to.
                if (lastOnPart == null) {
                    map.add(new LapseConverter.Lapse(from, to, OnOffInterimStates.off));
                }
                else {
                    if (lastOnPart.end < to)
                        map.add(new LapseConverter.Lapse(lastOnPart.end, to, OnOffInterimStates.off));
                }
            }
            else {
                // no sessions: the whole range is off
                map.add(new LapseConverter.Lapse(from, to, OnOffInterimStates.off));
            }

            setMap(map);
        }
    }

    /**
     * The three LapseConverter stages run in order, each on the previous stage's result, and each
     * one is timed.
     */
    public void setOnOff (List<LapseConverter.InstantEvent> onoff, Long from, Long to, Long now) {
        if (onoff == null || from == null || to == null || to < from) {
            setMap(null);
        }
        else {
            Timer t1 = Timer.start("convertOnOff");
            List<LapseConverter.Lapse> converted = LapseConverter.convertOnOff(onoff);
            t1.finish();

            Timer t2 = Timer.start("trim");
            List<LapseConverter.Lapse> trimmed = LapseConverter.trim(converted, from, to);
            t2.finish();

            Timer t3 = Timer.start("splitNow");
            List<LapseConverter.Lapse> split = LapseConverter.splitNow(trimmed, now);
            t3.finish();

            setMap(split);
        }
    }

    /**
     * Returns the stored list itself, read without mapLock.
     */
    public List<LapseConverter.Lapse> getState () { return _map; }

    public interface Listener {
        public String formatTime(Date date);
    }

    public Stats getStats() {
        return _stats;
    }

    /**
     * Wraps an interim state so it can serve as a chart key. on, off and unsure are fixed
     * instances, null maps to unsure, and any other state gets a single shared instance on its
     * first getOrCreate.
     */
    public static class TwoState implements Comparable<TwoState> {
        public static final TwoState on = new TwoState(OnOffInterimStates.on);
        public static final TwoState off = new TwoState(OnOffInterimStates.off);
        public static final TwoState unsure = new TwoState(null);
        private static final Map<InterimState, TwoState> map = new HashMap<>();
        public final InterimState state;
        static {
            map.put(OnOffInterimStates.on, on);
            map.put(OnOffInterimStates.off, off);
            map.put(null, unsure);
        }
        public static TwoState getOrCreate(InterimState state) {
            TwoState result = get(state);
            if (result == null) {
                result = new TwoState(state);
                map.put(state, result);
            }
            return result;
        }
        public static TwoState get(InterimState state) {
            return map.get(state);
        }
        private TwoState(InterimState state) {
            this.state = state;
        }
        // ascending order
        @Override
        public int compareTo(@NonNull TwoState other) {
            // Orders on first, then off, then unsure, then other states by their OnOffInterimState
            // order; this is the order that the Stats TreeSet and the getDurations tie-break use.
            // Same wrapper or equal state gives 0. Example: off against unsure gives -1. A state
            // outside the three must be an OnOffInterimState, or the cast throws
            // ClassCastException.
            if (!(equals(other) || state == other.state || state != null && state.equals(other.state))) {
                if (this == on)
                    return -1;
                if (other == on)
                    return 1;
                if (this == off)
                    return -1;
                if (other == off)
                    return 1;
                if (this == unsure)
                    return -1;
                if (other == unsure)
                    return 1;
                OnOffInterimState s1 = (OnOffInterimState) state;
                OnOffInterimState s2 = (OnOffInterimState) other.state;
                return s1.order - s2.order;
            }
            else {
                return 0;
            }
        }

        @Override
        public String toString() {
            return "TwoState " + state;
        }
    }

    public class Stats extends LapseStats<TwoState> {
        public Stats(List<LapseConverter.Lapse> map) {
            super(map);
        }

        @Override
        public long fill(LapseConverter.Lapse lapse, Set<TwoState> states, Map<TwoState, Long> durations, Map<TwoState, Float> parts, Map<TwoState, Integer> counts) {
            // Adds the lapse's length and one count to its own state, and also to unsure when its
            // state allows changes inside, so unsure overlaps the other states. The length is
            // returned only once toward the total, so aspects can add up to more than 1. Example:
            // on 0–60 and an uncertain off 60–100 give on 0.6, off 0.4 and unsure 0.4.
            TwoState state = TwoState.getOrCreate(lapse.state);
            states.add(state);
            boolean isUnsure = lapse.state.areChangesInsidePossible;
            if (isUnsure) {
                states.add(TwoState.unsure);
            }
            Long dur = durations.get(state);
            if (dur == null)
                dur = 0L;
            long change = lapse.end - lapse.start;
            durations.put(state, dur + change);
            if (isUnsure) {
                dur = durations.get(TwoState.unsure);
                if (dur == null)
                    dur = 0L;
                durations.put(TwoState.unsure, dur + change);
            }
            Integer count = counts.get(state);
            if (count == null)
                count = 0;
            counts.put(state, count + 1);
            if (isUnsure) {
                count = counts.get(TwoState.unsure);
                if (count == null)
                    count = 0;
                counts.put(TwoState.unsure, count + 1);
            }
            return change;
        }
    }

    /**
     * Needs setTheme first, since it reads the theme's margins and useNumbers. It must run again
     * after each setTheme, because setTheme resets stroke widths to 4.
     */
    public void setSize (int width, int height) {
        boundsWidth = width;
        boundsHeight = height;
        picWidth = boundsWidth;
        picHeight = boundsHeight;

        // The divisor is 24 line heights plus the gaps increaseY adds after hours 0 to 22: one
        // margin12, six margin3 and sixteen margin1. Example: height 1000 with margins 2, 1 and
        // 0.5 gives 24 + 2 + 6 + 8 = 40, so lineHeight is 25.
        lineHeight = picHeight /
                (24 + theme.margin12 * 1f + theme.margin3 * 6f + theme.margin1 * 16f);

        if (theme.useNumbers) {
            // calculate picLeft
            numberPaint.setTextSize(lineHeight * 1.30f);
            // Labels are right-aligned at 1.3 line heights, so the picture starts after the widest
            // label.
            picLeft = getMaxHourLabelWidth();
        }

        picWidth -= picLeft;
        picHeight -= picTop;

        // Each chart paint is stroked one line height thick.
        for (Paint p : paints.values()){
            p.setStrokeWidth(lineHeight);
        }
    }

    public boolean canDraw() {
        synchronized (mapLock) {
            return boundsWidth > 0 && boundsHeight > 0 &&
                    (_map != null && _map.size() > 0);
        }
    }

    public void setTheme(OnOffTheme theme) {
        this.theme = theme;
        chartColors.put(TwoState.on, theme.colorChartOn);
        chartColors.put(TwoState.off, theme.colorChartOff);
        chartColors.put(TwoState.unsure, theme.colorChartUnknown);
        labelColors.put(TwoState.on, theme.colorLabelOn);
        labelColors.put(TwoState.off, theme.colorLabelOff);
        labelColors.put(TwoState.unsure, theme.colorLabelUnknown);
        labelMixedColor = theme.colorLabelMixed;

        // Paints are rebuilt only for on, off and unsure; other states get the unsure paint
        // through getPaint.
        paints.clear();
        for (TwoState state : chartColors.keySet()) {
            Paint p = new Paint();
            Integer colorValue = chartColors.get(state);
            if (colorValue != null) {
                p.setColor(colorValue);
            }
            p.setStrokeWidth(4);
            p.setAntiAlias(true);
            paints.put(state, p);
        }

        numberPaint.setColor(theme.colorLabelMixed);
        numberPaint.setAntiAlias(true);
        numberPaint.setTextAlign(Paint.Align.RIGHT);
        Calendar cal = Calendar.getInstance();
        // Each label is the listener's text for hour i, followed by a space that separates it from
        // the chart. setTimeInMillis(0) resets the fields that set leaves untouched, such as
        // seconds and milliseconds.
        for (int i = 0; i < hourLabels.length; i++){
            cal.setTimeInMillis(0);
            cal.set(0, 0, 0, i, 0);
            hourLabels[i] = _listener.formatTime(cal.getTime()) + " ";
        }
    }

    public OnOffTheme getTheme() {
        return theme;
    }

    private float getMaxHourLabelWidth () {
        float maxWidth = 0;
        for (String s : hourLabels)
            maxWidth = Math.max(maxWidth, numberPaint.measureText(s));
        return maxWidth;
    }

    /**
     * Returns the y of the next hour line: one line height plus a gap of multiplier line heights,
     * chosen by the local hour of time. Example: lineHeight 25 and margin3 of 1 at 3 o'clock move
     * y by 50.
     */
    public float increaseY (Long time, float y) {
        int hour = Time.getHourLocal(time);
        float multiplier;
        if (hour == 3 || hour == 6 || hour == 9 || hour == 15 || hour == 18 || hour == 21)
            multiplier = theme.margin3;
        else if (hour == 12)
            multiplier = theme.margin12;
        else
            multiplier = theme.margin1;

        return  y +
                lineHeight + lineHeight * multiplier;
    }
}
