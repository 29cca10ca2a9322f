/*
 * Draws a list of lapses (time spans, each with an on/off-style state) in one of two ways: as a
 * single bar scaled to the whole span, or as rows that each cover one hour. Data flows from
 * setModel, then update pulls the lapse list from the model and invalidates the view, and onDraw
 * picks a drawing routine by model.style. The model also supplies paints, geometry, hour labels
 * and the size passed in by onSizeChanged. Outside the layout editor a model must be set before
 * the view is laid out or drawn, since both paths call into it.
 */
package org.cydelin.devicelog;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.cydelin.devicelog.common.Time;
import org.cydelin.devicelog.lapsestate.OnOffInterimStates;

public class OnOffView extends View {
    private OnOffModel model;
    /**
     * Snapshot of model.getState() from the last update(); while it is null or empty, neither
     * routine draws anything.
     */
    private List<LapseConverter.Lapse> map;

    /**
     * Read from model.style in onDraw to choose between one bar and hour rows.
     */
    public enum Style {
        SingleLine,
        HourLines,
    }

    public OnOffView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OnOffView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The layout editor sets no model, so one is built here with two-digit hour labels and the
        // hour-row style.
        if (isInEditMode()) {
            model = new OnOffModel(new OnOffModel.Listener() {
                @Override
                public String formatTime(Date time) {
                    return String.format("%02d", time.getHours());
                }
            });
            model.setTheme(new OnOffTheme(context));
            model.style = Style.HourLines;
        }

        setLayerTypeSoftware();

        setDrawingCacheEnabled(true);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setLayerTypeSoftware() {
        // setLayerType only exists from API 11, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    public void setModel(OnOffModel model) {
        this.model = model;
    }

    public void update() {
        // onDraw runs later and draws from this snapshot, not from the model's live state.
        map = model.getState();
        // Call onDraw later
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Gives the model the new pixel size before the next draw.
        model.setSize(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!model.canDraw()) return;

        // No other style has a branch, so any other value draws nothing.
        switch (model.style) {
            case HourLines:
                draw24Lines(canvas);
                break;
            case SingleLine:
                drawLine(canvas);
        }
    }

