package org.cydelin.devicelog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cydelin.devicelog.AppStats.AppCompositeState;
import org.cydelin.devicelog.lapsestate.InterimState;

import static org.cydelin.devicelog.LapseConverterTest.l;
import static org.cydelin.devicelog.lapsestate.OnOffInterimStates.fromOnToUnknown;
import static org.cydelin.devicelog.lapsestate.OnOffInterimStates.off;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppStatsTest {
    private static final long M = 60_000;

    @Before
    public void setUp() {
        Host.reset();
    }

    /** Applications table: per-app sums, the screen on/off/unsure totals and the rows shown. */
    @Test
    public void sumsAndRows() {
        InterimState a = AppCompositeState.getInterim("com.example.a");
        InterimState b = AppCompositeState.getInterim("com.example.b");
        AppStats stats = new AppStats(Arrays.asList(
                l(0L, 30 * M, a), l(30 * M, 40 * M, b), l(40 * M, 50 * M, a),
                l(50 * M, 60 * M, off), l(60 * M, 70 * M, fromOnToUnknown)));

        assertEquals(40 * M, stats.getDuration(AppCompositeState.get(a)));
        assertEquals(2, stats.getPieces(AppCompositeState.get(a)));
        assertEquals(50 * M, stats.getDuration(AppCompositeState.on));
        assertEquals(3, stats.getPieces(AppCompositeState.on));
        assertEquals(10 * M, stats.getDuration(AppCompositeState.off));
        assertEquals(10 * M, stats.getDuration(AppCompositeState.unsure));
        assertEquals(5f / 7, stats.getAspect(AppCompositeState.on), 1e-6);
        assertEquals(5, stats.getTotalPieces());
        assertEquals(6, stats.getDurations().size());

        AppStatsViewModel model = new AppStatsViewModel(stats,
                new AppStatsViewModel.AppNameHolder(Host.app().getPackageManager()));
        List<String> rows = new ArrayList<>();
        for (AppStatsViewModel.Row row : model.rows) {
            rows.add(row.title + " " + row.duration + " " + row.count);
        }
        assertEquals(Arrays.asList("com.example.a 40m 2", "com.example.b 10m 1",
                "total screen on 50m 3", "screen off 10m 1", "unsure 10m 1"), rows);
    }
}
