/*
 * Turns a three-page ViewPager into an endless strip over an index space that the listener
 * supplies. Three views are created once and reused. After each swipe settles, the states shift by
 * one slot, only the newly exposed neighbour is fetched, the pager jumps back to the middle page
 * and all three views are redrawn. The listener defines how indices step, how a state is found for
 * an index, how a view is made and how a state is shown in it.
 */
package org.cydelin.devicelog.helpers;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

public class ViewPagerHelper {

    public static <TView extends ViewGroup, TState, TIndex> void attach(
            final ViewPager viewPager, final ViewPagerHelperListener<TView, TState, TIndex> listener) {
        // This index is shown on the middle page when attach returns.
        final TIndex initialIndex = listener.getInitialIndex();
        // Generic arrays cannot be created directly, so Object and ViewGroup arrays are cast. Slot
        // i of states always holds the state that views[i] shows, and both arrays are used only
        // inside this method and its listeners.
        @SuppressWarnings("unchecked")
        final TState[] states = (TState[]) new Object[3];
        @SuppressWarnings("unchecked")
        final TView[] views = (TView[]) new ViewGroup[3];

        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Returns one of the three views prebuilt at the end of attach. No view is created
                // here.
                View view = views[position];
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // Last page the pager selected: 0 means the user moved back one step, 2 means forward
            // one step.
            private int focusedPage;
            // Index shown on the middle page. It moves by one step with each completed swipe.
            TIndex currentIndex = initialIndex;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                focusedPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Waits until the swipe has settled, so the jump back to page 1 does not cut into
                // the scroll.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    // The old states are copied first because the shift writes slots that are read
                    // afterwards.
                    TState old0 = states[0], old1 = states[1], old2 = states[2];
                    switch (focusedPage) {
                        // Example with integer indices: currentIndex is 5 and the states are for
                        // 4, 5, 6. A swipe to page 0 makes currentIndex 4, fetches the state for 3
                        // and leaves the states for 3, 4, 5.
                        case 0: {
                            currentIndex = listener.minusOne(currentIndex);
                            TIndex leftIndex = listener.minusOne(currentIndex);
                            states[0] = listener.getState(leftIndex);
                            states[1] = old0;
                            states[2] = old1;
                            break;
                        }
                        // Mirror of the case above. With states for 4, 5, 6 and currentIndex 5,
                        // currentIndex becomes 6, the state for 7 is fetched and the states become
                        // 5, 6, 7.
                        case 2: {
                            currentIndex = listener.plusOne(currentIndex);
                            TIndex rightIndex = listener.plusOne(currentIndex);
                            states[2] = listener.getState(rightIndex);
                            states[1] = old2;
                            states[0] = old1;
                            break;
                        }
                        // Page 1 settled, for example after a swipe that was abandoned. The states
                        // stay as they are but are still redrawn below.
                        default:
                            break;
                    }
                    // Jumps without animation so there is again one page on each side. Each view
                    // keeps its position, so all three are redrawn with their shifted states.
                    viewPager.setCurrentItem(1, false);
                    for (int i = 0; i < 3; ++i) {
                        listener.apply(views[i], states[i]);
                    }
                }
            }
        });

        // Selects the middle page before the views exist. The adapter only reads the views array
        // when the pager asks for pages.
        viewPager.setCurrentItem(1, false);
        // Starts one step before the initial index, so views 0, 1 and 2 show the states for
        // initialIndex minus one, initialIndex and initialIndex plus one.
        TIndex index = listener.minusOne(initialIndex);
        for (int j = 0; j < 3; ++j) {
            TView view = listener.createUninitializedView();
            views[j] = view;
            TState state = listener.getState(index);
            states[j] = state;
            listener.apply(view, state);
            index = listener.plusOne(index);
        }
    }
}
