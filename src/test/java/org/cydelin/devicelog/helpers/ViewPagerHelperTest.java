/*
 * Robolectric test of ViewPagerHelper attached to a bare ViewPager in an activity. The listener
 * starts at index 5, steps an index by one either way, turns it into a "day n" state, and tags its
 * view with that state. createUninitializedView records each view it makes in views. Swipes are
 * faked drags settled on the main looper, and the test reads the three views' tags to see which
 * indexes are shown.
 */
package org.cydelin.devicelog.helpers;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import org.cydelin.devicelog.Host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewPagerHelperTest {
    private ViewPager pager;
    private final FrameLayout[] views = new FrameLayout[3];
    /**
     * Each created view is stored at this index. The array's three slots match the three pages the
     * assertions expect.
     */
    private int created;

    @Before
    public void setUp() {
        Host.reset();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        pager = new ViewPager(activity);
        activity.setContentView(pager);
        ViewPagerHelper.attach(pager, new ViewPagerHelperListener<FrameLayout, String, Integer>() {
            public Integer getInitialIndex() {
                return 5;
            }

            public Integer minusOne(Integer index) {
                return index - 1;
            }

            public Integer plusOne(Integer index) {
                return index + 1;
            }

            public String getState(Integer index) {
                return "day " + index;
            }

            public FrameLayout createUninitializedView() {
                return views[created++] = new FrameLayout(activity);
            }

            public void apply(FrameLayout view, String state) {
                view.setTag(state);
            }
        });
        // Runs the posted main-thread work so the initial views and states are in place before the
        // first assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void swipe(int pages) {
        pager.beginFakeDrag();
        // Dragging 0.6 of the width per page goes past the halfway point, so the pager settles on
        // the neighbouring page. A negative drag moves to the next index, as the test's trace from
        // day 5 to day 6 shows.
        pager.fakeDragBy(pages * pager.getWidth() * 0.6f);
        pager.endFakeDrag();
        // Ten 100 ms looper steps let the settle animation finish, with computeScroll advancing it
        // each step; the final idle runs any work still pending.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            pager.computeScroll();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertShown(String left, String middle, String right) {
        assertEquals(1, pager.getCurrentItem());
        assertEquals(left + "|" + middle + "|" + right, views[0].getTag() + "|" + views[1].getTag() + "|" + views[2].getTag());
    }

    /** The pager stays on its middle page while swipes step the index either way without end. */
    @Test
    public void swipesStepTheIndexEndlessly() {
        assertShown("day 4", "day 5", "day 6");
        swipe(-1);
        assertShown("day 5", "day 6", "day 7");
        swipe(-1);
        assertShown("day 6", "day 7", "day 8");
        // Three backward swipes from day 7 step through 6 and 5 to 4, so 4 ends up in the middle.
        swipe(1);
        swipe(1);
        swipe(1);
        assertShown("day 3", "day 4", "day 5");
    }
}
