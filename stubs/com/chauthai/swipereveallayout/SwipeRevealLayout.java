// Stand-in for chauthai's SwipeRevealLayout: a row that a horizontal swipe slides open to reveal
// its second view.
package com.chauthai.swipereveallayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

/**
 * The first child is the row's main view, the second the view it reveals. The second child sits
 * at the right edge under the main view and is INVISIBLE while the layout is closed; opening
 * slides the main view left by the second child's width and makes that child VISIBLE.
 * A drag that moves more than the touch slop horizontally (more than vertically) is taken from
 * the children in onInterceptTouchEvent, so plain taps still reach their click listeners; on
 * release a drag to the left opens the layout and a drag to the right closes it.
 */
public class SwipeRevealLayout extends FrameLayout {

    private static final String TAG = "SwipeRevealLayout";

    private static final long ANIMATION_DURATION = 200;

    /** Told when the layout opens or closes (used by ViewBinderHelper). */
    interface StateChangeListener {
        void onStateChanged(SwipeRevealLayout layout, boolean opened);
    }

    private final int touchSlop;
    private boolean opened;
    private boolean dragging;
    private float downX;
    private float downY;
    private float dragStartTranslation;
    private ObjectAnimator animator;
    private StateChangeListener stateChangeListener;

    public SwipeRevealLayout(Context context) {
        this(context, null);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The main view is drawn (and touched) on top of the revealed view.
        setChildrenDrawingOrderEnabled(true);
    }

    public void open(boolean animate) {
        setOpened(true, animate);
    }

    public void close(boolean animate) {
        setOpened(false, animate);
    }

    public boolean isOpened() {
        return opened;
    }

    void setStateChangeListener(StateChangeListener listener) {
        stateChangeListener = listener;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (!opened && child == getSecondaryView()) {
            child.setVisibility(INVISIBLE);
        }
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int drawingPosition) {
        return childCount - 1 - drawingPosition;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View secondary = getSecondaryView();
        if (secondary != null) {
            int edge = getWidth() - getPaddingRight();
            secondary.layout(edge - secondary.getMeasuredWidth(), secondary.getTop(), edge, secondary.getBottom());
        }
        if (!dragging && (animator == null || !animator.isRunning())) {
            applyState(false);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && isHorizontalDrag(ev)) {
                    startDrag();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && isHorizontalDrag(ev)) {
                    startDrag();
                }
                if (dragging) {
                    followFinger(ev);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    float dx = ev.getX() - downX;
                    if (dx < -touchSlop) {
                        setOpened(true, true);
                    } else if (dx > touchSlop) {
                        setOpened(false, true);
                    } else {
                        applyState(true);
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    applyState(true);
                }
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }

    private void setOpened(boolean open, boolean animate) {
        boolean changed = opened != open;
        opened = open;
        applyState(animate);
        if (changed) {
            Log.d(TAG, open ? "opened" : "closed");
            if (stateChangeListener != null) {
                stateChangeListener.onStateChanged(this, open);
            }
        }
    }

    /** Moves the main view to the position of the current state and shows or hides the second child. */
    private void applyState(boolean animate) {
        View main = getMainView();
        final View secondary = getSecondaryView();
        if (main == null || secondary == null) {
            return;
        }
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        float target = opened ? -secondary.getWidth() : 0;
        if (opened) {
            secondary.setVisibility(VISIBLE);
        }
        if (!animate || main.getTranslationX() == target) {
            main.setTranslationX(target);
            hideSecondaryIfClosed();
            return;
        }
        animator = ObjectAnimator.ofFloat(main, View.TRANSLATION_X, target);
        animator.setDuration(ANIMATION_DURATION);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                hideSecondaryIfClosed();
            }
        });
        animator.start();
    }

    private void hideSecondaryIfClosed() {
        View secondary = getSecondaryView();
        if (!opened && secondary != null) {
            secondary.setVisibility(INVISIBLE);
        }
    }

    private void startGesture(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        dragging = false;
        View main = getMainView();
        dragStartTranslation = main == null ? 0 : main.getTranslationX();
    }

    private boolean isHorizontalDrag(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        float dy = Math.abs(ev.getY() - downY);
        return dx > touchSlop && dx > dy;
    }

    private void startDrag() {
        dragging = true;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        View secondary = getSecondaryView();
        if (secondary != null) {
            secondary.setVisibility(VISIBLE);
        }
    }

    private void followFinger(MotionEvent ev) {
        View main = getMainView();
        View secondary = getSecondaryView();
        if (main == null || secondary == null) {
            return;
        }
        float translation = dragStartTranslation + ev.getX() - downX;
        main.setTranslationX(Math.max(-secondary.getWidth(), Math.min(0, translation)));
    }

    private View getMainView() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    private View getSecondaryView() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }
}
