/*
 * List view that listens to its own scrolling and reports direction and state changes to an
 * OnDetectScrollListener. Each onScroll derives a direction from the first visible position and
 * its top offset relative to the last call. A downward scroll away from the top reports state 1
 * immediately, and an upward scroll reaching item 0 sets state 2, which is reported when the
 * scroll settles to idle. Nothing fires unless allowFireEvent is set, and clearing it through the
 * setter resets the state and ends a fling.
 */
package com.syrevio.karaoke.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.syrevio.karaoke.callback.MainTabs;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class SyrevioListView extends ListView implements AbsListView.OnScrollListener, MainTabs {
    public static final String LOG_TAG = SyrevioListView.class.getSimpleName();


    private OnDetectScrollListener scrollListener;
    // 0: idle, 1: scrolling down away from the top, 2: scrolled up to the first item
    private int scrollState = 0;
    private int previousFirstVisible;
    private int previousTop;
    // 0: none, 1: up, 2: down
    private int scrollDirection;

    /**
     * Writing this public field directly skips the state reset and fling stop that
     * setAllowFireEvent performs.
     */
    public boolean allowFireEvent = false;

    public SyrevioListView(Context context) {
        super(context);
        registerScrollListener();
    }

    public SyrevioListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        registerScrollListener();
    }

    public SyrevioListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        registerScrollListener();
    }

    /**
     * Goes through super because this class overrides setOnScrollListener to ignore callers.
     */
    private void registerScrollListener() {
        super.setOnScrollListener(this);
    }

    /**
     * Outside listeners are ignored so this view remains the only scroll handler.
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
        // While state is 2, each idle transition reports again until a downward scroll changes the
        // state to 1.
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && allowFireEvent) {
            if (this.scrollState == 2) {
                if (scrollListener != null) {
                    scrollListener.onDetectScroll(this, scrollDirection, this.scrollState);
                }
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (allowFireEvent) {
            // The previous position and top are updated only while events are allowed, so the
            // first comparison after enabling can be against old values.
            int direction = computeScrollDirection(view, firstVisibleItem);
            this.scrollDirection = direction;

            if (direction == 1) {
                if (firstVisibleItem == 0) {
                    scrollState = 2;
                }
            } else if (direction == 2) {
                // Fires on every downward onScroll callback away from item 0, so the listener may
                // receive many calls per gesture.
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
     * Uses reflection on AbsListView's private mFlingRunnable and calls its endFling to halt an
     * ongoing fling immediately. Any failure is printed and ignored, leaving the fling running.
     */
    public void cancelFling() {
        try {
            Field f = AbsListView.class.getDeclaredField("mFlingRunnable");
            f.setAccessible(true);
            Object flingRunnable = f.get(this);
            if (flingRunnable != null) {
                Method m = Class.forName("android.widget.AbsListView$FlingRunnable").
                        getDeclaredMethod("endFling");
                m.setAccessible(true);
                m.invoke(flingRunnable);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Example: if the first item is the same and its top drops from 0 to -12, the direction is 2
     * (down); if the first item changes from 2 to 4, the direction is also 2. No change in either
     * value gives 0.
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
