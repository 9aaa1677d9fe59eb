/*
 * Runs song and singer keyword searches off the UI thread and pushes the results into the list
 * views it was given. enqueue lowercases the keyword, appends it to the shared pendingQueue and
 * wakes the SearchThread, which it starts lazily. The worker takes items oldest first, queries the
 * SongLibrary singleton according to the item's type, and posts each adapter update back through
 * runOnUiThread. reset stops the worker and empties the queue; after reset(true) the queue is
 * null, so a later enqueue only prints the exception it catches.
 */
package com.syrevio.karaoke.remote.phone;

import android.widget.ExpandableListView;
import android.widget.ListView;

import com.app.util.StringUtils;
import com.syrevio.karaoke.adapter.SingerSongAdapter;
import com.syrevio.karaoke.adapter.SongAdapter;
import com.syrevio.karaoke.callback.MainTabs;
import com.syrevio.karaoke.controller.SongLibrary;

import java.util.ArrayList;
import java.util.Locale;

public class KeywordSearcher implements MainTabs {
    public static final String LOG_TAG = KeywordSearcher.class.getSimpleName();
    private DBFragmentActivity activity;
    private ExpandableListView singerListView;
    private ListView songListView;
    /**
     * Shared by callers and SearchThread; the list is also the monitor the worker waits on and
     * enqueue notifies.
     */
    private ArrayList<SearchItem> pendingQueue = new ArrayList<SearchItem>();
    private SearchThread searchThread;
    private SongLibrary repository;

    public KeywordSearcher(DBFragmentActivity activity, ListView songListView, ExpandableListView listSinger) {
        this.activity = activity;
        this.songListView = songListView;
        this.singerListView = listSinger;
        repository = SongLibrary.getInstance();
    }

    /**
     * type selects the search: 4 searches songs and 2 searches singers, while other values are
     * queued but skipped by the worker. For example, enqueue(4, "Hello") queues a song search for
     * "hello", lowercased with the default locale. A null keyword fails at toLowerCase and is only
     * printed.
     */
    public void enqueue(int type, String keyword) {
        try {
            synchronized (pendingQueue) {
                SearchItem searchItem = new SearchItem(type, keyword.toLowerCase(Locale.getDefault()));
                pendingQueue.add(searchItem);
                pendingQueue.notifyAll();
            }

            // A worker is created on the first enqueue after construction or after reset; later
            // calls only add to the queue and notify. Priority 4 is one below
            // Thread.NORM_PRIORITY.
            if (searchThread == null) {
                searchThread = new SearchThread();
                searchThread.setPriority(4);

                if (searchThread.getState() == Thread.State.NEW) {
                    searchThread.start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The worker's running flag is cleared and its wait interrupted. A search already in progress
     * still finishes, but its posted Runnable checks running and does not apply the results.
     */
    public void reset(boolean release) {
        try {
            if (searchThread != null) {
                searchThread.requestStop();
                searchThread.interrupt();
                searchThread = null;
            }

            if (pendingQueue != null) {
                synchronized (pendingQueue) {
                    pendingQueue.clear();
                    pendingQueue = null;
                    // With release false, a fresh empty queue replaces the old one, so the
                    // searcher can be reused; the next enqueue starts a new worker.
                    if (!release) {
                        pendingQueue = new ArrayList<SearchItem>();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public class SearchItem {
        private int type;
        private String keyword;

        public SearchItem(int type, String keyword) {
            this.type = type;
            this.keyword = keyword;
        }

        public int getType() {
            return type;
        }

        public String getKeyword() {
            return keyword;
        }
    }

    /**
     * Worker loop: blocks on the queue monitor while the queue is empty, removes the oldest item,
     * runs the search on this thread, then hands the adapter update to the UI thread.
     */
    public class SearchThread extends Thread {
        private boolean running = true;

        public void run() {
            try {
                while (running) {

                    synchronized (pendingQueue) {
                        if (pendingQueue.size() == 0) {
                            // wait releases the monitor until enqueue calls notifyAll. An
                            // interrupt from reset throws InterruptedException, which ends the
                            // loop.
                            pendingQueue.wait();
                        }
                    }

                    // The queue is checked again after waking because wait can return with nothing
                    // queued.
                    if (pendingQueue.size() == 0) {
                        continue;
                    }

                    SearchItem searchItem = null;
                    synchronized (pendingQueue) {
                        searchItem = pendingQueue.remove(0);
                    }

                    // Items with an empty keyword are dropped with no search, no UI update and no
                    // logged event.
                    if (searchItem == null || StringUtils.isEmpty(searchItem.getKeyword())) {
                        continue;
                    }

                    final String keyword = searchItem.getKeyword();
                    // type 4: song search
                    if (searchItem.getType() == 4) {

                        final ArrayList results = repository.searchSongs(activity, keyword);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // running is read again on the UI thread so that results arriving
                                // after reset are not applied.
                                if (results != null && running) {
                                    SongAdapter songAdapter = (SongAdapter) songListView.getAdapter();
                                    if (songAdapter != null) {
                                        songAdapter.setSongs(results, false);
                                        songAdapter.setKeyword(keyword);
                                        if (results.size() > 0) {
                                            // Selecting position 0 scrolls the list back to the
                                            // first result.
                                            songListView.setSelection(0);
                                        }
                                    }
                                }

                                // A null or empty result is logged as a KeywordError event with
                                // the category and the keyword, even if the worker has been
                                // stopped.
                                if (results == null || results.size() == 0) {
                                    SongLibrary.getInstance().logEventWithValue("KeywordError", "song", keyword);
                                }
                            }
                        });


                    // type 2: singer search
                    } else if (searchItem.getType() == 2) {
                        final ArrayList results = repository.searchSingers(activity, keyword);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (results != null && running) {

                                    SingerSongAdapter singerAdapter = (SingerSongAdapter) singerListView.getExpandableListAdapter();
                                    if (singerAdapter != null) {
                                        singerAdapter.setSingers(results);
                                        if (results.size() > 0) {
                                            singerListView.setSelectedGroup(0);
                                        }
                                        // After the singer list is replaced, every group is
                                        // collapsed so the list shows only group rows.
                                        int groupCount = singerAdapter.getGroupCount();
                                        for (int i = 0; i < groupCount; i++) {
                                            singerListView.collapseGroup(i);
                                        }
                                    }
                                }

                                if (results == null || results.size() == 0) {
                                    SongLibrary.getInstance().logEventWithValue("KeywordError", "singer", keyword);
                                }
                            }
                        });
                    }
                }

            } catch (InterruptedException e) {
                // An interrupt from reset during wait lands here and marks the worker as stopped.
                e.printStackTrace();
                running = false;
            }
        }

        /**
         * This only clears the flag; a thread blocked in wait also needs the interrupt that reset
         * sends.
         */
        public void requestStop() {
            running = false;
        }
    }
}
