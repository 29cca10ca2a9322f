/*
 * Keeps the day being shown and loads its data for the active view in a background AsyncTask,
 * reporting each stage to a Listener that also supplies repositories, settings, formats and
 * permission checks. setDate reduces any date to local midnight and derives the next midnight, and
 * update() cancels any running task before starting a new one. onPreExecute sets the titles, and
 * doInBackground branches on Settings.Views to fill the previous and next days, the event count,
 * the graph model and the event or call list. The fields read by the public getters are written by
 * that task while it runs, so readers should rely on the listener callbacks to know when each is
 * ready.
 */
package org.cydelin.devicelog;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Pair;

import java.security.InvalidParameterException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.cydelin.common.Tuple2;
import org.cydelin.devicelog.common.Action2;
import org.cydelin.devicelog.common.Func;
import org.cydelin.devicelog.common.Range;
import org.cydelin.devicelog.common.Time;
import org.cydelin.devicelog.common.Timer;
import org.cydelin.devicelog.common.Utils;
import org.cydelin.devicelog.db.DbHelper;
import org.cydelin.devicelog.db.EventFilter;
import org.cydelin.devicelog.db.SqlWhere;
import org.cydelin.devicelog.entities.CallEvent;
import org.cydelin.devicelog.entities.EventAppStarted;
import org.cydelin.devicelog.entities.EventAppStopped;
import org.cydelin.devicelog.entities.EventCommonProperties;
import org.cydelin.devicelog.entities.EventIntent;
import org.cydelin.devicelog.entities.EventIntentScreenOff;
import org.cydelin.devicelog.entities.EventIntentScreenOn;
import org.cydelin.devicelog.entities.EventIntentShutdown;
import org.cydelin.devicelog.entities.EventIntentWifiNetworkState;
import org.cydelin.devicelog.entities.LoggedEventBase;
import org.cydelin.devicelog.entities.ProblemInDb;
import org.cydelin.devicelog.entities.SavedNetworkInfo;
import org.cydelin.devicelog.lapsestate.OnOffInstantState;
import org.cydelin.devicelog.lapsestate.OnOffInstantStates;
import org.cydelin.devicelog.lapsestate.OnOffInterimStates;
import org.cydelin.devicelog.settings.Settings;

public class MainModel {
	/**
	 * Callbacks named updated* fire in a fixed order during one update: title, next/prev, count,
	 * app stats (Applications view only), graph, log. updateStarted, updatedTitle and
	 * updateFinished run in onPreExecute and onPostExecute, on the UI thread. updatedNextPrev,
	 * updatedCount, updatedAppStats, updatedGraph and updatedLog are called from doInBackground,
	 * on the worker thread. The getters supply every data source the task uses.
	 */
	public interface Listener {
		void updateStarted();
		void updatedTitle();
		void updatedNextPrev();
		void updatedCount();
		void updatedAppStats();
		void updatedGraph();
		void updatedLog();
		void updateFinished();
		void updatedProgress(int progress, int max);

		DbHelper getEventsRepository();
		ExternalsHelper getExternalsRepository();
		Settings getSettings();
		OnOffModel getOnOffModel();
		Locale getLocale();
		PackageManager getPackageManager();

		DateFormat getDateFormat();
		DateFormat getTimeFormat();
		CharSequence formatDayOfWeek(Date date);

		Boolean hasPermission(String permission);
		boolean isRequestingPermission(String permission);
	}

	/**
	 * Null until setListener is called; update() does nothing while it is null.
	 */
	Listener _listener;

	public void setListener(Listener listener) {
		_listener = listener;
	}

