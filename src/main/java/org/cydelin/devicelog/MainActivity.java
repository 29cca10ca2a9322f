/*
 * Shows one day of logged device data: a header with title, on/off chart and totals table, above a
 * list of logged events or calls. The screen creates a MainModel with _modelListener, and the
 * model drives the screen through it. updateStarted hides the header parts and clears the list;
 * updatedTitle, updatedNextPrev, updatedGraph, updatedLog and updatedAppStats then fill them in,
 * most of them through runOnUiThread. The day is chosen from the options menu, the date picker or
 * a horizontal fling caught by GestureEnabler, and the view kind from the spinner. The models,
 * settings and ad helper are carried across configuration changes by
 * onRetainCustomNonConfigurationInstance. Runtime permissions asked for during a load are recorded
 * in _phonePermissionsResult, and each answer triggers a reload.
 */
package org.cydelin.devicelog;

import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.LayoutInflater;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.cydelin.common.Tuple2;
import org.cydelin.devicelog.common.Time;
import org.cydelin.devicelog.db.DbHelper;
import org.cydelin.devicelog.entities.CallEvent;
import org.cydelin.devicelog.entities.LoggedEventBase;
import org.cydelin.devicelog.settings.PreferencesActivity;
import org.cydelin.devicelog.settings.Settings;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * The activity owns the views, while MainModel owns the loaded data. The two meet only through
 * _modelListener and direct calls such as update, previousDay and setDate.
 */
@SuppressWarnings({"WrapperTypeMayBeCanonicalized", "SynchronizationOnLocalVariableOrMethodParameter", "AccessStaticViaInstance"})
public class MainActivity extends AppCompatActivity {