    private void draw24Lines(Canvas canvas) {
        if (isInEditMode()) {
            // Builds a sample day on each preview draw, replacing any earlier list.
            map = new ArrayList<>();
            // 00:00...8:15 - off
            map.add(new LapseConverter.Lapse(
                    Time.todayLocal(0, 0, 0).getTime(),
                    Time.todayLocal(8, 15, 0).getTime(),
                    OnOffInterimStates.off));
            // 8:15...8:20 - on
            map.add(new LapseConverter.Lapse(
                    map.get(map.size() - 1).end,
                    Time.todayLocal(8, 20, 0).getTime(),
                    OnOffInterimStates.on));
            // 8:20...9:20 - off->on
            map.add(new LapseConverter.Lapse(
                    map.get(map.size() - 1).end,
                    Time.todayLocal(9, 20, 0).getTime(),
                    OnOffInterimStates.fromOffToOn));
            // 9:20...11:10 - on
            map.add(new LapseConverter.Lapse(
                    map.get(map.size() - 1).end,
                    Time.todayLocal(11, 10, 0).getTime(),
                    OnOffInterimStates.on));
            // 11:10...13:20 - unknown
            map.add(new LapseConverter.Lapse(
                    map.get(map.size() - 1).end,
                    Time.todayLocal(13, 20, 0).getTime(),
                    OnOffInterimStates.unknown));
            // 13:20...end - off
            map.add(new LapseConverter.Lapse(
                    map.get(map.size() - 1).end,
                    Time.addDaysLocal(Time.todayLocal(0, 0, 0), 1).getTime(),
                    OnOffInterimStates.off));
        }

        if (map == null || map.size() == 0) return;

        Long begin = map.get(0).start;
        // Time range for one hour line
        Long end = Time.addHoursLocal(begin, 1);
        // Pixels per millisecond, set from the first hour and reused for every row; with picWidth
        // 720 and a 3,600,000 ms hour, 15 minutes spans 180 px.
        float coef = model.picWidth / (end - begin);
        // h - current hour
        Long h = map.get(0).start;
        // y - current y mark
        float y = model.lineHeight / 2.0f;
        for (LapseConverter.Lapse r: map) {
            Paint paint = model.getPaint(r.state);
            float startX = model.picLeft + (r.start - begin) * coef;
            // While the lapse ends in a later hour than h, finish the current row, label it and
            // start the next one. Example: for 8:20 to 9:20 with h at 8, row 8 is drawn from 8:20
            // to its end, h becomes 9, and the loop stops because 9 is not less than 9.
            while (Time.getHourLocal(h) < Time.getHourLocal(r.end) ||
                    // If the last lapse finishes at 00:00 the condition above is false.
                    // Require explicitly full 24 hours
                    h < r.end && r == map.get(map.size() - 1)) {
                // Draw full (1 hour) line
                // End of the line - 1 hour right
                float stopX = model.picLeft + (end - begin) * coef;
                canvas.drawLine(startX, y, stopX, y, paint);
                // The label for hour h is colored from the lapse that closes that row.
                drawHourLabel(canvas, h, y, r);
                h = Time.addHoursLocal(h, 1);
                y = model.increaseY(h, y);
                // Every later row starts at the left edge, and begin/end move one hour on.
                startX = model.picLeft;
                // Next hour
                begin = end;
                end = Time.addHoursLocal(end, 1);
            }
            // Draw the rest of the lapse
            float stopX = model.picLeft + Math.min(
                    model.picWidth,
                    (r.end - begin) * coef
            );
            // The min above keeps the rest of the lapse within the row width.
            canvas.drawLine(startX, y, stopX, y, paint);
        }
    }

    private void drawHourLabel(Canvas canvas, Long h, float y, LapseConverter.Lapse p) {
        if (model.getTheme().useNumbers) {
            Long nextHour = Time.addHoursLocal(h, 1);
            // True only when the lapse covers all of [h, h + 1 hour]. In the preview, hour 8
            // closes on the 8:20 to 9:20 lapse, which starts after 8:00, so it gets the mixed
            // color. Hour 10 closes on the 9:20 to 11:10 lapse, which covers it whole, so it gets
            // the on color.
            boolean isWholeHour = !((p.start >= h && !p.start.equals(h)) || (nextHour >= p.end && !p.end.equals(nextHour)));
            if (isWholeHour) {
                model.numberPaint.setColor(model.getLabelColor(OnOffModel.TwoState.get(p.state)));
            } else {
                model.numberPaint.setColor(model.labelMixedColor);
            }
            // hourLabels is indexed by the local hour 0 to 23; the baseline sits half a line below
            // y, at the left edge.
            canvas.drawText(model.hourLabels[Time.getHourLocal(h)], model.picLeft, model.lineHeight / 2.0f + y, model.numberPaint);
        }
    }

    /**
     * Draws nothing without lapses; the bar spans from the first lapse's start to the last one's
     * end.
     */
    private void drawLine(Canvas canvas) {
        if (map == null || map.size() == 0) return;
        long begin = map.get(0).start;
        long end = map.get(map.size() - 1).end;
        // The whole span maps to picWidth, with no picLeft offset, unlike the hour rows.
        float coef = model.picWidth / (end - begin);
        float y = model.picHeight / 2.0f;
        // A copy of each state's paint, so the model's shared paints keep their stroke width.
        Paint paint = new Paint();
        for (LapseConverter.Lapse r: map) {
            float startX = (r.start - begin) * coef;
            float stopX = (r.end - begin) * coef;
            paint.set(model.getPaint(r.state));
            // A stroke as thick as the view, drawn along the middle line, fills the full height.
            paint.setStrokeWidth(model.picHeight);
            canvas.drawLine(startX, y, stopX, y, paint);
        }
    }
}
