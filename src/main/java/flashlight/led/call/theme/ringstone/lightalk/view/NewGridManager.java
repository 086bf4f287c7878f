/*
 * A GridLayoutManager whose only change is to catch and print any Exception thrown while laying
 * out children, so the exception does not reach the RecyclerView.
 */
package flashlight.led.call.theme.ringstone.lightalk.view;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * The constructors pass their arguments through to GridLayoutManager unchanged.
 */
public class NewGridManager extends GridLayoutManager {
    public NewGridManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public NewGridManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public NewGridManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            // If super throws, that layout pass stops where it failed, and nothing is retried
            // here.
            super.onLayoutChildren(recycler, state);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
