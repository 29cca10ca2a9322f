/*
 * Tests how OnOffModel builds its state in two ways: setOns turns on ranges into lapses, and
 * setMap takes ready lapses, both clipped to a start and end. Each case sets the state, then reads
 * it back with assertLapses or reads getStats for durations, piece counts and aspects. The last
 * case ties the model to an OnOffView with a theme and the single-line style to check when it can
 * draw. Host.reset runs before each test.
 */
package org.cydelin.devicelog;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import org.cydelin.devicelog.OnOffModel.TwoState;
import org.cydelin.devicelog.common.Range;
import org.cydelin.devicelog.lapsestate.OnOffInterimStates;

import static org.cydelin.devicelog.LapseConverterTest.assertLapses;
import static org.cydelin.devicelog.LapseConverterTest.l;
import static org.cydelin.devicelog.lapsestate.OnOffInterimStates.fromOnToOff;
import static org.cydelin.devicelog.lapsestate.OnOffInterimStates.off;
import static org.cydelin.devicelog.lapsestate.OnOffInterimStates.on;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OnOffModelTest {
    private final OnOffModel model = new OnOffModel(date -> "");

    @Before
    public void setUp() {
        Host.reset();
    }

    /** PhoneCalls chart: calls become on lapses over an off day, overlaps merged, ends cut. */
    @Test
    public void setOnsAndStats() {
        model.setOns(Arrays.asList(new Range(10L, 30L), new Range(25L, 40L), new Range(60L, 120L)), 0L, 100L);
        // Ranges 10–30 and 25–40 overlap and merge into one on lapse 10–40, 60–120 is cut at the
        // end 100, and each gap becomes off.
        assertLapses(model.getState(), l(0L, 10L, off), l(10L, 40L, on), l(40L, 60L, off), l(60L, 100L, on));
        OnOffModel.Stats stats = model.getStats();
        // On time is 30 + 40 = 70 of the 100 units and off time is 10 + 20 = 30, so the on aspect
        // is 70 / 100 = 0.7 over four lapses in all.
        assertEquals(70, stats.getDuration(TwoState.on));
        assertEquals(30, stats.getDuration(TwoState.off));
        assertEquals(2, stats.getPieces(TwoState.on));
        assertEquals(0.7f, stats.getAspect(TwoState.on), 1e-6);
        assertEquals(4, stats.getTotalPieces());

        // The range -10–20 is cut to 0–20, 15–18 falls inside it, and 150–160 lies past the end
        // and is dropped.
        model.setOns(Arrays.asList(new Range(-10L, 20L), new Range(15L, 18L), new Range(150L, 160L)), 0L, 100L);
        assertLapses(model.getState(), l(0L, 20L, on), l(20L, 100L, off));

        // A range covering both ends fills the whole span as on.
        model.setOns(Collections.singletonList(new Range(-10L, 120L)), 0L, 100L);
        assertLapses(model.getState(), l(0L, 100L, on));

        // With no ranges, the whole span is off.
        model.setOns(Collections.emptyList(), 0L, 100L);
        assertLapses(model.getState(), l(0L, 100L, off));
    }

    /** Totals table: lapses clipped to the range; a lapse that may hold changes also counts as unsure. */
    @Test
    public void setMapAndUnsureStats() {
        model.setMap(Arrays.asList(l(0L, 10L, off), l(10L, 50L, fromOnToOff), l(50L, 120L, on), l(120L, 130L, off)), 20L, 100L);
        // Clipping to 20–100 drops the lapses that lie wholly outside it and cuts the two that
        // cross its edges.
        assertLapses(model.getState(), l(20L, 50L, fromOnToOff), l(50L, 100L, on));
        OnOffModel.Stats stats = model.getStats();
        // The states come out as on, then unsure, then the interim state's own entry.
        assertEquals(Arrays.asList(TwoState.on, TwoState.unsure, TwoState.get(OnOffInterimStates.fromOnToOff)),
                Arrays.asList(stats.getStates().toArray()));
        // The fromOnToOff lapse 20–50 counts 30 units as unsure, which is 30 of the 80-unit span
        // and gives an aspect of 0.375.
        assertEquals(30, stats.getDuration(TwoState.unsure));
        assertEquals(50, stats.getDuration(TwoState.on));
        assertEquals(30f / 80, stats.getAspect(TwoState.unsure), 1e-6);
        assertEquals(1, stats.getPieces(TwoState.unsure));
        assertEquals(Long.valueOf(30), stats.getDurations().get(TwoState.unsure));

        model.setMap(Collections.singletonList(l(0L, 200L, on)), 20L, 100L);
        assertLapses(model.getState(), l(20L, 100L, on));
    }

    /** Single-line chart: drawable only with a size and lapses; drawn before the view's first update, it draws nothing. */
    @Test
    public void singleLineDrawsOnlyWithLapses() {
        model.setTheme(new OnOffTheme(Host.app()));
        model.style = OnOffView.Style.SingleLine;
        OnOffView view = new OnOffView(Host.app(), null);
        view.setModel(model);
        view.layout(0, 0, 240, 40);
        // Laid out but holding no lapses yet, the model cannot draw.
        assertFalse(model.canDraw());

        // Once lapses are set it can draw, and drawing onto a bitmap of the view's size must
        // complete without an exception.
        model.setOns(Collections.singletonList(new Range(10L, 30L)), 0L, 100L);
        assertTrue(model.canDraw());
        view.draw(new Canvas(Bitmap.createBitmap(240, 40, Bitmap.Config.ARGB_8888)));
    }
}
