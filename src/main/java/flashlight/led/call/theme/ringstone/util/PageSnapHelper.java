/*
 * Snaps a horizontal RecyclerView so that an item's start edge lines up with the list's padded
 * start. On a fling it jumps by a number of items estimated from the velocity. findSnapView picks
 * the first visible item, or the next one when the first is more than half scrolled out.
 * calculateDistanceToFinalSnap measures how far that view's start is from the padded start, and
 * the custom scroller animates that distance. Only the x axis is handled; vertical distances are
 * always 0. The horizontal OrientationHelper is built from the first layout manager seen and then
 * reused.
 */
package flashlight.led.call.theme.ringstone.util;

import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.util.DisplayMetrics;
import android.view.View;

public class PageSnapHelper extends SnapHelper {
    /**
     * Kept for the scroller's Context and for looking up the current layout manager.
     */
    private RecyclerView recyclerView;
    /**
     * Built once, from the first layout manager passed to getHorizontalHelper, and never rebuilt.
     */
    private OrientationHelper orientationHelper;

    @Override
    public void attachToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        super.attachToRecyclerView(recyclerView);
    }

    @Override
    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
        int[] out = new int[2];
        if (layoutManager.canScrollHorizontally()) {
            out[0] = getDistanceToStart(targetView,
                    getHorizontalHelper(layoutManager));
        } else {
            out[0] = 0;
        }
        return out;
    }

    private int getDistanceToStart(View targetView, OrientationHelper helper) {
        return helper.getDecoratedStart(targetView) - helper.getStartAfterPadding();
    }

    @Override
    protected LinearSmoothScroller createSnapScroller(RecyclerView.LayoutManager lm) {
        if (!(lm instanceof RecyclerView.SmoothScroller.ScrollVectorProvider)) {
            return null;
        }

        // onTargetFound is overridden so the scroll ends on this helper's snap distance rather
        // than the scroller's default alignment.
        return new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected void onTargetFound(View targetView,
                                         RecyclerView.State state, RecyclerView.SmoothScroller.Action action) {
                int[] snapDistances = PageSnapHelper.this.calculateDistanceToFinalSnap(
                        PageSnapHelper.this.recyclerView.getLayoutManager(),
                        targetView);
                final int dx = snapDistances[0];
                final int dy = snapDistances[1];
                // The duration comes from the larger of the two distances. A zero time leaves the
                // action unchanged.
                final int time = calculateTimeForDeceleration(Math.max(Math.abs(dx), Math.abs(dy)));
                if (time > 0) {
                    action.update(dx, dy, time, mDecelerateInterpolator);
                }
            }


            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // 20 divided by densityDpi gives milliseconds per pixel; at 480 dpi that is about
                // 0.042 ms per pixel.
                return 20f / displayMetrics.densityDpi;
            }

        };
    }

    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        if (!(layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider)) {
            return RecyclerView.NO_POSITION;
        }

        final int itemCount = layoutManager.getItemCount();
        if (itemCount == 0) {
            return RecyclerView.NO_POSITION;
        }

        final View currentView = findSnapView(layoutManager);
        if (currentView == null) {
            return RecyclerView.NO_POSITION;
        }

        final int currentPosition = layoutManager.getPosition(currentView);
        if (currentPosition == RecyclerView.NO_POSITION) {
            return RecyclerView.NO_POSITION;
        }

        RecyclerView.SmoothScroller.ScrollVectorProvider vectorProvider = (RecyclerView.SmoothScroller.ScrollVectorProvider) layoutManager;
        // The vector toward the last item has negative x when the layout runs right to left, so
        // the jump sign is flipped to match.
        PointF vectorForEnd = vectorProvider.computeScrollVectorForPosition(itemCount - 1);
        if (vectorForEnd == null) {
            return RecyclerView.NO_POSITION;
        }

        int hDeltaJump;
        if (layoutManager.canScrollHorizontally()) {
            hDeltaJump = estimateScrollDistance(layoutManager, getHorizontalHelper(layoutManager), velocityX, 0);
            if (vectorForEnd.x < 0) {
                hDeltaJump = -hDeltaJump;
            }
        } else {
            hDeltaJump = 0;
        }

        // A fling too slow to cover one item width gives a jump of 0, so there is no target.
        if (hDeltaJump == 0) {
            return RecyclerView.NO_POSITION;
        }

        // Clamped to the valid range: with current 3 and jump -5 the result is 0; with 6 items,
        // current 4 and jump +3 it is 5.
        int targetPos = currentPosition + hDeltaJump;
        if (targetPos < 0) {
            targetPos = 0;
        }
        if (targetPos >= itemCount) {
            targetPos = itemCount - 1;
        }
        return targetPos;
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager lm) {
        return findStartView(lm, getHorizontalHelper(lm));
    }

    /**
     * Returns null for layout managers other than LinearLayoutManager, when nothing is visible,
     * and when the last item is fully visible. In that last case no snapping is done at the end of
     * the list.
     */
    private View findStartView(RecyclerView.LayoutManager lm, OrientationHelper helper) {
        View closestChild = null;
        View firstView;
        if (lm instanceof LinearLayoutManager) {
            int firstPos = ((LinearLayoutManager) lm).findFirstVisibleItemPosition();
            if (firstPos == RecyclerView.NO_POSITION) {
                return null;
            }
            if (((LinearLayoutManager) lm).findLastCompletelyVisibleItemPosition() == lm.getItemCount() - 1) {
                return null;
            }

            firstView = lm.findViewByPosition(firstPos);
            // snap to the next item once the first one is mostly scrolled out
            if (helper.getDecoratedEnd(firstView) < helper.getDecoratedMeasurement(firstView) / 2 || helper.getDecoratedEnd(firstView) <= 0) {
                // The next item may not be laid out yet, in which case this returns null.
                closestChild = lm.findViewByPosition(firstPos + 1);
            } else {
                closestChild = lm.findViewByPosition(firstPos);
            }
        }

        return closestChild;
    }

    /**
     * SnapHelper turns the velocity into a pixel distance, which is divided by the average child
     * width and rounded toward zero. For example, 900 px at 300 px per child gives 3 items, and
     * -450 px gives -1.
     */
    private int estimateScrollDistance(RecyclerView.LayoutManager layoutManager, OrientationHelper helper, int velocityX, int velocityY) {
        int[] distances = calculateScrollDistance(velocityX, velocityY);
        float distancePerChild = computeDistancePerChild(layoutManager, helper);
        if (distancePerChild <= 0) {
            return 0;
        }
        int distance = distances[0] > 0 ? (int) Math.floor(distances[0] / distancePerChild) : (int) Math.ceil(distances[0] / distancePerChild);

        return distance;
    }

    /**
     * Averages the item width as the span from the lowest-position child to the highest-position
     * child, divided by the number of positions in between. For example, positions 2 to 4 spanning
     * 0 to 900 px give 300. It returns 1 when there are no usable children or the span is zero.
     */
    private float computeDistancePerChild(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
        View minPosView = null;
        View maxPosView = null;
        int minPos = Integer.MAX_VALUE;
        int maxPos = Integer.MIN_VALUE;
        int childCount = layoutManager.getChildCount();
        if (childCount == 0) {
            return 1f;
        }

        for (int i = 0; i < childCount; i++) {
            View child = layoutManager.getChildAt(i);
            int pos = layoutManager.getPosition(child);
            if (pos == RecyclerView.NO_POSITION) {
                continue;
            }
            if (pos < minPos) {
                minPos = pos;
                minPosView = child;
            }
            if (pos > maxPos) {
                maxPos = pos;
                maxPosView = child;
            }
        }

        if (minPosView == null || maxPosView == null) {
            return 1f;
        }

        int start = Math.min(helper.getDecoratedStart(minPosView),
                helper.getDecoratedStart(maxPosView));
        int end = Math.max(helper.getDecoratedEnd(minPosView),
                helper.getDecoratedEnd(maxPosView));
        int distance = end - start;
        if (distance == 0) {
            return 1f;
        }
        return 1f * distance / (maxPos - minPos + 1);
    }

    private OrientationHelper getHorizontalHelper(RecyclerView.LayoutManager layoutManager) {
        if (orientationHelper == null) {
            orientationHelper = OrientationHelper.createHorizontalHelper(layoutManager);
        }
        return orientationHelper;
    }

}