    // Request code for permission requests. It has the same value as
    // preferencesActivityRequestCode, but permission answers come back through
    // onRequestPermissionsResult and activity results through onActivityResult, so the two codes
    // are never compared with each other.
    private static final int _phonePermissionsRequest = 1;
    // Three states per permission: a missing key means not yet asked, null means a request is
    // pending, and TRUE or FALSE is the recorded answer. It is cleared on a view change or a
    // refresh so that permissions can be asked for again.
    final Map<String, Boolean> _phonePermissionsResult = new HashMap<>();
    // Set to false by the first onResume, which lets later resumes redo what onCreate already did.
    private boolean _isFirstResume = true;
    // True between onResume and onPause; dbUpgradeListener drops its UI work while this is false.
    boolean _isRunning;
    // Enable flags for the previous and next menu items, read by onPrepareOptionsMenu.
    // updateStarted sets them to true and updatedNextPrev recomputes them.
    boolean _enableLeft;
    boolean _enableRight;
    ListView _list;
    MainModel _model;
    Settings _settings;
    OnOffModel _onOffModel;
    ProgressBar _progressBarLoading;
    private View _header;
    OnOffView _onOffView;
    TextView _textViewOnOffTotals;
    TextView _textViewDate;
    TextView _textViewSupertitle;
    TableLayout _tableTotals;
    private View _mainRoot;
    private View _viewAccessibility;
    private AdHelper _adHelper;
    private LinearLayout _adsLayout;
    // Callback object handed to MainModel; it supplies formats, repositories and permission
    // checks, and it receives the progress and result notifications for a load.
    private MainModel.Listener _modelListener = new MainModel.Listener() {
        @Override
        public Settings getSettings() {
            return _settings;
        }

        @Override
        public DbHelper getEventsRepository() {
            return DbHelper.get(MainActivity.this);
        }

        @Override
        public DateFormat getDateFormat() {
            return android.text.format.DateFormat.getLongDateFormat(MainActivity.this);
        }

        @Override
        public OnOffModel getOnOffModel() {
            return _onOffModel;
        }

        @Override
        public DateFormat getTimeFormat() {
            return android.text.format.DateFormat.getTimeFormat(MainActivity.this);
        }

        @Override
        public Locale getLocale() {
            return Locale.getDefault();
        }


        @Override
        public CharSequence formatDayOfWeek(Date date) {
            return android.text.format.DateFormat.format("EEEE", date);
        }

        @Override
        public ExternalsHelper getExternalsRepository() {
            return ExternalsHelper.get(MainActivity.this);
        }

        @Override
        public void updatedProgress(int current, int total) {
            // Max is set before progress, so a current value above the old max is not clamped. For
            // example, with current 150 of total 300, the bar shows half full.
            _progressBarLoading.setMax(total);
            _progressBarLoading.setProgress(current);
        }

        @Override
        public void updateStarted() {
            // Starts the bar at 1 of 100 so that it is visibly active before the first
            // updatedProgress arrives.
            _progressBarLoading.setMax(100);
            _progressBarLoading.setProgress(1);
            _progressBarLoading.setVisibility(View.VISIBLE);
            hide(_textViewSupertitle);
            hide(_textViewDate);
            hide(_onOffView);
            hide(_textViewOnOffTotals);
            hide(_tableTotals);
            // Clears the old day's rows so that stale events are not shown while loading;
            // updatedLog installs the new adapter.
            _list.setAdapter(null);
            // Both arrows stay enabled during a load until updatedNextPrev reports the real
            // bounds. The menu is not invalidated here, so the change shows on the next menu
            // preparation.
            _enableLeft = true;
            _enableRight = true;
        }

        @Override
        public void updateFinished() {
            _progressBarLoading.setVisibility(View.GONE);
        }

        @Override
        public void updatedCount() {
        }

        @Override
        public void updatedTitle() {
            _textViewSupertitle.setText(_model.getSupertitle());
            _textViewDate.setText(_model.getTitle());
            show(_textViewSupertitle);
            show(_textViewDate);
        }

        @Override
        public void updatedNextPrev() {
            _enableLeft = _model.canPreviousDay();
            _enableRight = _model.canNextDay();
            // Invalidating the menu makes the system call onPrepareOptionsMenu again, which
            // applies the two flags.
            runOnUiThread(() -> supportInvalidateOptionsMenu());
        }

        @Override
        public void updatedGraph() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Non-graphical views hide only the chart. The totals table is left as it is,
                    // because updatedAppStats may fill it for such views.
                    if (!_settings.view.getValue().isGraphical) {
                        hide(_onOffView);
                    } else {
                        _onOffView.update();
                        show(_onOffView);
                        show(_tableTotals);
                        buildStats();
                    }
                }
            });
        }

        private Drawable getFromAttr(int id) {
            // Resolves one theme attribute, such as android.R.attr.listDivider, to a drawable. The
            // TypedArray is recycled once the drawable is read.
            int[] attrs = new int[]{id};
            TypedArray ta = obtainStyledAttributes(attrs);
            Drawable drawableFromTheme = ta.getDrawable(0);
            ta.recycle();
            return drawableFromTheme;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        private void setBackground(View view, Drawable drawable) {
            // View.setBackground exists from API 16; older devices use the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                view.setBackground(drawable);
            } else {
                //noinspection deprecation
                view.setBackgroundDrawable(drawable);
            }
        }

        // Adds two rows: one showing the divider drawable, then an empty row whose 2dp bottom
        // padding gives a gap before the data rows.
        private void addHeaderDivider(TableLayout table, Drawable drawable) {
            TableRow divider = new TableRow(MainActivity.this);
            setBackground(divider, drawable);
            table.addView(divider);

            divider = new TableRow(MainActivity.this);
            divider.setPadding(0, 0, 0, dpToPx(2));
            table.addView(divider);
        }

        private void addItemDivider(TableLayout table, Drawable drawable) {
            { // divider
                TableRow divider = new TableRow(MainActivity.this);
                setBackground(divider, drawable);
                table.addView(divider);
            }
        }


        // Rebuilds the totals table from _onOffModel.getStats(). It adds a header row and divider
        // rows, then one row per on, off or unsure state with its count, share and duration in
        // that state's label colour. Any other state returned by getStates is skipped.
        final void buildStats() {
            // The table is rebuilt from scratch each time, so earlier rows, including app stats
            // rows, are dropped.
            _tableTotals.removeAllViews();
            Drawable divider = getFromAttr(android.R.attr.listDivider);


            { // header
                TableRow header = new TableRow(MainActivity.this);
                header.setPadding(0, 0, 0, dpToPx(2));
                {
                    TextView textView = new TextView(MainActivity.this);
                    textView.setText(R.string.main_chart_summary_state);
                    header.addView(textView);
                }

                {
                    TextView textView = new TextView(MainActivity.this);
                    textView.setText(R.string.main_chart_summary_times);
                    textView.setGravity(Gravity.END); // RIGHT
                    header.addView(textView);
                }

                {
                    TextView textView = new TextView(MainActivity.this);
                    textView.setText(R.string.main_chart_summary_share);
                    textView.setGravity(Gravity.END); // RIGHT
                    header.addView(textView);
                }

                {
                    TextView textView = new TextView(MainActivity.this);
                    textView.setText(R.string.main_chart_summary_duration);
                    textView.setGravity(Gravity.END); // RIGHT
                    header.addView(textView);
                }

                _tableTotals.addView(header);
                addHeaderDivider(_tableTotals, divider);
            }

            {
                OnOffModel.Stats stats = _onOffModel.getStats();
                for (OnOffModel.TwoState r : stats.getStates()) {
                    if (r != OnOffModel.TwoState.on
                            && r != OnOffModel.TwoState.off
                            && r != OnOffModel.TwoState.unsure) {
                        continue;
                    }

                    int color = _onOffModel.getLabelColor(r);
                    TableRow row = new TableRow(MainActivity.this);

                    {
                        TextView view = new TextView(MainActivity.this);
                        view.setText(getTitle(r));
                        view.setTextColor(color);
                        row.addView(view);
                    }

                    {
                        TextView view = new TextView(MainActivity.this);
                        view.setTextColor(color);
                        view.setGravity(Gravity.END); // RIGHT
                        view.setText(NumberFormat.getNumberInstance().format(stats.getPieces(r)));
                        row.addView(view);
                    }


                    {
                        TextView view = new TextView(MainActivity.this);
                        // The percent format multiplies by 100, so an aspect of 0.25 shows as
                        // "25%".
                        view.setText(NumberFormat.getPercentInstance().format(stats.getAspect(r)));
                        view.setGravity(Gravity.END); // RIGHT
                        view.setTextColor(color);
                        row.addView(view);
                    }

                    {
                        TextView textView = new TextView(MainActivity.this);
                        textView.setText(StatsViewModel.getTime(stats.getDuration(r), false));
                        textView.setGravity(Gravity.END); // RIGHT
                        textView.setTextColor(color);
                        row.addView(textView);
                    }

                    _tableTotals.addView(row);
                }
            }

            { // stretch columns with margins between cells
                // Lets the first (label) column shrink when the numbers need the width.
                _tableTotals.setColumnShrinkable(0, true);
                // Every child is a TableRow, including the divider rows, so the cast holds.
                // Divider rows have no cells, so the inner loop skips them.
                for (int i = 0; i < _tableTotals.getChildCount(); i++) {
                    TableRow row = (TableRow) _tableTotals.getChildAt(i);
                    int max = row.getChildCount();
                    for (int j = 0; j < max; j++) {
                        View cell = row.getChildAt(j);
                        TableRow.LayoutParams p = (TableRow.LayoutParams) cell.getLayoutParams();
                        // The outer edges get no margin and inner edges get 2dp each. Adjacent
                        // cells are therefore 4dp apart: in a four-cell row, cell 0 gets (0, 2dp),
                        // cells 1 and 2 get (2dp, 2dp), and cell 3 gets (2dp, 0).
                        p.setMargins(j == 0 ? 0 : dpToPx(2), 0, j == max - 1 ? 0 : dpToPx(2), 0); // (left, top, right, bottom)
                        cell.setLayoutParams(p);
                    }
                }
            }
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        private void setSelectableBackground(View row) {
            // selectableItemBackground is a theme attribute from API 11; earlier devices fall back
            // to the list selector drawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                setBackground(row, getFromAttr(android.R.attr.selectableItemBackground));
            } else {
                // noinspection deprecation
                row.setBackgroundResource(android.R.drawable.list_selector_background);
            }
        }

        // Rebuilds the totals table as a per-app list from the model's AppStatsViewModel. Each row
        // holds an icon and title, a duration and a count. Rows that have a package name can be
        // tapped to open a dialog that launches that app.
        final void buildAppStats() {
            _tableTotals.removeAllViews();
            Drawable divider = getFromAttr(android.R.attr.listDivider);

            { // header
                TableRow header = new TableRow(MainActivity.this);
                header.setPadding(0, 0, 0, dpToPx(2));

                {
                    // Empty header cell above the app title column.
                    TextView textView = new TextView(MainActivity.this);
                    header.addView(textView);
                }

                {
                    TextView textView = new TextView(MainActivity.this);
                    textView.setText(R.string.main_chart_summary_duration);
                    textView.setGravity(Gravity.END); // RIGHT
                    header.addView(textView);
                }

                {
                    TextView textView = new TextView(MainActivity.this);
                    textView.setText(R.string.main_chart_summary_times);
                    textView.setGravity(Gravity.END); // RIGHT
                    header.addView(textView);
                }

                _tableTotals.addView(header);
                addItemDivider(_tableTotals, divider);
            }


            int iconSize = dpToPx(24);
            int iconRightMargin = dpToPx(4);
            int iconTopMargin = dpToPx(0);
            // One LayoutParams object, 24dp square with a 4dp right margin, is set on every icon
            // in the table.
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
            iconParams.setMargins(0, iconTopMargin, iconRightMargin, 0);

            for (AppStatsViewModel.Row r : _model.getAppStatsViewModel().rows) {
                TableRow row = new TableRow(MainActivity.this);
                row.setGravity(Gravity.CENTER_VERTICAL);

                {
                    LinearLayout ll = new LinearLayout(MainActivity.this);
                    ll.setGravity(Gravity.CENTER_VERTICAL);


                    TextView titleView = new TextView(MainActivity.this);
                    // Long app titles wrap instead of being cut to one line.
                    titleView.setSingleLine(false);

                    if (r.icon != null) {
                        ImageView iconView = new ImageView(MainActivity.this);
                        iconView.setLayoutParams(iconParams);
                        iconView.setImageDrawable(r.icon);
                        ll.addView(iconView);
                    }
                    titleView.setText(r.title);
                    ll.addView(titleView);
                    row.addView(ll);
                }


                {
                    TextView durationView = new TextView(MainActivity.this);
                    durationView.setText(r.duration);
                    durationView.setGravity(Gravity.END); // RIGHT
                    row.addView(durationView);
                }

                {
                    TextView timesView = new TextView(MainActivity.this);
                    timesView.setGravity(Gravity.END); // RIGHT
                    timesView.setText(r.count);
                    row.addView(timesView);
                }


                // Only rows tied to a package get the pressed-state background and click handling;
                // rows without a package stay inert.
                if (r.packageName != null) {
                    setSelectableBackground(row);
                    row.setClickable(true);
                }

                if (r.packageName != null) {
                    row.setOnClickListener(v -> new AlertDialog.Builder(MainActivity.this)
                            .setIcon(r.icon)
                            .setTitle(r.title)
                            .setMessage(r.packageName)
                            .setNeutralButton("Open", (dialog, which) -> {
                                // Returns null for packages that have no launcher activity, which
                                // is handled by the toast below.
                                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(r.packageName);
                                if (launchIntent != null) {
                                    startActivity(launchIntent);
                                } else {

                                    NotificationHelper.toastShort(MainActivity.this, "Cannot launch " + r.packageName);
                                }
                            })
                            .setNegativeButton("Cancel", null)
                            .show());
                }


                // Row click listeners would otherwise take the touch, so each row also gets the
                // swipe detector to keep day swipes working over the table.
                gestureEnabler.enable(row);
                _tableTotals.addView(row);
                // Item divider rows are single TableRows with a background and no cells, so the
                // margin loop below passes over them.
                addItemDivider(_tableTotals, divider);
            }

            { // stretch columns with margins between cells
                _tableTotals.setColumnShrinkable(0, true);
                for (int i = 0; i < _tableTotals.getChildCount(); i++) {
                    TableRow row = (TableRow) _tableTotals.getChildAt(i);
                    int max = row.getChildCount();
                    for (int j = 0; j < max; j++) {
                        View cell = row.getChildAt(j);
                        TableRow.LayoutParams p = (TableRow.LayoutParams) cell.getLayoutParams();
                        p.setMargins(j == 0 ? 0 : dpToPx(2), 0, j == max - 1 ? 0 : dpToPx(2), 0); // (left, top, right, bottom)
                        cell.setLayoutParams(p);
                    }
                }
            }
        }

        @Override
        public void updatedLog() {
            // The format is resolved on the calling thread and captured by the runnable and its
            // adapter.
            final DateFormat df1 = getTimeFormat();
            final DateFormat df;
            if (getSettings().showMillisecondsInLog.getValue() && df1 instanceof SimpleDateFormat) {
                String pattern = ((SimpleDateFormat) df1).toPattern();
                // Widens minutes to seconds with milliseconds. "h:mm a" becomes "h:mm:ss.SSS a",
                // and "HH:mm:ss" becomes "HH:mm:ss.SSS", because the optional group absorbs the
                // existing ":ss". Only the first match is replaced.
                pattern = pattern.replaceFirst("mm(\\Wss)?", "mm:ss.SSS");
                df = new SimpleDateFormat(pattern, getLocale());
            } else {
                df = df1;
            }


            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ListAdapter adapter = null;
                    List<LoggedEventBase> events = _model.getEvents();
                    // Events are checked first and calls second, so when both lists are non-null
                    // the calls adapter wins. When both are null, a null adapter empties the list.
                    if (events != null) {
                        adapter = new Adapter<>(events, new EventFormatter.LoggedEventBaseListener(getSettings().view.getValue(),
                                _model.getAppNameHolder()), MainActivity.this, R.layout.logitem);
                    }

                    List<CallEvent> calls = _model.getCalls();
                    if (calls != null) {
                        adapter = new Adapter<>(calls, new EventFormatter.CallListener(), MainActivity.this, R.layout.logitem);
                    }

                    _list.setAdapter(adapter);
                }

                // List adapter that renders each item as one line, "time name", through an
                // EventFormatter listener. A long press shows the item's detail strings in a
                // dialog.
                class Adapter<T> extends ArrayAdapter<T> {
                    /**
                     * The buffer, field position and Date are shared by all rows of one adapter
                     * and reset on each getTitle call. The text is copied out with toString before
                     * the next row reuses them.
                     */
                    final StringBuffer sb = new StringBuffer();
                    final FieldPosition fp = new FieldPosition(0);
                    final Date timeDate = new Date();

                    final EventFormatter.FormatListener<T> listener;

                    public Adapter(List<T> events, EventFormatter.FormatListener<T> listener, Context context, int resource) {
                        super(context, resource, events);
                        this.listener = listener;
                    }

                    private Tuple2<String, List<String>> getTitle(T event) {
                        sb.setLength(0);
                        // listener.getTime supplies the epoch milliseconds; reusing timeDate
                        // avoids a new Date per row.
                        timeDate.setTime(listener.getTime(event));
                        df.format(timeDate, sb, fp);
                        sb.append(" ");
                        // appendName writes the item name into the same buffer and returns its
                        // detail lines, or null when there are none.
                        List<String> details = listener.appendName(sb, event);
                        return Tuple2.create(sb.toString(), details);
                    }

                    class RowViewHolder {
                        public TextView textView;
                    }

                    private RowViewHolder get(LayoutInflater layoutInflater, ViewGroup parent, View convertView) {
                        RowViewHolder rowViewHolder;
                        // A recycled row was inflated by this adapter and carries its holder as a
                        // tag, so the text view is reused rather than inflated again.
                        if (convertView != null) {
                            rowViewHolder = (RowViewHolder) convertView.getTag();
                        } else {
                            rowViewHolder = new RowViewHolder();
                            rowViewHolder.textView = (TextView) layoutInflater.inflate(R.layout.logitem, parent, false);
                            rowViewHolder.textView.setTag(rowViewHolder);
                            // Only freshly inflated rows get the swipe listener; recycled rows
                            // keep the one set at creation.
                            gestureEnabler.enable(rowViewHolder.textView);
                        }
                        return rowViewHolder;
                    }

                    private void update(RowViewHolder h, T event) {
                        Tuple2<String, List<String>> data = getTitle(event);
                        String title = data.item1;
                        List<String> list = data.item2;

                        h.textView.setText(title);
                        // The listener is replaced on each bind, so it always captures the title
                        // and details of the item now shown in the row.
                        h.textView.setOnLongClickListener(view -> {
                            if (list != null) {
                                new AlertDialog.Builder(MainActivity.this)
                                        .setTitle(title)
                                        .setPositiveButton(R.string.ok, null)
                                        .setAdapter(new ArrayAdapter<>(MainActivity.this, R.layout.logitem_dialog, list), null)
                                        .show();
                            }
                            // The long press is consumed even when there are no details, so no
                            // click follows it.
                            return true;
                        });
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        T event = getItem(position);
                        RowViewHolder rowViewHolder = get(getLayoutInflater(), parent, convertView);
                        update(rowViewHolder, event);
                        return rowViewHolder.textView;
                    }
                }

            });
        }

        @Override
        public void updatedAppStats() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The table is shown here because updateStarted hid it; buildAppStats then
                    // replaces whatever buildStats left.
                    show(_tableTotals);
                    buildAppStats();
                }
            });
        }

        @Override
        public synchronized boolean isRequestingPermission(String permission) {
            // Each permission is requested at most once until the recorded results are cleared on
            // a view change or refresh. True means a request is now pending; it is recorded as null,
            // so a second loading task does not ask again. The answer arrives in
            // onRequestPermissionsResult, which records it and reloads the model.
            if (!_phonePermissionsResult.containsKey(permission) && ActivityCompat.checkSelfPermission(MainActivity.this, permission) != PackageManager.PERMISSION_GRANTED) {
                _phonePermissionsResult.put(permission, null);
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{permission}, _phonePermissionsRequest);
                return true;
            }

            return false;
        }

        @Override
        public Boolean hasPermission(String permission) {
            // Returns a recorded answer first. With no record, or with a pending null, it falls
            // back to the live permission check. The result is TRUE when granted, null when
            // unknown, and FALSE only when a denial was recorded; a recorded FALSE stands even if
            // the permission is granted later, until the map is cleared.
            Boolean existing = _phonePermissionsResult.get(permission);
            if (existing == null && ActivityCompat.checkSelfPermission(MainActivity.this, permission) == PackageManager.PERMISSION_GRANTED) {
                existing = true;
            }
            return existing;
        }

        final void hide(View v) {
            v.setVisibility(View.GONE);
        }

        final void show(View v) {
            v.setVisibility(View.VISIBLE);
        }


        @Override
        public PackageManager getPackageManager() {
            return MainActivity.this.getPackageManager();
        }

        // Fixed labels for the three states that buildStats shows; any other state falls back to
        // the text of its state field.
        private String getTitle(OnOffModel.TwoState r) {
            return r == OnOffModel.TwoState.on
                    ? "on"
                    : r == OnOffModel.TwoState.off
                    ? "off"
                    : r == OnOffModel.TwoState.unsure
                    ? "unsure"
                    : r.state.toString();
        }
    };
    // Shows a horizontal progress dialog while DbHelper upgrades the database. It is registered in
    // onCreate and onResume and removed in onPause.
    private DbHelper.DbHelperUpgradeListener dbUpgradeListener = new DbHelper.DbHelperUpgradeListener() {
        private ProgressDialog progressDialog;

        // Each update is posted to the UI thread and dropped if the activity is no longer running
        // by then, so a dialog is never shown or changed on a paused activity.
        private void run(Runnable r) {
            runOnUiThread(() -> {
                if (_isRunning) {
                    r.run();
                }
            });
        }

        private ProgressDialog getProgressDialog() {
            // The dialog is created on first use and kept, so started, progress and finished all
            // act on the same instance.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(MainActivity.this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMessage(getString(R.string.db_upgrading));
            }
            return progressDialog;
        }

        @Override
        public void started() {
            run(() -> getProgressDialog().show());
        }

        @Override
        public void finished() {
            run(() -> getProgressDialog().dismiss());
        }

        @Override
        public void progress(int percent) {
            run(() -> getProgressDialog().setProgress(percent));
        }
    };

    private SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only changes to the view setting reload the model; other preference keys are ignored
            // here, and settings changes made on the preferences screen are picked up in
            // onActivityResult.
            if (key.equals(_settings.view.getKey())) {
                _model.update();
            }
        }
    };
    GestureEnabler gestureEnabler;
    // Request code for the preferences screen; a result with this code reloads the model.
    private final int preferencesActivityRequestCode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Global is set up first, because later steps such as Global.getIsDebug in initControls
        // read from it.
        Global.init(this);

        DbHelper.addUpgradeListener(this, dbUpgradeListener);
        MainService.start(this, "MainActivity");

        // Set only when this instance replaces one destroyed for a configuration change; it then
        // carries that instance's models.
        SavedState savedState = (SavedState) getLastCustomNonConfigurationInstance();
        if (savedState != null) {
            _settings = savedState.settings;
            _onOffModel = savedState.onOffModel;
            _model = savedState.model;
            _adHelper = savedState.adHelper;
        } else {
            _settings = new Settings(this);

            _onOffModel = new OnOffModel(new OnOffModel.Listener() {
                // The time format is fetched once when this listener is created and reused for
                // every label.
                private DateFormat timeFormat = _modelListener.getTimeFormat();

                @Override
                public String formatTime(Date time) {
                    // Whole hours lose their minutes for compact chart labels: "14:00" becomes
                    // "14" and "2:00 PM" becomes "2 PM", while "14:30" is left as it is.
                    return timeFormat.format(time).replace(":00", "");
                }
            });
            _onOffModel.setTheme(new OnOffTheme(this));
            _onOffModel.style = OnOffView.Style.HourLines;
            _model = new MainModel(_modelListener);

            _adHelper = AdHelper.get(this);

        }

        setContentView(R.layout.activity_main);
        // initControls needs the content view, and it needs _onOffModel and _settings already set,
        // since it binds the chart to the model and selects the saved view in the spinner.
        initControls();


        gestureEnabler = new GestureEnabler();
        // Swipes are caught on the header, the root and the list. Table rows and list items add
        // the same listener themselves when they are built.
        for (View v : new View[]{_header, _mainRoot, _list}) {
            gestureEnabler.enable(v);
        }

        if (savedState == null) {
            _model.update();
        } else {
            // The retained model still holds the old activity's listener, which refers to
            // destroyed views. It is pointed at this instance, and the callbacks are replayed to
            // fill the new views from the data already loaded.
            _model.setListener(_modelListener);
            _modelListener.updatedTitle();
            _modelListener.updatedNextPrev();
            _modelListener.updatedLog();
            _modelListener.updatedGraph();
            _modelListener.updatedCount();
        }

        // register prefernces listener
        _settings.sharedPreferences.registerOnSharedPreferenceChangeListener(prefListener);

        _adsLayout = findViewById(R.id.ads);
        updateAds();
    }

    // Holder for the objects kept across a configuration change; views are not kept, as they
    // belong to the old activity.
    private class SavedState {
        public OnOffModel onOffModel;
        public Settings settings;
        public MainModel model;
        public AdHelper adHelper;
    }

    private void initControls() {
        _mainRoot = findViewById(R.id.main_root);


        _progressBarLoading = findViewById(R.id.progressBarLoading);
        _list = findViewById(R.id.list);

        // The day report is a list header, so it scrolls together with the log rows.
        _header = getLayoutInflater().inflate(R.layout.day_report, _list, false);
        _list.addHeaderView(_header);

        _onOffView = _header.findViewById(R.id.onOffView);
        _onOffView.setModel(_onOffModel);

        _textViewDate = _header.findViewById(R.id.textViewDate);
        _textViewSupertitle = _header.findViewById(R.id.textViewSupertitle);
        _textViewOnOffTotals = _header.findViewById(R.id.textViewOnOffTotals);
        _viewAccessibility = _header.findViewById(R.id.viewAccessibility);
        TextView textViewAccessibility = _header.findViewById(R.id.textViewAccessibility);
        Button buttonAccessibility = _header.findViewById(R.id.buttonAccessibility);
        _tableTotals = _header.findViewById(R.id.tableTotals);

        // A withAlpha value of 80 out of 255 leaves the supertitle at about 31 percent opacity.
        setAlpha(_textViewSupertitle, 80);


        View.OnClickListener listener = view -> selectDay();
        _textViewDate.setOnClickListener(listener);
        _textViewSupertitle.setOnClickListener(listener);

        final Spinner selectView = _header.findViewById(R.id.selectView);

        textViewAccessibility.setText(getString(R.string.main_message_no_app_view, getString(R.string.app_name)));
        buttonAccessibility.setOnClickListener(view -> startActivity(new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS)));

        // Maps spinner positions to Views.index values. It uses the same filter and order as
        // ViewAdapter, so position p shows the view whose index is indexes.get(p).
        final List<Integer> indexes = new ArrayList<>();
        {
            for (Settings.Views value : Settings.Views.values()) {
                //noinspection ConstantConditions
                if (Global.getIsDebug() || value != Settings.Views.Internal) {
                    indexes.add(value.index);
                }
            }
        }

        selectView.setAdapter(new ViewAdapter(this));

        // indexOf returns a position in the filtered list, not the raw enum index.
        selectView.setSelection(indexes.indexOf(_settings.view.getValue().index));

        // Each spinner selection clears the recorded permission answers, so the new view may ask
        // again. It stores the chosen view, which the preferences listener turns into a reload,
        // and updates the accessibility banner.
        observeSelected(selectView).subscribe(position -> {
            _phonePermissionsResult.clear();
            int index = indexes.get(position);
            Settings.Views selectedView = Settings.Views.get(index);
            _settings.view.setValue(selectedView);
            updateViewAccessibility();
        });

    }

    private static void setTextAppearance(TextView textView, int textAppearance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            textView.setTextAppearance(textAppearance);
        } else {
            // noinspection deprecation
            textView.setTextAppearance(textView.getContext(), textAppearance);
        }
    }

    // Turns spinner selections into a stream of positions. onNothingSelected emits nothing.
    private static Observable<Integer> observeSelected(Spinner spinner) {
        final PublishSubject<Integer> selectSubject = PublishSubject.create();
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectSubject.onNext(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        return selectSubject;

    }

    private class ViewAdapter extends ArrayAdapter<Settings.Views> {
        public ViewAdapter(Context context) {
            super(context, android.R.layout.simple_spinner_item);

            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            for (Settings.Views value : Settings.Views.values()) {
                //noinspection ConstantConditions
                if (Global.getIsDebug() || value != Settings.Views.Internal) {
                    add(value);
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base class inflates simple_spinner_item, whose root is a TextView, so the cast
            // holds. init then overwrites the text that the base class set.
            final TextView label = (TextView) super.getView(position, convertView, parent);
            init(position, label);
            return label;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView textView = (TextView) super.getDropDownView(position, convertView, parent);
            init(position, textView);

            return textView;
        }

        private void init(int position, TextView textView) {
            final Settings.Views view = getItem(position);
            textView.setText(view.titleResId);

            setTextAppearance(textView, android.R.style.TextAppearance_Medium);
            // The view's icon resource is drawn at the start of the label, 8dp from the text.
            textView.setCompoundDrawablesWithIntrinsicBounds(view.icon, 0, 0, 0);
            int padding = dpToPx(8);
            textView.setCompoundDrawablePadding(padding);
            textView.setPadding(padding, padding, padding, padding);
        }
    }


    private void updateViewAccessibility() {
        Settings.Views selectedView = _settings.view.getValue();
        // The banner shows only for the Applications view on API 21 and above when
        // AccessibilityService reports that it is not running. It offers a shortcut to the system
        // accessibility settings.
        if (selectedView == Settings.Views.Applications && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !AccessibilityService.isRunning()) {
            _viewAccessibility.setVisibility(View.VISIBLE);
        } else {
            _viewAccessibility.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        _isRunning = true;
        // onCreate already registered the upgrade listener and loaded data, so the first resume
        // skips both. Later resumes re-add the listener that onPause removed, and they reload only
        // when the model is on today.
        if (!_isFirstResume) {
            DbHelper.addUpgradeListener(this, dbUpgradeListener);
            if (_model.isToday()) {
                _model.update();
            }
            updateAds();
        }
        _isFirstResume = false;
        updateViewAccessibility();
    }

    private void updateAds() {
        if (_adHelper != null) {
            // The donation check answers through a callback, and the layout change is posted to
            // the UI thread.
            _adHelper.hasDonation(o -> {
                AdHelper.HasDonationResult arg = (AdHelper.HasDonationResult) o;
                // ads are always hidden, whatever the donation state
                final boolean hideAds = arg.hasDonation || _settings.removeAds.getValue() ? true : true;
                runOnUiThread(() -> {
                    if (hideAds) {
                        _adsLayout.removeAllViews();
                    } else if (_adsLayout.getChildCount() == 0) {
                        _adsLayout.addView(AdHelper.getAdView(this));
                    }
                });
            });
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        _isRunning = false;
        // Paired with the registration in onCreate or onResume, so upgrade callbacks stop while
        // the activity is in the background.
        DbHelper.removeUpgradeListener(this, dbUpgradeListener);
    }

    @Override
    protected void onDestroy() {
        // Registered in every onCreate, so every instance, retained or not, unregisters its own
        // listener here.
        _settings.sharedPreferences.unregisterOnSharedPreferenceChangeListener(prefListener);
        _isRunning = false;
        // On a configuration change the next activity takes over the model and its running load.
        if (!isChangingConfigurations()) {
            _model.cancel();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        SavedState result = new SavedState();
        result.model = _model;
        result.onOffModel = _onOffModel;
        result.settings = _settings;
        result.adHelper = _adHelper;
        return result;
    }

    final int dpToPx(int dp) {
        // Uses the system display density and truncates: 2dp is 4px at density 2.0, 3px at 1.5 and
        // 3px at 1.75, where 3.5 is cut to 3.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == _phonePermissionsRequest) {
            // A single answer is recorded as granted or denied. Empty arrays, as when the request
            // is interrupted, record nothing, so the entry stays null and isRequestingPermission
            // does not ask again until the map is cleared.
            if (permissions.length == 1 && grantResults.length == 1) {
                _phonePermissionsResult.put(permissions[0], grantResults[0] == PackageManager.PERMISSION_GRANTED);
            } else if (permissions.length > 0) {
                throw new AssertionError();
            }
            // Reloads after every answer, so the load can continue with the permission known.
            _model.update();
        }
    }

    private static void setAlpha(TextView tv, int alpha) {
        // withAlpha replaces the alpha in every colour state, keeping the RGB parts.
        tv.setTextColor(tv.getTextColors().withAlpha(alpha));
        tv.setHintTextColor(tv.getHintTextColors().withAlpha(alpha));
        tv.setLinkTextColor(tv.getLinkTextColors().withAlpha(alpha));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // noinspection ConstantConditions
        if (Global.getIsDebug()) {
            // The debug submenu is added before the main menu is inflated.
            addDebugMenu(menu);
        }

        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    private void addDebugMenu(Menu menu) {
        MenuItem mi = menu.addSubMenu("D").getItem();
        setShowAsAction(mi);

        { // last active
            MenuItem menuItem = mi.getSubMenu().add("lastActive");
            menuItem.setOnMenuItemClickListener(item -> {
                NotificationHelper.toastLong(this, new Date(DbHelper.get(this).getStartLastAlive(System.currentTimeMillis() + 100_000).longValue()).toString());
                return false;
            });
        }

        {
            MenuItem menuItem = mi.getSubMenu().add("deleteUnusedDetails");
            menuItem.setOnMenuItemClickListener(item -> {
                DbHelper.get(this).deleteUnused();
                return false;
            });
        }

        {
            MenuItem menuItem = mi.getSubMenu().add("problematicEvents");
            menuItem.setOnMenuItemClickListener(item -> {
                List<DbHelper.ProblematicEvent> pe = DbHelper.get(this).readLatestEvents();

                // Row 0 holds the item count and rows 1 to n the table strings, so the array is
                // one longer than the event list.
                CharSequence[] items = new CharSequence[pe.size() + 1];
                items[0] = pe.size() + " items";
                for (int i = 0; i < pe.size(); i++) {
                    items[i + 1] = pe.get(i).tableString;
                }

                ListView view = new ListView(this);

                ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(this, R.layout.logitem, items);
                view.setAdapter(adapter);

                view.setFastScrollEnabled(true);
                setFastScroll(view);

                new AlertDialog.Builder(this)
                        .setView(view)
                        .show();
                return false;
            });
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setFastScroll(ListView view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            view.setFastScrollAlwaysVisible(true);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setShowAsAction(MenuItem mi) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Both items come from R.menu.main. The flags come from updateStarted or updatedNextPrev,
        // and supportInvalidateOptionsMenu triggers this method again.
        menu.findItem(R.id.main_action_previous).setEnabled(_enableLeft);
        menu.findItem(R.id.main_action_next).setEnabled(_enableRight);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.main_action_previous:
                _model.previousDay();
                break;
            case R.id.main_action_next:
                _model.nextDay();
                break;
            case R.id.main_action_today:
                _model.setToday();
                break;
            case R.id.main_action_custom:
                selectDay();
                break;
            case R.id.main_action_refresh:
                // A refresh clears the recorded permission answers, so the reload may ask again
                // for ones that were denied.
                _phonePermissionsResult.clear();
                _model.update();
                break;
            case R.id.main_action_settings:
                startActivityForResult(new Intent(this, PreferencesActivity.class), preferencesActivityRequestCode);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == preferencesActivityRequestCode) {
            _model.update();
        }

        // Every activity result is also passed to the ad helper, whatever its request code.
        if (_adHelper != null) {
            _adHelper.getHelper().handleActivityResult(requestCode, resultCode, data);
        }
    }

    // Turns horizontal flings into day changes. Its single touch listener is shared by every view
    // passed to enable.
    class GestureEnabler {
        private void prev() {
            if (_model.canPreviousDay()) {
                _model.previousDay();
            } else {
                NotificationHelper.toastShort(MainActivity.this, "No data for previous days");
            }
        }

        /**
         * At the last day with data, a swipe to next jumps to today when the shown date is before
         * the start of today; otherwise nothing happens.
         */
        private void next() {
            if (_model.canNextDay()) {
                _model.nextDay();
            } else {
                if (_model.getDate().before(Time.today().getTime())) {
                    _model.setToday();
                }
            }
        }

        /**
         * The fields are set up in declaration order, so the thresholds exist before the
         * detector's callback can read them.
         */
        final ViewConfiguration vc = ViewConfiguration.get(MainActivity.this);
        final int swipeMinDistance = vc.getScaledTouchSlop();
        final int swipeThresholdVelocity = vc.getScaledMinimumFlingVelocity();
        final GestureDetector gestureDetector = new GestureDetector(MainActivity.this, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 != null && e2 != null) {
                    // Mostly vertical flings are left to the list's scrolling: a move of 30 px
                    // sideways and 80 px down is ignored here.
                    if (Math.abs(e1.getY() - e2.getY()) > Math.abs(e1.getX() - e2.getX())) return false;
                    // Right-to-left moves to the next day and left-to-right to the previous one.
                    // Both need more distance than the touch slop and more speed than the minimum
                    // fling velocity. For example, x going from 500 to 300 with a slop of 24 gives
                    // 200 > 24, which means next.
                    if (e1.getX() - e2.getX() > swipeMinDistance && Math.abs(velocityX) > swipeThresholdVelocity) {
                        next();
                    } else if (e2.getX() - e1.getX() > swipeMinDistance && Math.abs(velocityX) > swipeThresholdVelocity) {
                        prev();
                    }
                }
                return false;
            }
        });


        /**
         * The listener returns what the detector returns. onFling always returns false, so the
         * view's own touch handling, such as clicks and scrolling, still runs.
         */
        View.OnTouchListener gestureListener = (v, event) -> gestureDetector.onTouchEvent(event);

        public void enable(View v) {
            v.setOnTouchListener(gestureListener);
        }
    }

    private void selectDay() {
        final Calendar cal = Calendar.getInstance();
        // The picker opens on the day the model currently shows. Calendar months are zero-based
        // like the picker's, so they pass through unchanged.
        cal.setTime(_model.getDate());
        new DatePickerDialog(this,
                (view, year, monthOfYear, dayOfMonth) -> {
                    Calendar cal1 = Calendar.getInstance();
                    // Only the date fields are set; the hour and minute stay those of the moment
                    // of picking.
                    cal1.set(year, monthOfYear, dayOfMonth);
                    _model.setDate(cal1.getTime());
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
    }
}
