package com.syrevio.karaoke.view;

import android.widget.ListView;

/**
 * Callback notified of the detected scroll direction and scroll state of a list.
 */
public interface OnDetectScrollListener {
    /**
     * direction is 1 for up and 2 for down. scrollState is 1 after moving off the top and 2 after
     * returning to the first item.
     */
    void onDetectScroll(ListView listView, int direction, int scrollState);
}
