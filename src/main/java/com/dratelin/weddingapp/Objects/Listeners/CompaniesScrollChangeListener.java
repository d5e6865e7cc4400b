/*
 * Shows or hides a given view as a list scrolls. Each onScroll call first lets updateArray record
 * whether the first visible index rose or fell, keeping the three latest moves. scrollingDirection
 * then reads that window: a window of only DOWN entries slides the view up by its height, fades it
 * out and sets it GONE, while a window with no DOWN entries slides and fades it back and makes it
 * VISIBLE. The visible flag makes each transition start once per change of direction.
 */
package com.dratelin.weddingapp.Objects.Listeners;

import android.util.Log;
import android.view.View;
import android.widget.AbsListView;

import java.util.ArrayList;

public class CompaniesScrollChangeListener implements AbsListView.OnScrollListener {
    private int                     previousFirstVisible = 0;
    private boolean                 visible              = true;
    private View                    layout;
    /**
     * Size of the window of recent direction changes that scrollingDirection inspects.
     */
    private int                     ARRAY_SIZE           = 3;
    private ArrayList<ScrollingDirection> array;
    private ScrollingDirection scrolling;

    public CompaniesScrollChangeListener(View view) {
        layout = view;
        array = new ArrayList<ScrollingDirection>(ARRAY_SIZE);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        updateArray(firstVisibleItem);

        switch (scrollingDirection()) {
            case UP:
                if (!visible) {
                    // The VISIBLE change is posted to the next animation frame rather than waiting
                    // for the end, so a GONE view reappears while it slides back in.
                    layout.animate().translationY(0).alpha(1.0f).setDuration(200);
                    layout.postOnAnimation(new Runnable() {
                        @Override
                        public void run() {
                            layout.setVisibility(View.VISIBLE);
                        }
                    });

                    visible = true;
                }
                break;
            case DOWN:
                // Translating by minus the height moves the view up by its full height; for
                // example, a 150 px view goes to -150.
                if (visible) {
                    // The view goes once the 200 ms animation has ended.
                    layout.animate().translationY(-layout.getHeight()).alpha(0.0f).setDuration(200).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            layout.setVisibility(View.GONE);
                        }
                    });
                    // The flag flips when the animation starts, so further DOWN results during its
                    // 200 ms do not restart it.
                    visible = false;
                }
                break;
            case STILL:
                // Do nothing if is still!
                break;
            default:
                break;
        }
    }

    /**
     * An unchanged first index adds nothing. Each call adds at most one entry, so removing the
     * oldest keeps the window at three; for example, [DOWN, DOWN, UP] plus UP becomes [DOWN, UP,
     * UP].
     */
    private void updateArray(int firstVisibleItem) {
        if (firstVisibleItem < previousFirstVisible) {
            array.add(ScrollingDirection.UP);
        } else if (firstVisibleItem > previousFirstVisible) {
            array.add(ScrollingDirection.DOWN);
        }
        if (array.size() > ARRAY_SIZE) {
            array.remove(0);
        }
        Log.e("Scroll", "array: " + array);
        // previousFirstVisible starts at 0, so the first call with an index above 0 records DOWN.
        previousFirstVisible = firstVisibleItem;
    }

    /**
     * An empty window holds no DOWN, so it reads as UP, which does nothing while visible is still
     * true.
     */
    private ScrollingDirection scrollingDirection() {
        // Mixed recent directions count as ScrollingDirection.STILL .
        if (!array.contains(ScrollingDirection.DOWN)) {
            Log.e("Scrolling", "up");
            return ScrollingDirection.UP;
        } else if (!array.contains(ScrollingDirection.UP)) {
            Log.e("Scrolling", "Down");
            return ScrollingDirection.DOWN;
        } else {
            return ScrollingDirection.STILL;
        }
    }

    private enum ScrollingDirection {
        UP,DOWN,STILL
    }
}