	/**
	 * _date is local midnight of the shown day and _tomorrow the following midnight, so together
	 * they bound the half-open range [_date, _tomorrow) used for trimming and filtering.
	 */
	Date _date;
	Date _tomorrow;
	public Date getDate() { return _date; }
	/**
	 * Passing update=false lets the constructor fix the initial day without starting a load.
	 */
	private void setDate(Date date, boolean update) {
		_date = Time.getDayLocal(date);
		_tomorrow = Time.addDaysLocal(_date, 1);
		if (update) update();
	}
	public void setDate(Date date) { setDate(date, true); }
	public void setToday() { setDate(Time.today().getTime()); }
	/**
	 * Compares exact instants, so it is true only when Time.today() yields the same value that
	 * getDayLocal stored in _date.
	 */
	public boolean isToday() { return Time.today().getTime().equals(_date); }
	/**
	 * _nextDate and _previousDate are filled by the update task, so both checks return false until
	 * a task has set them.
	 */
	public boolean canNextDay() { return _nextDate != null; }
	public boolean canPreviousDay() { return _previousDate != null; }

	/**
	 * Assigning the static LapseConverter.listener means the most recently constructed MainModel
	 * decides where conversion problems go, for every instance.
	 */
	public MainModel(Listener listener) {
		setListener(listener);
		setDate(Time.today().getTime(), false);
		// Each problem is stored as a ProblemInDb event whose text joins category, message and
		// details with " | ".
		LapseConverter.listener = (category, message, details) -> {
			listener.getEventsRepository().addLatestEvent(new ProblemInDb(new EventCommonProperties(), category + " | " + message + " | " + details, null));
		};
	}

	/**
	 * Nearest earlier and later days that have data for the current view, as found by the last
	 * update; null means there is none in that direction.
	 */
	Date _previousDate;
	Date _nextDate;
	/**
	 * Moving to another day goes through setDate, which starts a fresh update.
	 */
	public void nextDay() {
		if (!canNextDay()) return;
		setDate(_nextDate);
	}
	public void previousDay() {
		if (!canPreviousDay()) return;
		setDate(_previousDate);
	}

	String _title;
	public String getTitle() { return _title; }

	String _supertitle;
	public String getSupertitle() { return _supertitle; }

	/**
	 * Both lists are cleared when an update starts, and at most one is set again at its end:
	 * _events for list, on-off and application views, _calls for the phone calls view.
	 */
	List<LoggedEventBase> _events;
	public List<LoggedEventBase> getEvents() { return _events; }
	List<CallEvent> _calls;
	public List<CallEvent> getCalls() { return _calls; }

	AppStatsViewModel.AppNameHolder _appNameHolder;
	public AppStatsViewModel.AppNameHolder getAppNameHolder() { return _appNameHolder; }

	/**
	 * Set from the repository's count callback, or from the number of calls in the phone calls
	 * view.
	 */
	int _eventCount;
	public int getEventCount() { return _eventCount; }

	AppStats _appStats;
	public AppStats getAppStats() { return _appStats; }

	AppStatsViewModel _appStatsViewModel;
	public AppStatsViewModel getAppStatsViewModel() { return _appStatsViewModel; }

	/**
	 * Describes in English how far the given day lies from today, ending in "ago" for the past and
	 * "hence" for the future; the sign of diffM picks the direction and is then dropped.
	 */
	static String getDiffEnglish(Date date) {
		Date now = Time.today().getTime();
		long diffM = now.getTime() - date.getTime();
		boolean past = true;
		String postfix = "ago";
		if (diffM < 0)
		{
			past = false;
			postfix = "hence";
			diffM = -diffM;
		}
		// Days from the difference in milliseconds, rounded so that a 23- or 25-hour day across a
		// daylight saving change counts as one, e.g. 45 days gives weeks 6, months 1 (45
		// / 30.436875), years 0, so the result is "a month ago". Larger units are tested first.
		int days = (int)Math.round(diffM / (double) DateUtils.DAY_IN_MILLIS);
		int weeks = (int)(days / 7.0);
		int months = (int)(days / 30.436875);
		int years = (int)(days / 365.2425);

		// Truncation keeps the larger unit until a whole next step is reached, e.g. 730 days gives
		// 730 / 365.2425 = 1.998, so years is 1 and the result is still "a year ago".
		if (years == 1) return "a year " + postfix;
		else if (years > 0) return years + " years " + postfix;
		else if (months == 1) return "a month " + postfix;
		else if (months > 0) return months + " months " + postfix;
		else if (weeks == 1) return "a week " + postfix;
		else if (weeks > 0) return weeks + " weeks " + postfix;
		else if (days == 1) return past ? "yesterday" : "tomorrow";
		else if (days > 0) return days + " days " + postfix;
		else if (days == 0) return "today";
		else return null;
	}

