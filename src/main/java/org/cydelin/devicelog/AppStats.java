package org.cydelin.devicelog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cydelin.devicelog.lapsestate.InstantState;
import org.cydelin.devicelog.lapsestate.InterimState;
import org.cydelin.devicelog.lapsestate.OnOffInterimState;
import org.cydelin.devicelog.lapsestate.OnOffInterimStates;

/**
 * Per-app lapse statistics. Each lapse is counted under its own composite state and, where it
 * applies, also under the aggregate unsure and on states. The aggregates therefore overlap the
 * individual entries and must not be summed with them.
 */
public class AppStats extends LapseStats<AppStats.AppCompositeState> {
    public AppStats(List<LapseConverter.Lapse> map) {
        super(map);
    }

    /**
     * Adds one lapse to the duration and count maps and returns its length. For example, an app
     * lapse from 1000 to 4000 that allows inside changes adds 3000 to the app, unsure and on
     * durations, and 1 to each of their counts.
     */
    @Override
    public long fill(LapseConverter.Lapse lapse, Set<AppCompositeState> totalSpentStates, Map<AppCompositeState, Long> lapsesDurationsByStates, Map<AppCompositeState, Float> lapsesPartsByStates, Map<AppCompositeState, Integer> lapsesCountByStates) {
        // composite states in a mixed pie may be:
        // 1. individual states: app 1, app 2, app 3 etc
        AppCompositeState stateComposite = AppCompositeState.get(lapse.state);
        totalSpentStates.add(stateComposite);
        // 2. concatenated state for unsure states: unsure
        boolean isUnsure = lapse.state.areChangesInsidePossible;
        if (isUnsure) {
            totalSpentStates.add(AppCompositeState.unsure);
        }
        // 3. concatenated state for on states: on
        boolean isOn = lapse.state instanceof AppStats.AppInterimState;
        // The on aggregate collects every AppInterimState lapse, whichever app it is.
        if (isOn) {
            totalSpentStates.add(AppCompositeState.on);
        }

        // prepare base
        Long duration = lapsesDurationsByStates.get(stateComposite);
        // A missing entry counts as zero on the first lapse for that state.
        if (duration == null) {
            duration = 0L;
        }
        long lapseDuration = lapse.end - lapse.start;

        lapsesDurationsByStates.put(stateComposite, duration + lapseDuration);

        // 2. concatenated state for unsure states: unsure
        if (isUnsure) {
            duration = lapsesDurationsByStates.get(AppCompositeState.unsure);
            if (duration == null) {
                duration = 0L;
            }

            lapsesDurationsByStates.put(AppCompositeState.unsure, duration + lapseDuration);
        }
        // 3. concatenated state for on states: on
        if (isOn) {
            duration = lapsesDurationsByStates.get(AppCompositeState.on);
            if (duration == null) {
                duration = 0L;
            }

            lapsesDurationsByStates.put(AppCompositeState.on, duration + lapseDuration);
        }

        // calculate pieces
        Integer lapsesCount = lapsesCountByStates.get(stateComposite);
        if (lapsesCount == null) {
            lapsesCount = 0;
        }
        lapsesCountByStates.put(stateComposite, lapsesCount + 1);

        if (isUnsure) {
            lapsesCount = lapsesCountByStates.get(AppCompositeState.unsure);
            if (lapsesCount == null) {
                lapsesCount = 0;
            }

            lapsesCountByStates.put(AppCompositeState.unsure, lapsesCount + 1);
        }
        if (isOn) {
            lapsesCount = lapsesCountByStates.get(AppCompositeState.on);
            if (lapsesCount == null) {
                lapsesCount = 0;
            }

            lapsesCountByStates.put(AppCompositeState.on, lapsesCount + 1);
        }

        return lapseDuration;
    }

    /**
     * Interned by name: get returns the same instance for equal names, so subjects can be compared
     * by reference.
     */
    public static class AppSubject extends LapseConverter.EventSubject {
        private final static Map<String, AppSubject> map = new HashMap<>();

        public final String name;

        private AppSubject(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }

