package org.cydelin.devicelog;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.cydelin.devicelog.common.Func2;
import org.cydelin.devicelog.common.Timer;

/**
 * Aggregates per-state total duration, piece count and share of total time over a list of lapses.
 * The subclass's fill decides which states a lapse is counted under, so one lapse may add to
 * several states.
 */
public abstract class LapseStats<TState> {
    private final Set<TState> states = new TreeSet<>();
    private final Map<TState, Long> durations = new HashMap<>();
    private final Map<TState, Float> parts = new HashMap<>();
    private final Map<TState, Integer> counts = new HashMap<>();
    private final int totalCount;
    private final long totalDuration;

    public LapseStats(List<LapseConverter.Lapse> map) {
        Timer t1 = Timer.start("LapseStats");
        long duration = 0;
        for (LapseConverter.Lapse lapse : map) {
            duration += fill(lapse, states, durations, parts, counts);
        }
        // This is the number of lapses, not the sum of per-state counts, since fill may count one
        // lapse under more than one state.
        totalCount = map.size();
        totalDuration = duration;
        for (TState state : states) {
            long dur = durations.get(state);
            // Share of the summed duration, e.g. 30 of 120 ms gives 0.25. With a zero total, the
            // double division yields NaN or infinity rather than throwing.
            float aspect = (float)((double)dur / totalDuration);
            parts.put(state, aspect);
        }
        t1.finish();
    }

    public long getDuration(TState state) {
        return durations.get(state);
    }

    public int getPieces(TState state) {
        return counts.get(state);
    }

    public float getAspect(TState state) {
        return parts.get(state);
    }

    public int getTotalPieces() {
        return totalCount;
    }

    public Set<TState> getStates() { return states; }

    // returns copy of durations sorted in descending order
    public Map<TState, Long> getDurations() {
        // Equal durations are ordered by the states themselves, so states with equal durations
        // still stay as separate entries and each state is found again by a lookup.
        Map<TState, Long> result = new TreeMap<>(new ValueComparator<>(durations, new Func2<Long, Long, Boolean>() {
            @Override
            public Boolean run(Long first, Long second) {
                return first >= second;
            }
        }));
        result.putAll(durations);
        return result;
    }

    /**
     * Adds the lapse to the given collections and returns the duration it contributes to the
     * overall total.
     */
    public abstract long fill(LapseConverter.Lapse lapse, Set<TState> states, Map<TState, Long> durations, Map<TState, Float> parts, Map<TState, Integer> counts);

    class ValueComparator<TValue> implements Comparator<TState> {
        Map<TState, TValue> base;
        private Func2<TValue, TValue, Boolean> moreOrEqual;

        public ValueComparator(Map<TState, TValue> base, Func2<TValue, TValue, Boolean> moreOrEqual) {
            this.base = base;
            this.moreOrEqual = moreOrEqual;
        }

        @SuppressWarnings("unchecked")
        public int compare(TState a, TState b) {
            // Returns -1 whenever the first value is more than the second, which puts larger values
            // first. Equal values fall back to the states' own order, the one the states set uses.
            boolean aMoreOrEqual = moreOrEqual.run(base.get(a), base.get(b));
            if (aMoreOrEqual && moreOrEqual.run(base.get(b), base.get(a))) {
                return ((Comparable<TState>) a).compareTo(b);
            }
            return aMoreOrEqual ? -1 : 1;
        }
    }
}
