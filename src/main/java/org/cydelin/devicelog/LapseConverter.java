/*
 * Turns a list of instant events into a list of lapses, each a time interval tagged with an
 * interim state, covering the span from before the first event to after the last. The events are
 * start records (boot time, on/off state and last-alive time) and the three on/off/down markers.
 * convertOnOff walks each pair of neighbouring events and asks hasBoot and heartbeat whether a
 * reboot or a last-alive moment falls inside the gap, then splits the gap at those moments;
 * convertEventsToLapses does the same pairing but takes the state from a caller-supplied
 * converter. trim clips a lapse list to a time window, and splitNow cuts the last lapse at a given
 * moment. Inconsistent input is reported through the static listener, which every log helper reads
 * and which does nothing while null.
 */
package org.cydelin.devicelog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.cydelin.devicelog.common.Func;
import org.cydelin.devicelog.common.Utils;
import org.cydelin.devicelog.lapsestate.InterimState;
import org.cydelin.devicelog.lapsestate.OnOffInstantState;
import org.cydelin.devicelog.lapsestate.OnOffInstantStates;
import org.cydelin.devicelog.lapsestate.OnOffInterimStates;

/**
 * Has only static methods and nested types, so calls keep no state between them apart from the
 * shared listener.
 */
public class LapseConverter {

    /**
     * Receives diagnostics: category is the name of the log helper that fired, message names the
     * case, and details is the offending subject's or event's text, or null.
     */
    public static interface Listener {
        void log(String category, String message, String details);
    }

    /**
     * Base type of event payloads; convertOnOff either checks for StartSubject or compares by
     * identity with the OnOffSubjects singletons, so any other subject matches none of its pairing
     * cases.
     */
    public static class EventSubject {
        protected EventSubject() {
        }

    }

    /**
     * Start record. A boot or lastAlive of null means that value is unknown, and a start with both
     * boot and state null is treated as incomplete by convertOnOff.
     */
    public static class StartSubject extends EventSubject {
        public final Long boot;
        public final OnOffInstantState state;
        public final Long lastAlive;

        /**
         * Text built on the first toString call and reused afterwards; all fields are final, so
         * the cached text stays accurate.
         */
        private String toString;

        public StartSubject(Long boot, Long lastAlive, OnOffInstantState state) {
            this.boot = boot;
            this.state = state;
            this.lastAlive = lastAlive;
        }

        @Override
        public String toString() {
            if (toString == null) {
                // Times are epoch milliseconds, as the Date constructor expects.
                toString = "started boot=" + (boot == null ? null : new Date(boot)) + " lastAlive=" + (lastAlive == null ? null : new Date(lastAlive));
            }
            return toString;
        }

    }

    /**
     * Singleton markers compared with ==, so another EventSubject whose toString reads "on" would
     * not be recognised as the on marker.
     */
    public static class OnOffSubjects {
        public static final EventSubject on = new EventSubject() {
            @Override
            public String toString() {
                return "on";
            }
        };
        public static final EventSubject off = new EventSubject() {
            @Override
            public String toString() {
                return "off";
            }
        };
        public static final EventSubject down = new EventSubject() {
            @Override
            public String toString() {
                return "down";
            }
        };
    }

    /**
     * The converters pair each event with the one after it in list order, so lapses only come out
     * in time order if events are sorted by moment.
     */
    public static class InstantEvent {
        public final long moment;
        public final EventSubject subject;

        private String toString;

        public InstantEvent(long moment, EventSubject subject) {
            this.moment = moment;
            this.subject = subject;
        }

        @Override
        public String toString() {
            if (toString == null) {
                toString = new Date(moment) + ": " + subject;
            }
            return toString;
        }

    }

    /**
     * A null start means the lapse reaches back without bound into the past, and a null end means
     * it reaches forward without bound into the future.
     */
    public static class Lapse {
        public final Long start;
        public final Long end;
        public final InterimState state;

        private String toString;

        public Lapse(Long start, Long end, InterimState state) {
            this.start = start;
            this.end = end;
            this.state = state;
        }

        @Override
        public String toString() {
            if (toString == null) {
                toString = (start == null ? null : new Date(start)) + " - " + (end == null ? null : new Date(end)) + " " + state;
            }
            return toString;
        }

    }

    /**
     * Boot times closer than this many milliseconds count as the same boot: 5000 and 5999 differ
     * by 999 and match, 5000 and 6000 differ by 1000 and do not.
     */
    private static final int bootEqualEpsilon = 1000;

