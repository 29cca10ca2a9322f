/*
 * Callbacks that ViewPagerHelper relies on: stepping an index in both directions, getting the
 * state for an index, creating a blank view and showing a state in a view.
 */
package org.cydelin.devicelog.helpers;

import android.view.ViewGroup;

public interface ViewPagerHelperListener<TView extends ViewGroup, TState, TIndex> {

    TIndex getInitialIndex();

    TIndex minusOne(TIndex index);

    TIndex plusOne(TIndex index);

    TState getState(TIndex index);

    TView createUninitializedView();

    void apply(TView view, TState state);

}