	/**
	 * Holds only the most recent task; cancel(false) does not interrupt it, so its background code
	 * keeps running until its next isCancelled() check.
	 */
	AsyncTask<Void, Integer, Throwable> updateTask;
	public void cancel() {
		if (updateTask != null) {
			updateTask.cancel(false);
		}
	}
	/**
	 * Cancelling first means a superseded task stops reporting at its next check, so only the
	 * newest day reaches the listener.
	 */
	public void update() {
		if (_listener == null) return;
		cancel();

		Timer tUp = Timer.start("update");
		updateTask = Utils.execute(new AsyncTask<Void, Integer, Throwable>() {
			// Calls onProgressUpdate directly, so updatedProgress runs on whichever thread the
			// repository reports progress from.
			private final Action2<Integer, Integer> progress = (value, max) -> onProgressUpdate(value, max);

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				Timer tp = Timer.start("onPreExecute");
				if (isCancelled()) return;

				_listener.updateStarted();

				_events = null;
				_calls = null;

				_title = _listener.getDateFormat().format(_date);
				_supertitle = String.format("%2$s, %1$s", getDiffEnglish(_date), _listener.formatDayOfWeek(_date));

				if (isCancelled()) return;
				_listener.updatedTitle();
				tp.finish();
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
				_listener.updatedProgress(values[0], values[1]);
			}

			@Override
			protected Throwable doInBackground(Void... params) {
				Timer tf = Timer.start("background");
				try {
					DbHelper db = _listener.getEventsRepository();
					Settings settings = _listener.getSettings();
					Timer gvt = Timer.start("settings.view.getValue");
					Settings.Views view = settings.view.getValue();
					gvt.finish();

					List<LoggedEventBase> events = null;
					List<CallEvent> calls = null;

					// Screen on/off intents plus service starts. Used by the Screen view and again
					// by the Applications view to find when the screen was on; at a service start
					// the state comes from the screen flag recorded by that start.
					OnOffEventsDefinition screenOnOffDefinition = new OnOffEventsDefinition() {
						@Override
						public SqlWhere getSelect() {
							EventFilter filter = new EventFilter(new Tuple2[]{
									Tuple2.create("intent", Intent.ACTION_SCREEN_ON),
									Tuple2.create("intent", Intent.ACTION_SCREEN_OFF),
									Tuple2.create("app", "ServiceStarted"),
							});
							return filter.toWhere();
						}

						@Override
						public Boolean isOn(LoggedEventBase e) {
							return e instanceof EventIntentScreenOn ? Boolean.TRUE :
									e instanceof EventIntentScreenOff ? Boolean.FALSE : null;
						}

						@Override
						public Boolean isStartOn(EventAppStarted s) {
							return s.getScreenIsOn();
						}
					};

					_appNameHolder = new AppStatsViewModel.AppNameHolder(_listener.getPackageManager());

					Timer timerServiceStarted = Timer.start("waiting for service start");
					// Blocks the worker until MainService reports it has started, before any query
					// runs.
					MainService.waitStarted();
					timerServiceStarted.finish();

					// While the shown day is still in progress the range ends at now, otherwise at
					// the next midnight. toIsNow later decides whether a last-alive time is looked
					// up to split lapses at the present.
					boolean toIsNow;
					Date now = new Date();
					Date to;
					if (now.before(_tomorrow)) {
						toIsNow = true;
						to = now;
					} else {
						toIsNow = false;
						to = _tomorrow;
					}

					switch (view) {
						case List: {
							EventFilter filter = settings.getEventFilter();
							// Only in this branch are the neighbouring days reduced to local
							// midnight before being stored.
							Pair<Date, Date> pn = db.getPreviousAndNextDays(_date, filter.toWhere());
							_previousDate = pn.first == null ? null : Time.getDayLocal(pn.first);
							_nextDate = pn.second == null ? null : Time.getDayLocal(pn.second);

							if (isCancelled()) return null;
							_listener.updatedNextPrev();

							// The count arrives through a callback during the query, so
							// updatedCount can fire before the events are returned.
							events = db.getEventsAtDay(_date, filter, count -> {
								_eventCount = count;
								if (!isCancelled())
									_listener.updatedCount();
							}, progress);
							break;
						}
						case Screen: {
							events = processOnOffView(_listener.getOnOffModel(), db, screenOnOffDefinition, false, null, to, toIsNow);
							break;
						}
						case Internal: {
							// Service start and stop events; isStartOn is always true because a
							// start record itself marks the service as on.
							events = processOnOffView(_listener.getOnOffModel(), db, new OnOffEventsDefinition() {
								@Override
								public SqlWhere getSelect() {
									EventFilter filter = new EventFilter(new Tuple2[]{
											Tuple2.create("app", "ServiceStarted"),
											Tuple2.create("app", "ServiceStartedReason"),
											Tuple2.create("app", "ServiceStopped"),
									});
									return filter.toWhere();
								}

								@Override
								public Boolean isOn(LoggedEventBase e) {
									return e instanceof EventAppStarted ? Boolean.TRUE :
											e instanceof EventAppStopped ? Boolean.FALSE : null;
								}

								@Override
								public Boolean isStartOn(EventAppStarted s) {
									return true;
								}
							}, false, null, to, toIsNow);
							break;
						}
						case WiFiNet: {
							// skipMultipleOff is true here, so a run of disconnected states gives
							// a single off instant in the graph.
							events = processOnOffView(_listener.getOnOffModel(), db, new OnOffEventsDefinition() {
								@Override
								public SqlWhere getSelect() {
									EventFilter filter = new EventFilter(new Tuple2[]{
											Tuple2.create("intent", WifiManager.NETWORK_STATE_CHANGED_ACTION),
											Tuple2.create("app", "ServiceStarted"),
									});
									return filter.toWhere();
								}

								@Override
								public Boolean isOn(LoggedEventBase e) {
									return e instanceof EventIntentWifiNetworkState ? ((EventIntentWifiNetworkState) e).getConnected() : null;
								}

								@Override
								public Boolean isStartOn(EventAppStarted s) {
									SavedNetworkInfo ni = s.getNetworkInfo();
									return ni != null && ni.isConnected;
								}
							}, true, new Func<LoggedEventBase, Boolean>() {
								// skips a wifi state that repeats the previous one
								private EventIntentWifiNetworkState previous;
								@Override
								public Boolean run(LoggedEventBase arg) {
									boolean result = true;
									if (arg instanceof EventIntentWifiNetworkState) {
										EventIntentWifiNetworkState e = (EventIntentWifiNetworkState) arg;
										// Returns false when network info, wifi info and common
										// properties other than the id all match the previous
										// state. previous moves on for every wifi event, including
										// skipped ones, so a run of identical states keeps only
										// its first. Events that are not wifi states are always
										// kept.
										if (previous != null && Utils.equal(e.getNetworkInfo(), previous.getNetworkInfo()) &&
												Utils.equal(e.getWifiInfo(), previous.getWifiInfo()) && e.getCommonProperties().equalsWithoutId(previous.getCommonProperties()))
											result = false;
										previous = e;
									}
									return result;
								}
							}, to, toIsNow);
							break;
						}
						case PhoneCalls: {
							// Returns early while a permission request is pending, so no count,
							// graph or log callback fires; updateFinished still follows in
							// onPostExecute.
							if (_listener.isRequestingPermission(Manifest.permission.READ_CALL_LOG))
								return null;

							if (_listener.hasPermission(Manifest.permission.READ_CALL_LOG) == Boolean.TRUE && _listener.isRequestingPermission(Manifest.permission.READ_CONTACTS))
								return null;

							calls = _listener.getExternalsRepository().getCallsOnOff(_date, _tomorrow, progress);

							_eventCount = calls.size();

							if (isCancelled()) return null;
							_listener.updatedCount();

							// Each call becomes one on range, and setOns places those ranges
							// between the two midnights.
							List<Range> ranges = new ArrayList<>();
							for (CallEvent call : calls) {
								ranges.add(call.getRange());
							}

							Tuple2<Date, Date> prevAndNext = _listener.getExternalsRepository().getPrevAndNext(_date);
							_previousDate = prevAndNext.item1;
							_nextDate = prevAndNext.item2;

							if (isCancelled()) return null;
							_listener.updatedNextPrev();

							_listener.getOnOffModel().setOns(ranges, _date.getTime(), _tomorrow.getTime());

							break;
						}
						case Applications: {
							// Accessibility service start and stop events plus application events,
							// fetched up to to; each becomes an instant whose subject is looked up
							// from the event code.
							EventFilter eventFilter = new EventFilter(new Tuple2[]{
									Tuple2.create("app", "AccessibilityServiceStarted"),
									Tuple2.create("app", "AccessibilityServiceStopped"),
									Tuple2.create("application", (String) null),
							});

							List<LoggedEventBase> appEvents = db.getOnOffEvents(_date.getTime(), to.getTime(), eventFilter.toWhere(), null, true, progress);
							List<LapseConverter.InstantEvent> appInstants = new ArrayList<>();
							for (LoggedEventBase event : appEvents) {
								appInstants.add(new LapseConverter.InstantEvent(event.getCommonProperties().getTime(), AppStats.AppSubject.get(event.getCode())));
							}
							// An instant of null, meaning the time before the first event, maps to
							// unknownPast; otherwise the state is looked up by subject name. The
							// lapses are then cut to the shown day.
							List<LapseConverter.Lapse> appLapses = LapseConverter.trim(LapseConverter.convertEventsToLapses(appInstants, instant -> {
								return instant == null ? OnOffInterimStates.unknownPast : AppStats.AppCompositeState.getInterim(((AppStats.AppSubject) instant.subject).name);
							}), _date.getTime(), _tomorrow.getTime());

							EventFilter screenEventsFilter = new EventFilter(new Tuple2[]{
									Tuple2.create("intent", Intent.ACTION_SCREEN_ON),
									Tuple2.create("intent", Intent.ACTION_SCREEN_OFF),
							});

							List<LoggedEventBase> screenEvents = db.getOnOffEvents(_date.getTime(), to.getTime(), screenEventsFilter.toWhere(), null, true, progress);
							// Screen lapses are built without skipMultipleOff, so every off intent
							// counts.
							List<LapseConverter.Lapse> screenLapses = LapseConverter.trim(LapseConverter.convertOnOff(convertOnOff(screenEvents, screenOnOffDefinition, false)), _date.getTime(), _tomorrow.getTime());

							// app lapses count only while the screen is on
							List<LapseConverter.Lapse> trimmedLapses = new ArrayList<>();
							// Each on lapse of the screen is replaced by the app lapses clipped to
							// its start and end, and every other screen lapse is kept as it is.
							for (LapseConverter.Lapse lapse : screenLapses) {
								if (lapse.state == OnOffInterimStates.on) {
									trimmedLapses.addAll(LapseConverter.trim(appLapses, lapse.start, lapse.end));
								} else {
									trimmedLapses.add(lapse);
								}
							}

							// The last-alive time is only looked up when the range ends now;
							// splitNow splits the lapses at that point.
							Long lastAlive = toIsNow ? db.getStartLastAlive(to.getTime()) : null;
							List<LapseConverter.Lapse> splitLapses = LapseConverter.splitNow(trimmedLapses, lastAlive);

							// App statistics are published before the merged log is built, so
							// updatedAppStats fires ahead of updatedGraph and updatedLog.
							_appStats = new AppStats(splitLapses);
							_appStatsViewModel = new AppStatsViewModel(_appStats, _appNameHolder);
							if (isCancelled()) return null;
							_listener.updatedAppStats();

							events = new ArrayList<>();

							// merge app and screen events by time
							int i = 0, j = 0;
							while (i < appEvents.size() || j < screenEvents.size()) {
								LoggedEventBase appEvent = null;
								if (i < appEvents.size()) {
									appEvent = appEvents.get(i);
								}
								LoggedEventBase screenEvent = null;
								if (j < screenEvents.size()) {
									screenEvent = screenEvents.get(j);
								}

								if (appEvent != null && screenEvent != null) {
									long appTime = appEvent.getCommonProperties().getTime();
									long screenTime = screenEvent.getCommonProperties().getTime();
									if (appTime < screenTime) {
										events.add(appEvent);
										i++;
									} else if (screenTime < appTime) {
										events.add(screenEvent);
										j++;
									} else {
										events.add(appEvent);
										i++;
										events.add(screenEvent);
										j++;
									}
								} else {
									if (appEvent != null) {
										events.add(appEvent);
										i++;
									} else {
										events.add(screenEvent);
										j++;
									}
								}
							}

							Timer tpp = Timer.start("getPreviousAndNextDays");
							// Neighbouring days are searched with the app filter only, so a day
							// that has nothing but screen events is skipped.
							Pair<Date, Date> pn = db.getPreviousAndNextDays(_date, eventFilter.toWhere());
							tpp.finish();
							_previousDate = pn.first;
							_nextDate = pn.second;

							if (isCancelled()) return null;
							_listener.updatedNextPrev();

							break;
						}
						default:
							throw new InvalidParameterException("Unknown view: " + view);
					}

					// The graph is reported before the log. Events take precedence over calls, and
					// the chosen list is stored only just before updatedLog.
					if (isCancelled()) return null;
					_listener.updatedGraph();

					if (events != null) {
						_events = events;
					} else if (calls != null) {
						_calls = calls;
					}

					if (isCancelled()) return null;
					_listener.updatedLog();
				} catch (Throwable error) {
					return error;
				} finally {
					tf.finish();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Throwable result) {
				tUp.finish();
				super.onPostExecute(result);
				if (result != null) throw new IllegalStateException(result);
				if (isCancelled()) return;
				_listener.updateFinished();
			}

			// Maps events to instants for LapseConverter. A service start becomes a StartSubject
			// with boot date, last alive and start state; a null start state is recorded as a
			// problem and treated as off. A shutdown becomes down and is never passed to isOn.
			// Other intents are mapped by isOn: with skipMultipleOff an off directly after an off
			// is dropped, so on, off, off, on gives on, off, on. An unknown intent is recorded as
			// a problem and dropped, and events of other types are dropped without touching
			// previousIsOff.
			private List<LapseConverter.InstantEvent> convertOnOff(List<LoggedEventBase> onOffEvents, OnOffEventsDefinition definition, boolean skipMultipleOff) {
				List<LapseConverter.InstantEvent> data = new ArrayList<>();
				boolean previousIsOff = false;
				for (LoggedEventBase e : onOffEvents) {
					LapseConverter.EventSubject subject = null;

					if (e instanceof EventAppStarted) {
						EventAppStarted s = (EventAppStarted)e;
						Boolean isOn = definition.isStartOn(s);

						OnOffInstantState state;
						if (isOn == Boolean.TRUE) {
							previousIsOff = false;
							state = OnOffInstantStates.on;
						} else if (isOn == Boolean.FALSE) {
							previousIsOff = true;
							state = OnOffInstantStates.off;
						} else {
							_listener.getEventsRepository().addLatestEvent(
									new ProblemInDb(new EventCommonProperties(), "EventAppStarted isOn == null", e.getCommonProperties().getId()));
							// previousIsOff is left false here, so with skipMultipleOff a
							// following off intent is still kept.
							previousIsOff = false;
							state = OnOffInstantStates.off;
						}

						subject = new LapseConverter.StartSubject(s.getBootedDate(), s.getLastAlive(), state);
					} else if (e instanceof EventIntentShutdown) {
						subject = LapseConverter.OnOffSubjects.down;
					} else if (e instanceof EventIntent) {
						Boolean isOn = definition.isOn(e);
						if (isOn == Boolean.TRUE) {
							subject = LapseConverter.OnOffSubjects.on;
							previousIsOff = false;
						} else if (isOn == Boolean.FALSE) {
							if (skipMultipleOff) {
								if (!previousIsOff)
									subject = LapseConverter.OnOffSubjects.off;
							} else {
								subject = LapseConverter.OnOffSubjects.off;
							}
							previousIsOff = true;
						} else {
							_listener.getEventsRepository().addLatestEvent(
									new ProblemInDb(new EventCommonProperties(), "EventIntent isOn == null", e.getCommonProperties().getId()));
							previousIsOff = false;
						}
					}

					if (subject != null)
						data.add(new LapseConverter.InstantEvent(e.getCommonProperties().getTime(), subject));
				}
				return data;
			}

			// Fetches the neighbouring days and the day's events with the definition's query,
			// feeds the converted instants to the model when it is not null, then returns the
			// events that fall inside the day and pass doAdd.
			private List<LoggedEventBase> processOnOffView(OnOffModel model, DbHelper eventsRepository, OnOffEventsDefinition definition, boolean skipMultipleOff, Func<LoggedEventBase, Boolean> doAdd, Date to, boolean toIsNow) {
				Timer t0 = Timer.start("processOnOffView");

				Timer tpp = Timer.start("getPreviousAndNextDays");
				Pair<Date, Date> pn = eventsRepository.getPreviousAndNextDays(_date, definition.getSelect());
				tpp.finish();
				_previousDate = pn.first;
				_nextDate = pn.second;

				// Returning null leaves the caller's events null; the caller's next isCancelled()
				// check then ends the task.
				if (isCancelled()) return null;

				_listener.updatedNextPrev();

				Timer t1 = Timer.start("getOnOffEventsAtDay");
				List<LoggedEventBase> onOffEvents = eventsRepository.getOnOffEvents(_date.getTime(), to.getTime(), definition.getSelect(), count -> {
					_eventCount = count;
					if (!isCancelled())
						_listener.updatedCount();
				}, true, progress);
				t1.finish("got events: " + _eventCount);

				Timer t2 = Timer.start("on-off");
				if (model != null)
				{
					// Only a range ending now gets a last-alive time; a finished day passes null
					// to setOnOff.
					Long lastAlive;
					if (toIsNow) {
						Timer t4 = Timer.start("getLastAlive");
						lastAlive = eventsRepository.getStartLastAlive(to.getTime());
						t4.finish();
					} else {
						lastAlive = null;
					}
					Timer t5 = Timer.start("convertOnOff");
					List<LapseConverter.InstantEvent> data = convertOnOff(onOffEvents, definition, skipMultipleOff);
					t5.finish("on-off data " + data.size());
					Timer t6 = Timer.start("setOnOff");
					model.setOnOff(data, _date.getTime(), _tomorrow.getTime(), lastAlive);
					t6.finish();
				}
				t2.finish();

				Timer t3 = Timer.start("add");
				List<LoggedEventBase> events = new ArrayList<>();
				for (LoggedEventBase e : onOffEvents) {
					// Keeps only events in [_date, _tomorrow), so one stamped exactly at _tomorrow
					// is left out of the list though the graph still received every fetched event.
					if (_date.getTime() <= e.getCommonProperties().getTime() && e.getCommonProperties().getTime() < _tomorrow.getTime()) {
						if (doAdd == null || doAdd.run(e))
							events.add(e);
					}
				}
				Log.d("", "events data " + events.size());
				t3.finish();
				t0.finish();
				return events;
			}
		}, new Void[0]);
	}

	/**
	 * getSelect picks the rows for a view, isOn maps an event to TRUE, FALSE or null when it
	 * carries no state, and isStartOn gives the state recorded at a service start.
	 */
	interface OnOffEventsDefinition {
		SqlWhere getSelect();
		Boolean isOn(LoggedEventBase e);
		Boolean isStartOn(EventAppStarted s);
	}
}