    /**
     * Decides whether nextStart reports a boot that is new relative to previousStart and falls
     * after latestEvent. A null boot gives false; a boot at or before latestEvent's moment gives
     * false and is logged; with no previous start any such boot is new; otherwise the previous
     * boot must exist, differ by at least bootEqualEpsilon and be earlier. Example: previous boot
     * 10000, latest event 40000, next boot 50000 gives true; a next boot of 39000 gives false and
     * a log entry.
     */
    private static boolean hasBoot(StartSubject previousStart, StartSubject nextStart, InstantEvent latestEvent) {
        // convertOnOff only calls this once nextStart is known to be non-null.
        if (nextStart == null) {
            throw new IllegalArgumentException("nextStart");
        }
        final boolean result;
        final Long nextBoot = nextStart.boot;
        if (nextBoot == null) {
            result = false;
        } else {
            // The first start seen has nothing to compare against, so only the latest-event
            // ordering check applies.
            if (previousStart == null) {
                if (latestEvent != null) {
                    final long previousMoment = latestEvent.moment;
                    if (nextBoot <= previousMoment) {
                        logImpossibleHasBoot("nextBoot <= previousMoment", nextStart);
                        return false;
                    }
                }
                result = true;
            } else {
                if (previousStart.boot != null) {
                    final long previousBoot = previousStart.boot;
                    // A reboot reported twice within the epsilon is the same boot, not a new one.
                    if (Math.abs(nextBoot - previousBoot) < bootEqualEpsilon) {
                        return false;
                    }
                }
                if (latestEvent != null) {
                    final long previousMoment = latestEvent.moment;
                    if (nextBoot <= previousMoment) {
                        logImpossibleHasBoot("nextBoot <= previousMoment", nextStart);
                        return false;
                    }
                }
                // Reaching here with a null previous boot, or one later than the next boot, yields
                // false and is logged as a case that should not occur.
                result = (previousStart.boot != null && previousStart.boot < nextBoot);
                if (!result) {
                    logImpossibleHasBoot("impossible hasBoot end", nextStart);
                }
            }
        }
        return result;
    }

    /**
     * Picks the last-alive moment to split a gap at, or null when it is unusable. It is rejected
     * and logged if it is later than the start event reporting it, dropped if Utils.equal matches
     * it with the latest event's moment (splitting there would give an empty lapse), and otherwise
     * returned as is, possibly null.
     */
    private static Long heartbeat(InstantEvent nextStartEvent, InstantEvent latestEvent) {
        Long result;
        // Callers must pass an event whose subject is a StartSubject and a non-null latestEvent;
        // convertOnOff ensures both.
        final StartSubject nextStartSubject = (StartSubject)nextStartEvent.subject;
        final Long lastAlive = nextStartSubject.lastAlive;
        final long lastEvent = latestEvent.moment;
        final long lastStart = nextStartEvent.moment;
        if (lastAlive != null && lastStart < lastAlive) {
            logImpossibleHeartbeat("lastAlive != null && lastStart < lastAlive", nextStartEvent);
            result = null;
        } else if (Utils.equal(lastAlive, lastEvent)) {
            result = null;
        } else {
            result = lastAlive;
        }
        return result;
    }

