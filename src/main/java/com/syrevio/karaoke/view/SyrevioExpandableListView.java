/*
 * Expandable list that registers itself as its own scroll listener and turns raw scroll callbacks
 * into direction and state events for an OnDetectScrollListener. onScroll compares the first
 * visible position and its top edge with those of the previous call to derive a direction.
 * Scrolling down away from the top fires at once with state 1; reaching the first item while
 * scrolling up sets state 2, which onScrollStateChanged reports when scrolling becomes idle.
 * Events fire only while allowFireEvent is true, and turning it off resets the state and halts any
 * fling.
 */
package com.syrevio.karaoke.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

import com.syrevio.karaoke.callback.MainTabs;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class SyrevioExpandableListView extends ExpandableListView implements AbsListView.OnScrollListener, MainTabs {
    public static final String LOG_TAG = SyrevioExpandableListView.class.getSimpleName();


    private OnDetectScrollListener scrollListener;
    // 0: idle, 1: scrolling down away from the top, 2: scrolled up to the first item
    private int scrollState = 0;
    private int previousFirstVisible;
    private int previousTop;
    // 0: none, 1: up, 2: down
    private int scrollDirection;

    /**
     * Both this public field and its setter change the flag, but only the setter also resets the
     * state and stops a fling.
     */
    public boolean allowFireEvent = false;

    public SyrevioExpandableListView(Context context) {
        super(context);
        registerScrollListener();
    }

    public SyrevioExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        registerScrollListener();
    }

    public SyrevioExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        registerScrollListener();
    }

    /**
     * Calls super because the overriding setter below ignores its argument.
     */
    private void registerScrollListener() {
        super.setOnScrollListener(this);
    }

    /**
     * Outside listeners are dropped so they cannot replace this view's own handler.
     */
    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // scroll events are handled by this view itself
    }

    public void setOnDetectScrollListener(OnDetectScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (allowFireEvent) {
            // State stays 2 until a downward scroll sets 1, so every idle transition in between
            // reports again, using the direction from the last onScroll.
            if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && this.scrollState == 2) {
                if (scrollListener != null) {
                    scrollListener.onDetectScroll(this, scrollDirection, this.scrollState);
                }
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (allowFireEvent) {
            // Directions are compared only against the last onScroll call made while events were
            // allowed, so the first call after enabling may use stale previous values.
            int direction = computeScrollDirection(view, firstVisibleItem);
            this.scrollDirection = direction;

            if (direction == 1) {
                if (firstVisibleItem == 0) {
                    scrollState = 2;
                }
            } else if (direction == 2) {
                // A downward scroll that leaves item 0 visible first fires nothing. Otherwise the
                // listener is called on every such onScroll callback, so one gesture can produce
                // many events.
                if (firstVisibleItem != 0) {
                    this.scrollState = 1;
                    if (scrollListener != null) {
                        scrollListener.onDetectScroll(this, direction, this.scrollState);
                    }
                }
            }
        }
    }

    public void setAllowFireEvent(boolean allowFireEvent) {
        this.allowFireEvent = allowFireEvent;
        if (!allowFireEvent) {
            scrollState = 0;
            scrollDirection = 0;
            cancelFling();
        }

    }

    /**
     * Reads AbsListView's private mFlingRunnable by reflection and calls its endFling so that a
     * fling in progress stops at once. Any reflection failure is caught and printed, and the fling
     * then continues.
     */
    public void cancelFling() {
        try {
            Field field = AbsListView.class.getDeclaredField("mFlingRunnable");
            field.setAccessible(true);
            Object flingRunnable = field.get(this);
            if (flingRunnable != null) {
                Method method = Class.forName("android.widget.AbsListView$FlingRunnable").
                        getDeclaredMethod("endFling");
                method.setAccessible(true);
                method.invoke(flingRunnable);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Example: if the first item is unchanged and its top moves from -10 to -4, content moved
     * down, so the direction is 1 (up). If the first item goes from 5 to 3, the direction is also
     * 1. Equal position and top give 0.
     */
    private int computeScrollDirection(AbsListView view, int firstVisibleItem) {
        int direction = 0;
        View topChild = view.getChildAt(0);
        final int firstViewTop = (topChild == null) ? 0 : topChild.getTop();

        if (firstVisibleItem == this.previousFirstVisible) {
            if (firstViewTop > this.previousTop) {
                direction = 1;
            } else if (firstViewTop < this.previousTop) {
                direction = 2;
            }
        } else {
            direction = (firstVisibleItem < this.previousFirstVisible) ? 1 : 2;
        }

        this.previousTop = firstViewTop;
        this.previousFirstVisible = firstVisibleItem;

        return direction;
    }
}