        public static AppSubject get(String name) {
            AppSubject result = map.get(name);
            if (result == null) {
                result = new AppSubject(name);

                map.put(name, result);
            }
            return result;
        }
    }

    /**
     * Wraps an InterimState for use as a map key. Instances are interned per state and null maps
     * to unsure, so the predefined on, off and unsure can be tested with ==.
     */
    public static class AppCompositeState implements Comparable<AppCompositeState> {
        private final static Map<String, AppInstantState> instantStatesByName = new HashMap<>();
        private final static Map<String, AppInterimState> interimStatesByName = new HashMap<>();
        private final static Map<InterimState, AppCompositeState> compositeStatesByState = new HashMap<>();

        public static final AppCompositeState on = new AppCompositeState(OnOffInterimStates.on);
        public static final AppCompositeState off = new AppCompositeState(OnOffInterimStates.off);
        public static final AppCompositeState unsure = new AppCompositeState(null);

        public final InterimState state;

        static {
            // Registers the predefined constants so get() returns them instead of creating copies.
            // The static fields above are initialised first because of declaration order.
            compositeStatesByState.put(OnOffInterimStates.on, on);
            compositeStatesByState.put(OnOffInterimStates.off, off);
            compositeStatesByState.put(null, unsure);
        }
        /**
         * Interned per name, so equal names give the same instance.
         */
        public static AppInstantState getInstant(String name) {
            AppInstantState result = instantStatesByName.get(name);
            if (result == null) {
                result =  new AppInstantState(name);

                instantStatesByName.put(name, result);
            }
            return result;
        }
        /**
         * Interned per name. Each interim state enters through the instant state of the same name.
         */
        public static AppInterimState getInterim(String name) {
            AppInterimState result = interimStatesByName.get(name);
            if (result == null) {
                result =  new AppInterimState(name);

                interimStatesByName.put(name, result);
            }
            return result;
        }

        public static AppCompositeState get(InterimState state) {
            AppCompositeState result = compositeStatesByState.get(state);
            if (result == null) {
                result =  new AppCompositeState(state);

                compositeStatesByState.put(state, result);
            }
            return result;
        }

        private AppCompositeState(InterimState state) {
            this.state = state;
        }

        /**
         * Equal states compare 0. App states sort first, by name. Then come on, off and unsure,
         * then other OnOffInterimState values by their order field. Any remaining pair gives -1.
         */
        @Override
        public int compareTo(AppCompositeState other) {
            int result;
            if (equals(other) || state == other.state || (state != null && state.equals(other.state))) {
                result = 0;
            }
            else {
                AppInterimState thisState = state instanceof AppInterimState ? (AppInterimState) state : null;
                AppInterimState otherState = other.state instanceof AppInterimState ? (AppInterimState) other.state : null;
                if( thisState != null && otherState != null) {
                    result = thisState.name.compareTo(otherState.name);
                }
                else {
                    if (thisState != null && otherState == null) {
                        result = -1;
                    } else if (thisState == null && otherState != null) {
                        result = 1;
                    } else if (this == on) {
                        result = -1;
                    } else if (other == on) {
                        result = 1;
                    } else if (this == off) {
                        result = -1;
                    } else if (other == off) {
                        result = 1;
                    } else if (this == unsure) {
                        result = -1;
                    } else if (other == unsure) {
                        result = 1;
                    } else if (state instanceof OnOffInterimState && other.state instanceof OnOffInterimState) {
                        OnOffInterimState thisInterim = (OnOffInterimState) state;
                        OnOffInterimState otherInterim = (OnOffInterimState) other.state;
                        result = thisInterim.order - otherInterim.order;
                    } else {
                        result = -1;
                    }
                }
            }

            return result;
        }

        @Override
        public String toString() {
            return "AppCompositeState " + state;
        }
    }

    public static class AppInterimState extends InterimState {
        public final String name;

        public AppInterimState(String name) {
            // The enter state is the interned AppInstantState of the same name. AppStatsViewModel
            // relies on it to recognise app states.
            super(AppCompositeState.getInstant(name));
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static class AppInstantState extends InstantState {
        public final String name;

        public AppInstantState(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