    /**
     * Produces one lapse more than there are events: a leading open-past lapse from
     * convert.run(null), one lapse from each event to the next, and an open-ended lapse after the
     * last. Example: events at 100 and 200 give (null,100,run(null)), (100,200,run(e0)),
     * (200,null,run(e1)). A null or empty list gives an empty result.
     */
    public static List<Lapse> convertEventsToLapses(List<InstantEvent> events, Func<InstantEvent, InterimState> convert) {
        List<Lapse> result = new ArrayList<Lapse>();
        InstantEvent current;
        InstantEvent next;
        if (events != null) {
            int size = events.size();
            if (size != 0) {
                for (int n = 0; n < size; n++) {
                    current = events.get(n);
                    // Added before the event's own lapse so the leading lapse comes first and the
                    // list stays ordered by time.
                    if (n == 0) {
                        result.add(new Lapse(null, current.moment, convert.run(null)));
                    }
                    // With a single event both this and the leading case apply, giving two lapses
                    // split at its moment.
                    if (n == size - 1) {
                        result.add(new Lapse(current.moment, null, convert.run(current)));
                    } else {
                        next = events.get(n + 1);
                        result.add(new Lapse(current.moment, next.moment, convert.run(current)));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Builds on/off lapses in three phases per index: the first event also gets lapses reaching
     * into the past, the last gets an open-ended lapse, and every other event is classified
     * together with its successor to emit one to three lapses for the gap between them. A null or
     * empty list gives an empty result.
     */
    public static List<Lapse> convertOnOff(List<InstantEvent> events) {
        final List<Lapse> result = new ArrayList<Lapse>();

        if (events != null) {
            final int size = events.size();
            if (size != 0) {
                InstantEvent current;
                InstantEvent next;
                // Reset every iteration: non-null only when the current event itself is a start.
                StartSubject currentStart = null;
                // last start event seen so far, kept across iterations
                StartSubject currentNotNullStart = null;
                StartSubject nextStart;
                boolean isCurrentStartIncomplete;
                boolean isCurrentStartOn;
                boolean isCurrentStartOff;
                boolean isNextStartIncomplete;
                OnOffInstantState nextStartState;
                boolean hasBoot;
                boolean isNextStartOnWithBoot;
                boolean isNextStartOnNoBoot;
                boolean isNextStartOffWithBoot;
                boolean isNextStartOffNoBoot;
                Long nextStartHeartbeat;

                for (int n = 0; n < size; n++) {
                    current = events.get(n);
                    // An event is either a start record or one of the plain markers; the flags
                    // below describe the start case and are all false for markers.
                    currentStart = (current.subject instanceof StartSubject) ? (StartSubject)current.subject : null;
                    // A start counts as incomplete only when both boot and state are missing; one
                    // with a boot but no state is neither incomplete nor on nor off.
                    isCurrentStartIncomplete = currentStart != null && currentStart.boot == null && currentStart.state == null;
                    // States are compared by identity with the OnOffInstantStates constants.
                    isCurrentStartOn = currentStart != null && currentStart.state == OnOffInstantStates.on;
                    isCurrentStartOff = currentStart != null && currentStart.state == OnOffInstantStates.off;
                    // For a first start carrying a state, the time before its boot is unknownPast
                    // and boot-to-start becomes fromBootToOn or fromBootToOff; an incomplete start
                    // or a marker gives a single unknownPast lapse up to its moment.
                    if (n == 0) {
                        // fromPastToStart
                        if (isCurrentStartOn) {
                            result.add(new Lapse(null, currentStart.boot, OnOffInterimStates.unknownPast));
                            result.add(new Lapse(currentStart.boot, current.moment, OnOffInterimStates.fromBootToOn));
                        } else if (isCurrentStartOff) {
                            result.add(new Lapse(null, currentStart.boot, OnOffInterimStates.unknownPast));
                            result.add(new Lapse(currentStart.boot, current.moment, OnOffInterimStates.fromBootToOff));
                        } else if (isCurrentStartIncomplete || currentStart == null) {
                            result.add(new Lapse(null, current.moment, OnOffInterimStates.unknownPast));
                        } else {
                            // A first start with a boot but no recognised state stops the
                            // conversion.
                            throw new IllegalStateException("unknown currentStart.state");
                        }
                    }
                    // A single start at 1000 with boot 500 and state on produces
                    // (null,500,unknownPast), (500,1000,fromBootToOn) and then (1000,null,on)
                    // here.
                    if (n == size - 1) {
                        // fromStartToNow
                        if (isCurrentStartIncomplete) {
                            // An incomplete last start leaves the present unknown; otherwise the
                            // state of the last start or marker carries on with no end.
                            result.add(new Lapse(current.moment, null, OnOffInterimStates.unknown));
                        } else if (isCurrentStartOn) {
                            result.add(new Lapse(current.moment, null, OnOffInterimStates.on));
                        } else if (isCurrentStartOff) {
                            result.add(new Lapse(current.moment, null, OnOffInterimStates.off));
                        } else if (currentStart == null) {
                            if (current.subject == OnOffSubjects.on) {
                                result.add(new Lapse(current.moment, null, OnOffInterimStates.on));
                            } else if (current.subject == OnOffSubjects.off) {
                                result.add(new Lapse(current.moment, null, OnOffInterimStates.off));
                            } else if (current.subject == OnOffSubjects.down) {
                                result.add(new Lapse(current.moment, null, OnOffInterimStates.down));
                            } else {
                                // A subject that is neither a start nor one of the three
                                // singletons stops the conversion.
                                throw new IllegalStateException("unknown lastState");
                            }
                        } else {
                            // A last start with a boot but no recognised state stops the
                            // conversion.
                            throw new IllegalStateException("unknown current.subject.state");
                        }
                    } else {
                        if (currentStart != null) {
                            // Updated before hasBoot is evaluated, so when the current event is a
                            // start it becomes the reference the next start's boot is compared
                            // with.
                            currentNotNullStart = currentStart;
                        }
                        next = events.get(n + 1);
                        nextStart = (next.subject instanceof StartSubject) ? (StartSubject)next.subject : null;
                        isNextStartIncomplete = nextStart != null && nextStart.boot == null && nextStart.state == null;
                        nextStartState = nextStart == null ? null : nextStart.state;
                        // Passing current as the latest event requires the next boot to fall after
                        // the current moment to count as a new boot.
                        hasBoot = nextStart != null && hasBoot(currentNotNullStart, nextStart, current);
                        // When the next start carries on or off, exactly one of these four flags
                        // is true; for a marker or an incomplete start all four are false.
                        isNextStartOnWithBoot = nextStartState == OnOffInstantStates.on && hasBoot;
                        isNextStartOnNoBoot = nextStartState == OnOffInstantStates.on && !hasBoot;
                        isNextStartOffWithBoot = nextStartState == OnOffInstantStates.off && hasBoot;
                        isNextStartOffNoBoot = nextStartState == OnOffInstantStates.off && !hasBoot;

                        // Only starts carry a last-alive time, so gaps ending in a marker never
                        // get a heartbeat split.
                        nextStartHeartbeat = nextStart == null ? null : heartbeat(next, current);
                        // Used when there is no new boot: the heartbeat must lie strictly inside
                        // the gap to split it.
                        boolean isHeartbeatBetweenCurrentAndNext = nextStartHeartbeat != null &&
                                current.moment < nextStartHeartbeat && nextStartHeartbeat < next.moment;
                        // Used when there is a new boot: the heartbeat must lie strictly between
                        // the current moment and the boot. Example: off at 1000, heartbeat 3000,
                        // boot 5000, next start at 6000 gives (1000,3000,off),
                        // (3000,5000,fromOffToDown), (5000,6000,fromBootToOn).
                        boolean isHeartbeatBetweenCurrentAndBoot = nextStartHeartbeat != null && nextStart.boot != null &&
                                current.moment < nextStartHeartbeat && nextStartHeartbeat< nextStart.boot;

                        // Branches are tested in order and the first match wins; incomplete starts
                        // on either side make the unknown side explicit in the state name.
                        if (isCurrentStartIncomplete && next.subject == OnOffSubjects.on) {
                            result.add(new Lapse(current.moment, next.moment, OnOffInterimStates.fromUnknownToOn));
                        } else if (isCurrentStartIncomplete && next.subject == OnOffSubjects.off) {
                            result.add(new Lapse(current.moment, next.moment, OnOffInterimStates.fromUnknownToOff));
                        } else if (current.subject == OnOffSubjects.on && isNextStartIncomplete) {
                            result.add(new Lapse(current.moment, next.moment, OnOffInterimStates.fromOnToUnknown));
                        } else if (current.subject == OnOffSubjects.off && isNextStartIncomplete) {
                            result.add(new Lapse(current.moment, next.moment, OnOffInterimStates.fromOffToUnknown));
                        } else if (isCurrentStartOn && next.subject == OnOffSubjects.on) {
                            result.add(new Lapse(current.moment, next.moment, OnOffInterimStates.fromOnToUnknown));
                        } else  if (isCurrentStartOn && next.subject == OnOffSubjects.off) {
                            result.add(new Lapse(current.moment, next.moment, OnOffInterimStates.on));
                        } else if (isCurrentStartOff && next.subject == OnOffSubjects.on) {
                            result.add(new Lapse(current.moment, next.moment, OnOffInterimStates.off));
                        } else if (isCurrentStartOff && next.subject == OnOffSubjects.off) {
                            result.add(new Lapse(current.moment, next.moment, OnOffInterimStates.fromOffToUnknown));
                        } else if (current.subject == OnOffSubjects.on && next.subject == OnOffSubjects.on) {
                            result.add(new Lapse(current.moment, next.moment, OnOffInterimStates.fromOnToUnknown));
                        } else if (current.subject == OnOffSubjects.on && next.subject == OnOffSubjects.off) {
                            result.add(new Lapse(current.moment, next.moment, OnOffInterimStates.on));
                        } else if (current.subject == OnOffSubjects.off && next.subject == OnOffSubjects.on) {
                            result.add(new Lapse(current.moment, next.moment, OnOffInterimStates.off));
                        } else if (current.subject == OnOffSubjects.off && next.subject == OnOffSubjects.off) {
                            result.add(new Lapse(current.moment, next.moment, OnOffInterimStates.fromOffToUnknown));
                        } else if (current.subject == OnOffSubjects.off && isNextStartOnWithBoot) {
                            if (isHeartbeatBetweenCurrentAndBoot) {
                                result.add(new Lapse(current.moment, nextStartHeartbeat, OnOffInterimStates.off));
                                result.add(new Lapse(nextStartHeartbeat, nextStart.boot, OnOffInterimStates.fromOffToDown));
                            } else {
                                // Without a usable heartbeat the whole span up to the boot is the
                                // transition to down.
                                result.add(new Lapse(current.moment, nextStart.boot, OnOffInterimStates.fromOffToDown));
                                if (nextStartHeartbeat != null) {
                                    logImpossibleConvertOnOff("case current.subject == OnOffSubjects.off && isNextStartOnWithBoot");
                                }
                            }
                            // The span from the boot to the start event takes the state the start
                            // reports.
                            result.add(new Lapse(nextStart.boot, next.moment, OnOffInterimStates.fromBootToOn));
                        } else if (current.subject == OnOffSubjects.off && isNextStartOnNoBoot) {
                            // No new boot: the device is treated as having stayed up, so the gap
                            // is a direct transition between the two states.
                            if (isHeartbeatBetweenCurrentAndNext) {
                                result.add(new Lapse(current.moment, nextStartHeartbeat, OnOffInterimStates.off));
                                result.add(new Lapse(nextStartHeartbeat, next.moment, OnOffInterimStates.fromOffToOn));
                            } else {
                                result.add(new Lapse(current.moment, next.moment, OnOffInterimStates.fromOffToOn));
                                if (nextStartHeartbeat != null) {
                                    logImpossibleConvertOnOff("case current.subject == OnOffSubjects.off && isNextStartOnNoBoot");
                                }
                            }
                        } else if (current.subject == OnOffSubjects.off && isNextStartOffWithBoot) {
                            if (isHeartbeatBetweenCurrentAndBoot) {
                                result.add(new Lapse(current.moment, nextStartHeartbeat, OnOffInterimStates.off));
                                result.add(new Lapse(nextStartHeartbeat, nextStart.boot, OnOffInterimStates.fromOffToDown));
                            } else {
                                result.add(new Lapse(current.moment, nextStart.boot, OnOffInterimStates.fromOffToDown));
                                if (nextStartHeartbeat != null) {
                                    logImpossibleConvertOnOff("case current.subject == OnOffSubjects.off && isNextStartOffWithBoot");
                                }
                            }
                            result.add(new Lapse(nextStart.boot, next.moment, OnOffInterimStates.fromBootToOff));
                        } else if (current.subject == OnOffSubjects.off && isNextStartOffNoBoot) {
                            if (isHeartbeatBetweenCurrentAndNext) {
                                result.add(new Lapse(current.moment, nextStartHeartbeat, OnOffInterimStates.off));
                                result.add(new Lapse(nextStartHeartbeat, next.moment, OnOffInterimStates.fromOffToOff));
                            } else {
                                result.add(new Lapse(current.moment, next.moment, OnOffInterimStates.fromOffToOff));
                                if (nextStartHeartbeat != null) {
                                    logImpossibleConvertOnOff("case current.subject == OnOffSubjects.off && isNextStartOffNoBoot");
                                }
                            }
                        } else if (current.subject == OnOffSubjects.on && isNextStartOnWithBoot) {
                            if (isHeartbeatBetweenCurrentAndBoot) {
                                result.add(new Lapse(current.moment, nextStartHeartbeat, OnOffInterimStates.on));
                                result.add(new Lapse(nextStartHeartbeat, nextStart.boot, OnOffInterimStates.fromOnToDown));
                            } else {
                                result.add(new Lapse(current.moment, nextStart.boot, OnOffInterimStates.fromOnToDown));
                                if (nextStartHeartbeat != null) {
                                    logImpossibleConvertOnOff("case current.subject == OnOffSubjects.on && isNextStartOnWithBoot");
                                }
                            }
                            result.add(new Lapse(nextStart.boot, next.moment, OnOffInterimStates.fromBootToOn));
                        } else if (current.subject == OnOffSubjects.on && isNextStartOnNoBoot) {
                            if (isHeartbeatBetweenCurrentAndNext) {
                                result.add(new Lapse(current.moment, nextStartHeartbeat, OnOffInterimStates.on));
                                result.add(new Lapse(nextStartHeartbeat, next.moment, OnOffInterimStates.fromOnToOn));
                            } else {
                                result.add(new Lapse(current.moment, next.moment, OnOffInterimStates.fromOnToOn));
                                if (nextStartHeartbeat != null) {
                                    logImpossibleConvertOnOff("case current.subject == OnOffSubjects.on && isNextStartOnNoBoot");
                                }
                            }

                        } else if (current.subject == OnOffSubjects.on && isNextStartOffWithBoot) {
                            if (isHeartbeatBetweenCurrentAndBoot) {
                                result.add(new Lapse(current.moment, nextStartHeartbeat, OnOffInterimStates.on));
                                result.add(new Lapse(nextStartHeartbeat, nextStart.boot, OnOffInterimStates.fromOnToDown));
                            } else {
                                result.add(new Lapse(current.moment, nextStart.boot, OnOffInterimStates.fromOnToDown));
                                if (nextStartHeartbeat != null) {
                                    logImpossibleConvertOnOff("case current.subject == OnOffSubjects.on && isNextStartOffWithBoot");
                                }
                            }
                            result.add(new Lapse(nextStart.boot, next.moment, OnOffInterimStates.fromBootToOff));
                        } else if (current.subject == OnOffSubjects.on && isNextStartOffNoBoot) {
                            if (isHeartbeatBetweenCurrentAndNext) {
                                result.add(new Lapse(current.moment, nextStartHeartbeat, OnOffInterimStates.on));
                                result.add(new Lapse(nextStartHeartbeat, next.moment, OnOffInterimStates.fromOnToOff));
                            } else {
                                result.add(new Lapse(current.moment, next.moment, OnOffInterimStates.fromOnToOff));
                                if (nextStartHeartbeat != null) {
                                    logImpossibleConvertOnOff("case current.subject == OnOffSubjects.on && isNextStartOffNoBoot");
                                }
                            }
                        } else if (isCurrentStartOn && isNextStartOffWithBoot) {
                            if (isHeartbeatBetweenCurrentAndBoot) {
                                result.add(new Lapse(current.moment, nextStartHeartbeat, OnOffInterimStates.on));
                                result.add(new Lapse(nextStartHeartbeat, nextStart.boot, OnOffInterimStates.fromOnToDown));
                            } else {
                                result.add(new Lapse(current.moment, nextStart.boot, OnOffInterimStates.fromOnToDown));
                                if (nextStartHeartbeat != null) {
                                    logImpossibleConvertOnOff("case isCurrentStartOn && isNextStartOffWithBoot");
                                }
                            }
                            result.add(new Lapse(nextStart.boot, next.moment, OnOffInterimStates.fromBootToOff));
                        } else if (isCurrentStartOn && isNextStartOffNoBoot) {
                            if (isHeartbeatBetweenCurrentAndNext) {
                                result.add(new Lapse(current.moment, nextStartHeartbeat, OnOffInterimStates.on));
                                result.add(new Lapse(nextStartHeartbeat, next.moment, OnOffInterimStates.fromOnToOff));
                            } else {
                                result.add(new Lapse(current.moment, next.moment, OnOffInterimStates.fromOnToOff));
                                if (nextStartHeartbeat != null) {
                                    logImpossibleConvertOnOff("case isCurrentStartOn && isNextStartOffNoBoot");
                                }
                            }
                        } else if (isCurrentStartOn && isNextStartOnWithBoot) {
                            if (isHeartbeatBetweenCurrentAndBoot) {
                                result.add(new Lapse(current.moment, nextStartHeartbeat, OnOffInterimStates.on));
                                result.add(new Lapse(nextStartHeartbeat, nextStart.boot, OnOffInterimStates.fromOnToDown));
                            } else {
                                result.add(new Lapse(current.moment, nextStart.boot, OnOffInterimStates.fromOnToDown));
                                if (nextStartHeartbeat != null) {
                                    logImpossibleConvertOnOff("case isCurrentStartOn && isNextStartOnWithBoot");
                                }
                            }
                            result.add(new Lapse(nextStart.boot, next.moment, OnOffInterimStates.fromBootToOn));
                        } else if (isCurrentStartOn && isNextStartOnNoBoot) {
                            if (isHeartbeatBetweenCurrentAndNext) {
                                result.add(new Lapse(current.moment, nextStartHeartbeat, OnOffInterimStates.on));
                                result.add(new Lapse(nextStartHeartbeat, next.moment, OnOffInterimStates.fromOnToOn));
                            } else {
                                result.add(new Lapse(current.moment, next.moment, OnOffInterimStates.fromOnToOn));
                                if (nextStartHeartbeat != null) {
                                    logImpossibleConvertOnOff("case isCurrentStartOn && isNextStartOnNoBoot");
                                }
                            }
                        } else if (isCurrentStartOff && isNextStartOffWithBoot) {
                            if (isHeartbeatBetweenCurrentAndBoot) {
                                result.add(new Lapse(current.moment, nextStartHeartbeat, OnOffInterimStates.off));
                                result.add(new Lapse(nextStartHeartbeat, nextStart.boot, OnOffInterimStates.fromOffToDown));
                            } else {
                                result.add(new Lapse(current.moment, nextStart.boot, OnOffInterimStates.fromOffToDown));
                                if (nextStartHeartbeat != null) {
                                    logImpossibleConvertOnOff("case isCurrentStartOff && isNextStartOffWithBoot");
                                }
                            }
                            result.add(new Lapse(nextStart.boot, next.moment, OnOffInterimStates.fromBootToOff));
                        } else if (isCurrentStartOff && isNextStartOffNoBoot) {
                            if (isHeartbeatBetweenCurrentAndNext) {
                                result.add(new Lapse(current.moment, nextStartHeartbeat, OnOffInterimStates.off));
                                result.add(new Lapse(nextStartHeartbeat, next.moment, OnOffInterimStates.fromOffToOff));
                            } else {
                                result.add(new Lapse(current.moment, next.moment, OnOffInterimStates.fromOffToOff));
                                if (nextStartHeartbeat != null) {
                                    logImpossibleConvertOnOff("case isCurrentStartOff && isNextStartOffNoBoot");
                                }
                            }
                        } else if (isCurrentStartOff && isNextStartOnWithBoot) {
                            if (isHeartbeatBetweenCurrentAndBoot) {
                                result.add(new Lapse(current.moment, nextStartHeartbeat, OnOffInterimStates.off));
                                result.add(new Lapse(nextStartHeartbeat, nextStart.boot, OnOffInterimStates.fromOffToDown));
                            } else {
                                result.add(new Lapse(current.moment, nextStart.boot, OnOffInterimStates.fromOffToDown));
                                if (nextStartHeartbeat != null) {
                                    logImpossibleConvertOnOff("case isCurrentStartOff && isNextStartOnWithBoot");
                                }
                            }
                            result.add(new Lapse(nextStart.boot, next.moment, OnOffInterimStates.fromBootToOn));
                        } else if (isCurrentStartOff && isNextStartOnNoBoot) {
                            if (isHeartbeatBetweenCurrentAndNext) {
                                result.add(new Lapse(current.moment, nextStartHeartbeat, OnOffInterimStates.off));
                                result.add(new Lapse(nextStartHeartbeat, next.moment, OnOffInterimStates.fromOffToOn));
                            } else {
                                result.add(new Lapse(current.moment, next.moment, OnOffInterimStates.fromOffToOn));
                                if (nextStartHeartbeat != null) {
                                    logImpossibleConvertOnOff("case isCurrentStartOff && isNextStartOnNoBoot");
                                }
                            }
                        } else if (current.subject == OnOffSubjects.on && next.subject == OnOffSubjects.down) {
                            result.add(new Lapse(current.moment, next.moment, OnOffInterimStates.on));
                        } else if (current.subject == OnOffSubjects.off && next.subject == OnOffSubjects.down) {
                            result.add(new Lapse(current.moment, next.moment, OnOffInterimStates.off));
                        } else if (isCurrentStartOn && next.subject == OnOffSubjects.down) {
                            result.add(new Lapse(current.moment, next.moment, OnOffInterimStates.on));
                        } else if (isCurrentStartOff && next.subject == OnOffSubjects.down) {
                            result.add(new Lapse(current.moment, next.moment, OnOffInterimStates.off));
                        } else if (current.subject == OnOffSubjects.down && isNextStartOnWithBoot) {
                            result.add(new Lapse(current.moment, nextStart.boot, OnOffInterimStates.down));
                            result.add(new Lapse(nextStart.boot, next.moment, OnOffInterimStates.fromBootToOn));
                        } else if (current.subject == OnOffSubjects.down && isNextStartOnNoBoot) {
                            // Without a new boot the whole gap becomes the transition out of down.
                            result.add(new Lapse(current.moment, next.moment, OnOffInterimStates.fromDownToOn));
                        } else if (current.subject == OnOffSubjects.down && isNextStartOffWithBoot) {
                            result.add(new Lapse(current.moment, nextStart.boot, OnOffInterimStates.down));
                            result.add(new Lapse(nextStart.boot, next.moment, OnOffInterimStates.fromBootToOff));
                        } else if (current.subject == OnOffSubjects.down && isNextStartOffNoBoot) {
                            result.add(new Lapse(current.moment, next.moment, OnOffInterimStates.fromDownToOff));
                        } else if (current.subject == OnOffSubjects.down && next.subject == OnOffSubjects.on) {
                            result.add(new Lapse(current.moment, next.moment, OnOffInterimStates.fromDownToOn));
                        } else if (current.subject == OnOffSubjects.down && next.subject == OnOffSubjects.off) {
                            result.add(new Lapse(current.moment, next.moment, OnOffInterimStates.fromDownToOff));
                        }
                    }
                }
            }
        }
        return result;
    }


    /**
     * All four log helpers read the shared listener and do nothing while it is null.
     */
    private static void logImpossibleConvertOnOff(String caseName) {
        if (listener != null) {
            listener.log("logImpossibleConvertOnOff", caseName, null);
        }

    }

    /**
     * The next start's text is passed as details so the listener sees the boot and last-alive
     * values that failed the check.
     */
    private static void logImpossibleHasBoot(String title, StartSubject nextStart) {
        if (listener != null) {
            listener.log("logImpossibleHasBoot", title, nextStart.toString());
        }
    }

    /**
     * Reports a rejected last-alive time together with the start event that carried it.
     */
    private static void logImpossibleHeartbeat(String title, InstantEvent nextStartEvent) {
        if (listener != null) {
            listener.log("logImpossibleHasBoot", title, nextStartEvent.toString());
        }
    }


    private static void logImpossibleTrim(String title) {
        if (listener != null) {
            listener.log("logImpossibleTrim", title, null);
        }
    }


    /**
     * Clips lapses to the window from fromTime to toTime, a null bound leaving that side open. The
     * same list instance comes back when both bounds are null or the list is null or empty, and a
     * new empty list when toTime precedes fromTime. Lapses are assumed in time order: once one
     * reaches toTime the loop returns early. Example: (null,100), (100,200), (200,null) with
     * window 150 to 250 gives (150,200) and (200,250).
     */
    public static List<Lapse> trim(List<Lapse> lapses, Long fromTime, Long toTime) {
        if ((fromTime == null && toTime == null) || lapses == null || lapses.size() == 0) {
            return lapses;
        }
        final List<Lapse> result = new ArrayList<Lapse>();
        if (fromTime != null && toTime != null && toTime < fromTime) {
            return result;
        }
        Lapse current;
        Long currentStart;
        Long currentEnd;
        int size = lapses.size();
        for (int n = 0; n < size; n++) {
            current = lapses.get(n);
            currentStart = current.start;
            currentEnd = current.end;
            // Only an upper bound: keep lapses ending by toTime, cut the one crossing it and stop.
            if (fromTime == null) {
                if (currentStart == null && currentEnd == null) {
                    result.add(new Lapse(current.start, toTime, current.state));
                    return result;
                } else if (currentStart == null && currentEnd != null && toTime < currentEnd) {
                    result.add(new Lapse(current.start, toTime, current.state));
                    return result;
                } else if (currentStart == null && currentEnd != null && currentEnd <= toTime) {
                    result.add(current);
                } else if (currentStart != null && currentEnd == null && toTime <= currentStart) {
                    return result;
                } else if (currentStart != null && currentEnd == null && currentStart < toTime) {
                    result.add(new Lapse(current.start, toTime, current.state));
                    return result;
                } else if (currentStart != null && currentEnd != null && toTime <= currentStart) {
                    return result;
                } else if (currentStart != null && currentEnd != null && currentStart < toTime && toTime < currentEnd) {
                    // No return here: the following lapse starts at this one's end, which is after
                    // toTime, so it hits a returning branch on the next pass.
                    result.add(new Lapse(current.start, toTime, current.state));
                } else if (currentStart != null && currentEnd != null && currentEnd <= toTime) {
                    result.add(current);
                } else {
                    // A lapse matched by no branch is reported and left out of the result.
                    logImpossibleTrim("case for fromTime == null");
                }
            } else if (toTime == null) {
                if (currentStart == null && currentEnd == null) {
                    result.add(new Lapse(fromTime, current.end, current.state));
                    return result;
                } else if (currentStart == null && currentEnd != null && fromTime < currentEnd) {
                    result.add(new Lapse(fromTime, current.end, current.state));
                } else if (currentStart == null && currentEnd != null && currentEnd <= fromTime) {
                    // !!! skip
                } else if (currentStart != null && currentEnd == null && fromTime <= currentStart) {
                    result.add(current);
                } else if (currentStart != null && currentEnd == null && currentStart < fromTime) {
                    result.add(new Lapse(fromTime, current.end, current.state));
                } else if (currentStart != null && currentEnd != null && fromTime <= currentStart) {
                    result.add(current);
                } else if (currentStart != null && currentEnd != null && currentStart < fromTime && fromTime < currentEnd) {
                    result.add(new Lapse(fromTime, current.end, current.state));
                } else if (currentStart != null && currentEnd != null && currentEnd <= fromTime) {
                    // !!! skip
                } else {
                    logImpossibleTrim("case for toTime == null");
                }
            } else {
                // Both bounds: lapses entirely before the window are skipped, those inside are
                // kept, and those crossing an edge are cut; the first lapse reaching toTime ends
                // the loop.
                if (currentStart == null && currentEnd == null) {
                    result.add(new Lapse(fromTime, toTime, current.state));
                    return result;
                } else if (currentStart == null && currentEnd != null && currentEnd <= fromTime) {
                    // !!! skip
                } else if (currentStart == null && currentEnd != null && fromTime < currentEnd && currentEnd < toTime) {
                    result.add(new Lapse(fromTime, current.end, current.state));
                } else if (currentStart == null && currentEnd != null && toTime <= currentEnd) {
                    result.add(new Lapse(fromTime, toTime, current.state));
                    return result;
                } else if (currentStart != null && currentEnd == null && toTime <= currentStart) {
                    return result;
                } else if (currentStart != null && currentEnd == null && fromTime < currentStart && currentStart < toTime) {
                    result.add(new Lapse(current.start, toTime, current.state));
                    return result;
                } else if (currentStart != null && currentEnd == null && currentStart <= fromTime) {
                    result.add(new Lapse(fromTime, toTime, current.state));
                    return result;
                } else if (currentStart != null && currentEnd != null && toTime <= currentStart) {
                    return result;
                } else if (currentStart != null && currentEnd != null && currentEnd <= fromTime) {
                    // !!! skip
                } else if (currentStart != null && currentEnd != null && fromTime <= currentStart && currentEnd <= toTime) {
                    result.add(current);
                } else if (currentStart != null && currentEnd != null && fromTime <= currentStart && toTime <= currentEnd) {
                    result.add(new Lapse(current.start, toTime, current.state));
                    return result;
                } else if (currentStart != null && currentEnd != null && currentStart <= fromTime && toTime <= currentEnd) {
                    result.add(new Lapse(fromTime, toTime, current.state));
                    return result;
                } else if (currentStart != null && currentEnd != null && currentStart <= fromTime && currentEnd <= toTime) {
                    // Crosses fromTime but ends inside the window, so only its start moves and
                    // later lapses are still examined.
                    result.add(new Lapse(fromTime, current.end, current.state));
                } else {
                    logImpossibleTrim("case for global");
                }
            }
        }
        return result;
    }

    /**
     * Splits the last lapse at now when now lies inside it, null bounds counting as open, keeping
     * its state up to now and marking the rest unknownFuture. Example: last (500,null,on) with now
     * 800 gives (500,800,on) and (800,null,unknownFuture). Only the last lapse is inspected;
     * otherwise the input list comes back unchanged.
     */
    public static List<Lapse> splitNow(List<Lapse> lapses, Long now) {
        if (now == null || lapses == null || lapses.size() == 0) {
            return lapses;
        }
        final Lapse last = lapses.get(lapses.size() - 1);
        if ((last.start == null || last.start <= now) && (last.end == null || now < last.end)) {
            // A new list is built, so the caller's list is not altered when a split happens.
            final List<Lapse> result = new ArrayList<Lapse>(lapses.size() + 1);
            for (int n = 0; n < lapses.size() - 1; n++) {
                result.add(lapses.get(n));
            }
            result.add(new Lapse(last.start, now, last.state));
            result.add(new Lapse(now, last.end, OnOffInterimStates.unknownFuture));
            return result;
        } else {
            return lapses;
        }
    }

    /**
     * Shared by every call in the process; a caller sets it to receive diagnostics, and null turns
     * logging off.
     */
    public static Listener listener;

}
