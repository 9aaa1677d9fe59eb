/*
 * Drives the phone screen that browses a song library and remote-controls a karaoke box over a
 * socket. onResume reads the stored box address and starts a SocketConnector. Its listener posts
 * every incoming "code:data" text to the UI thread and into processCommand, which switches on the
 * code. User actions go out through sendCommandSafe in the same "code:data" form, and the box's
 * echoes then update the local selected-song list. Shared fields tie the flows together: state
 * (the password and version phase), hasFirstData, datVersion and randomPass from the handshake,
 * selectedEntries, and the update-mode fields. Data files are synced by sending MD5 hashes,
 * downloading a zip the box offers, extracting it and re-initialising SongLibrary. A hot-music
 * banner and bubble particles decorate the song lists.
 */
package com.syrevio.karaoke.remote.phone;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.util.AndroidUtils;
import com.app.common.util.Callback;
import com.app.util.CallbackTask;
import com.app.util.FileUtils;
import com.app.util.Logger;
import com.app.util.ObjectQueue;
import com.app.util.ScreenUtils;
import com.app.util.StringUtils;
import com.app.util.TaskCallback;
import com.app.util.TaskQueue;
import com.app.common.util.concurrent.ExecutorProvider;
import com.flurry.android.FlurryAgent;
import com.syrevio.karaoke.adapter.GenreSongAdapter;
import com.syrevio.karaoke.adapter.SelectedSongAdapter;
import com.syrevio.karaoke.adapter.SingerSongAdapter;
import com.syrevio.karaoke.adapter.SongAdapter;
import com.syrevio.karaoke.adapter.UpdateAdapter;
import com.syrevio.karaoke.adapter.UsbSongAdapter;
import com.syrevio.karaoke.camera.scan.MediaUtils;
import com.syrevio.karaoke.controller.SongLibrary;
import com.syrevio.karaoke.controller.SongParser;
import com.syrevio.karaoke.controller.WifiSignalIndicator;
import com.syrevio.karaoke.model.Album;
import com.syrevio.karaoke.model.IconToggle;
import com.syrevio.karaoke.model.Item;
import com.syrevio.karaoke.model.ListItem;
import com.syrevio.karaoke.model.Option;
import com.syrevio.karaoke.model.Playlist;
import com.syrevio.karaoke.model.Song;
import com.syrevio.karaoke.model.SongFilter;
import com.syrevio.karaoke.model.SongGroup;
import com.syrevio.karaoke.model.Track;
import com.syrevio.karaoke.settings.AppPreferences;
import com.syrevio.karaoke.view.SyrevioExpandableListView;
import com.syrevio.karaoke.view.SyrevioListView;
import com.syrevio.karaoke.view.OnDetectScrollListener;
import com.syrevio.net.callback.ClientListener;
import com.syrevio.net.client.FileDownloader;
import com.syrevio.net.client.SocketConnector;
import com.syrevio.net.session.BaseSession;
import com.syrevio.download.util.ConfigException;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Besides handling clicks, the activity is the update list's scroll listener (used for paging) and
 * the ObjectQueue listener that receives folder listings pushed by command 17.
 */
@SuppressWarnings("deprecation")
public class SyrevioRemoteActivity extends SyrevioParentRemoteActivity implements View.OnClickListener,
        AbsListView.OnScrollListener, ObjectQueue.ItemListener {
    /**
     * Serves as the log tag and as the prefix of the stack traces printed when a send method gets
     * a null entry.
     */
    public static final String TAG = SyrevioRemoteActivity.class.getSimpleName();

    private ImageView wifiIcon, boxIcon;
    protected SingerSongAdapter singerAdapter;
    protected SongAdapter songAdapter;
    protected UsbSongAdapter hdAdapter;
    private UsbSongAdapter deviceAdapter;
    private SelectedSongAdapter selectedAdapter;
    /**
     * Created only in the SongLibrary onConnect callback, so it is null until the library first
     * reports; most callers check for null before using it.
     */
    protected KeywordSearcher keywordSearcher;
    /**
     * Debounces typed searches: every text change clears its pending callbacks before posting a
     * new one, and onDestroy clears it as well.
     */
    private Handler searchHandler = new Handler();
    private EditText searchInput;
    private ImageView searchIcon;
    private SyrevioListView songList, selectedList, usbList;
    private SyrevioExpandableListView genreList, singerList;
    private CheckBox usbCheck;
    /**
     * Copy of usbCheck's state taken in updateUsbMode; onItem reads it to decide whether a folder
     * listing should show the back button.
     */
    private boolean usbChecked;
    private Button backButton;
    /**
     * initialSyncDone limits the "request synchronisation" toast to the first disconnect.
     * dataReady is true while local data files or loaded songs exist. updateListenerAdded routes
     * the first selected-list message through TaskQueue. hiddenSongSetting holds the last
     * hidden-song preference that was read.
     */
    private boolean initialSyncDone, dataReady, updateListenerAdded, hiddenSongSetting;
    /**
     * boxAddress comes from preferences on each resume. randomPass holds the pairing value from
     * command 77 while a scan is still pending. password is the value the box reported in command
     * 12. startFrom is the launching intent's extra. updateHash is the last update-list payload
     * that was requested or loaded.
     */
    private String boxAddress, randomPass, password = "", startFrom, updateHash;
    /**
     * Ids from the last command 13. The onConnect callback replays them when the library becomes
     * ready after they arrived.
     */
    private String[] pendingSongIds;
    private WifiSignalIndicator wifiMonitor;
    public SongLibrary dataManager;
    /**
     * Queue that hands command-17 payloads to onItem.
     */
    private ObjectQueue fileListQueue;
    private AlertDialog versionErrorDialog, wrongPassDialog, passwordDialog, scanDialog, updateWarningDialog,
            connectDialog;
    /**
     * versionChecked becomes true once a command-12 status carries version fields, and the
     * update-data menu action requires it. updateClosing stays true while the close-update
     * confirmation is open, which blocks a second dialog.
     */
    private boolean versionChecked = false, updateClosing;
    private LinearLayout tabsLayout;
    /**
     * Tab index 3 is the selected-songs tab. Its view is both the fly-in animation target and the
     * source of anchorLocation.
     */
    private ArrayList<IconToggle> tabs = new ArrayList<IconToggle>();
    private ArrayList<View> listViews = new ArrayList<View>();

    private TextView countText;
    private RelativeLayout particleLayout;
    /**
     * anchorLocation is filled on the first window focus. bubbleDrawables is indexed by item type
     * minus one, so particle items must have types 1 to 3.
     */
    private int[] anchorLocation, bubbleDrawables = {R.drawable.bubble1, R.drawable.bubble2, R.drawable.bubble3};
    private AccelerateInterpolator accelerateInterp;
    private DecelerateInterpolator decelerateInterp;
    private ArrayList<com.plattysoft.leonids.ParticleSystem> particles = new ArrayList<com.plattysoft.leonids.ParticleSystem>();
    private HorizontalScrollView horiBanner;
    private LinearLayout horiBannerLayout, bannerLayout;
    /**
     * layoutReady makes the measurements in onWindowFocusChanged run once, until loadBanners
     * clears it. animating guards the swap between the remote and update layouts, and
     * bannerAnimating guards the banner slide.
     */
    private boolean layoutReady, bannerVisible, leonidsEnabled, animating, bannerAnimating;
    /**
     * contentParams and bannerParams are the layout's original params and are used while the
     * banner is hidden. contentShownParams places the content below the banner. bannerParamsFull
     * anchors the banner above the content once it has slid away.
     */
    private RelativeLayout.LayoutParams contentParams, contentShownParams, bannerParams, bannerParamsFull;
    private RelativeLayout contentLayout;
    /**
     * minBannerHeight is the measured banner height. bannerOffset is 0 while the banner is shown
     * and -minBannerHeight while it is hidden; the scroll listener reads it.
     */
    private int minBannerHeight, bannerOffset;
    private float listBeginY;

    /**
     * searchMode 2 searches singers and 4 searches songs. The other values (1 genres, 5 selected,
     * 6 USB, -2 initial) make searchFor ignore typed text. pitch stays within -4..4. state is 0
     * initially or after a dialog reset, 1 after a version error, 2 after a password mismatch and
     * 3 once the password is accepted.
     */
    private int searchMode = -2, pitch = 0, datVersion, state = 0;
    private RelativeLayout optionsMenuLayout, updateLayout, remoteLayout;
    private LinearLayout popupMenu;
    private ListView updateList;
    /**
     * menuReady blocks toggling while the options menu slides. hasMoreUpdates and loadingMore
     * drive update-list paging. hasFirstData turns true when command 77 brings a non-empty payload
     * and is cleared on every disconnect.
     */
    private boolean menuReady = true, hasMoreUpdates, loadingMore, hasFirstData = false;
    private Animation slideInAnim, slideOutAnim, bannerHideAnim, bannerShowAnim;
    private UpdateAdapter updateAdapter;
    private ArrayList<Option> updateSongs;
    /**
     * particleHandler runs delayed particle emits and updateHandler runs the delayed "load more"
     * step; onDestroy clears both.
     */
    private Handler particleHandler = new Handler(), updateHandler = new Handler();
    private Button nextButton, pitchButton;
    private CheckBox lipCheck, playCheck, downloadAllCheck;
    private ImageView animImage;
    private LinearLayout pitchLayout;
    private TextView pitchInfo;
    /**
     * Loading footer shown while the update list pages in more rows.
     */
    private View footerView;

    /**
     * Any message reconnects. onDisconnected posts message 0 after one second, and onPause removes
     * it so nothing reconnects while the screen is paused.
     */
    private Handler reconnectHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            connectSocket();
        }
    };

    /**
     * Socket callbacks may arrive off the UI thread, so each one posts its work with runOnUiThread
     * before touching views or fields.
     */
    private ClientListener socketListener = new ClientListener() {

        @Override
        public void onMessage(final String text) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    processCommand(text);
                }
            });
        }

        @Override
        public void onDisconnected() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        dismissProgressDialog();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Clears the per-connection handshake results so that the next connection
                    // repeats the version, password and pairing steps from scratch.
                    versionChecked = false;
                    randomPass = null;
                    datVersion = 0;
                    startFrom = null;
                    hasFirstData = false;
                    dismissScanDialog();

                    // Detaches and stops the dead client before the retry. The reconnect one
                    // second later builds a fresh SocketConnector.
                    disconnectSocket();
                    setConnectionIcon(false);
                    reconnectHandler.sendEmptyMessageDelayed(0, 1000);

                    // Runs only on the first disconnect since creation. If no local data files
                    // exist, the user is prompted once to synchronise.
                    if (!initialSyncDone) {
                        initialSyncDone = true;
                        if (!checkDataFiles()) {
                            showToast(R.string.info_request_synchonization);
                        }
                    }
                }
            });
        }

        @Override
        public void onConnected(String host, int port) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        dismissProgressDialog();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    setConnectionIcon(true);

                    // Leaves the update screen alone. Otherwise it returns to the songs tab with
                    // USB browsing off and song search active.
                    if (updateLayout.getVisibility() != View.VISIBLE) {
                        updateTabSelection(0);
                        usbCheck.setChecked(false);
                        setSearchMode(4, false);
                        updateUsbMode();
                    }
                }
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Wiring order matters: views are looked up before setupScrollDetection, initData and the
        // banner params use them, and the original layout params are captured before
        // contentLayout's params are replaced.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote);

        Intent intent = getIntent();
        if (intent != null) {
            // The value "setting" makes command 77 store a new pairing value directly instead of
            // asking for a QR scan.
            startFrom = intent.getStringExtra("startFrom");
        }

        wifiIcon = findViewById(R.id.remote_wifi_connection);
        boxIcon = findViewById(R.id.remote_box_connection);
        searchInput = findViewById(R.id.remote_input);
        searchInput.setTypeface(typefaceMedium);
        // Input is shown upper-case; searchFor lower-cases it again before matching.
        searchInput.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
        searchInput.addTextChangedListener(new TextWatcher() {
            private String previousText = "";

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                // onTextChanged also fires for setText("") from setSearchMode. Skipping unchanged
                // text and cancelling earlier posts means that only the last text typed within 100
                // ms is searched; for example, typing "A", "AB", "ABC" quickly searches just
                // "ABC".
                if (!s.toString().equals(previousText)) {
                    searchHandler.removeCallbacksAndMessages(null);
                    previousText = s.toString();

                    searchHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (previousText != null) {
                                searchFor(previousText);
                            }
                        }
                    }, 100);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Taking focus switches the search into active song or singer mode, depending
                    // on which list is visible.
                    showSearchMode();
                }
            }
        });

        searchInput.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The field is kept non-focusable while idle. A touch makes it focusable so that
                // this same tap can focus it; returning false lets normal handling continue.
                setSearchFocus(true);
                return false;
            }
        });

        searchInput.setOnClickListener(this);

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The keyboard's search action drops focus and hides the keyboard, then searches
                // the trimmed text 100 ms later.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    setSearchFocus(false);
                    searchHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String key = searchInput.getText().toString().trim();
                            if (key != null && !key.equalsIgnoreCase(" ")) {
                                searchFor(key);
                            }
                        }
                    }, 100);
                    handled = true;
                }
                return handled;
            }
        });
        // Starts unfocused so that the keyboard does not open when the screen appears.
        setSearchFocus(false);
        searchIcon = findViewById(R.id.ic_search_song);
        singerList = findViewById(R.id.remote_list_singers);
        genreList = findViewById(R.id.remote_list_genres);
        songList = findViewById(R.id.remote_list_songs);
        selectedList = findViewById(R.id.remote_list_selected);
        usbList = findViewById(R.id.remote_list_usb);

        // showOnlyList walks this list, so every list that can be switched to must be added here.
        listViews.add(singerList);
        listViews.add(genreList);
        listViews.add(songList);
        listViews.add(selectedList);
        listViews.add(usbList);

        for (View v : listViews) {
            // Touching any list drops search focus and hides the pitch panel; returning false
            // keeps scrolling and clicks working.
            v.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    resetSearchInput();
                    return false;
                }
            });
        }

        initTabs();

        usbCheck = findViewById(R.id.remote_usb);
        backButton = findViewById(R.id.bt_back);

        pitchButton = findViewById(R.id.remote_button_pitch);

        // The selected-song adapter is attached at once. The song, singer and genre adapters are
        // attached later by showSongs and the SongLibrary callbacks.
        selectedAdapter = new SelectedSongAdapter(this);
        selectedList.setAdapter(selectedAdapter);

        wifiMonitor = new WifiSignalIndicator(this, wifiIcon);

        lipCheck = findViewById(R.id.remote_button_lip);
        playCheck = findViewById(R.id.remote_button_play);
        nextButton = findViewById(R.id.remote_button_next);
        animImage = findViewById(R.id.image_anim);

        remoteLayout = findViewById(R.id.layout_remote);
        horiBanner = findViewById(R.id.hori_banner);
        horiBannerLayout = findViewById(R.id.layout_hori_banner);
        contentLayout = findViewById(R.id.layout_content);
        bannerLayout = findViewById(R.id.layout_banner);
        particleLayout = findViewById(R.id.layout_particle);
        footerView = findViewById(R.id.layout_footer);

        // Payloads pushed into this queue by command 17 come back through onItem.
        fileListQueue = new ObjectQueue(this);
        pitchLayout = findViewById(R.id.pitch_layout);
        pitchInfo = findViewById(R.id.tv_info_pitch);
        pitchInfo.setTypeface(typefaceMedium);

        accelerateInterp = new AccelerateInterpolator();
        decelerateInterp = new DecelerateInterpolator();

        setupScrollDetection();
        initOptionsMenu();
        initUsbOptions();

        initData();
        initUpdateView();

        // Particles start before the layout is measured, using positions scaled from item
        // coordinates rather than view sizes.
        startParticles();

        // The original params are captured here for use when the banner is hidden. They must be
        // read before contentLayout receives contentShownParams just below.
        contentParams = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
        bannerParams = (RelativeLayout.LayoutParams) horiBannerLayout.getLayoutParams();

        contentShownParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        contentShownParams.addRule(RelativeLayout.BELOW, R.id.layout_hori_banner);
        contentLayout.setLayoutParams(contentShownParams);

        bannerParamsFull = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Applied when a hide animation ends, so that the slid-away banner stays anchored above
        // the content.
        bannerParamsFull.addRule(RelativeLayout.ABOVE, R.id.layout_content);

        setSearchMode(4, false);
        // Kept so that onResume can detect a changed hidden-song preference and rebuild the song
        // list.
        hiddenSongSetting = AppPreferences.isHiddenSong(this);

        initProgressDialog();
        showFanPageDialog();
    }

    /**
     * One listener serves all five lists. It does nothing until loadBanners sets bannerVisible,
     * and animateBanner itself waits until the animations exist.
     */
    private void setupScrollDetection() {
        OnDetectScrollListener listener = new OnDetectScrollListener() {

            @Override
            public void onDetectScroll(ListView view, int direction, int scrollState) {
                if (bannerVisible) {
                    // scrollState 2 reveals a hidden banner (offset -minBannerHeight). State 1
                    // hides a fully shown banner (offset 0). Anything in between is ignored.
                    if (scrollState == 2 && bannerOffset == -minBannerHeight) {
                        animateBanner(2);
                    } else if (scrollState == 1 && bannerOffset == 0) {
                        animateBanner(1);
                    }
                }
            }
        };

        songList.setOnDetectScrollListener(listener);
        selectedList.setOnDetectScrollListener(listener);
        usbList.setOnDetectScrollListener(listener);
        genreList.setOnDetectScrollListener(listener);
        singerList.setOnDetectScrollListener(listener);
    }

    private AbsListView pendingScrollView;

    /**
     * If the banner is currently hidden, it is shown first, and the jump to row 0 is deferred
     * through pendingScrollView to the end of the show animation. Otherwise the jump is posted so
     * that it runs after any pending layout of new data.
     */
    private void scrollToTop(final AbsListView listView) {
        if (contentLayout != null && contentShownParams != null && bannerShowAnim != null
                && bannerOffset == -minBannerHeight) {
            pendingScrollView = listView;
            animateBanner(2);
        } else {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.setSelection(0);
                }
            });
        }
    }

    /**
     * Both branches require bannerShowAnim, which exists only after onWindowFocusChanged measured
     * a visible banner. bannerOffset changes at the start, so the scroll listener sees the new
     * state at once, and the animation end listeners clear bannerAnimating.
     */
    private void animateBanner(int state) {
        // 1: hide banner
        // 2: show banner
        if (state == 1) {
            if (!bannerAnimating && bannerShowAnim != null) {
                bannerAnimating = true;

                bannerOffset = -minBannerHeight;
                // On hide, the content reverts to its original params, no longer placed below the
                // banner, while the banner slides up.
                contentLayout.setLayoutParams(contentParams);
                horiBannerLayout.startAnimation(bannerHideAnim);
            }
        } else if (state == 2) {
            if (!bannerAnimating && bannerShowAnim != null) {
                bannerAnimating = true;

                bannerOffset = 0;
                contentLayout.setLayoutParams(contentShownParams);
                // On show, the banner gets its original params back because the end of the hide
                // animation replaced them with bannerParamsFull.
                horiBannerLayout.setLayoutParams(bannerParams);
                horiBannerLayout.startAnimation(bannerShowAnim);
            }
        }
    }

    /**
     * Builds absolute Y translations between 0 and -minBannerHeight lasting 300 ms; for a banner
     * measured at 180 px, hide moves 0 to -180 and show moves -180 to 0. fillAfter keeps the
     * banner at the end position, and nothing is built when no banner is visible.
     */
    private void createBannerAnimations() {
        if (bannerVisible) {
            // hide banner animation
            bannerHideAnim = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
                    Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, -minBannerHeight);
            bannerHideAnim.setInterpolator(new AccelerateInterpolator());
            bannerHideAnim.setFillAfter(true);
            bannerHideAnim.setDuration(300);

            // show banner animation
            bannerShowAnim = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
                    Animation.ABSOLUTE, -minBannerHeight, Animation.ABSOLUTE, 0.0f);
            bannerShowAnim.setFillAfter(true);
            bannerShowAnim.setInterpolator(new DecelerateInterpolator());
            bannerShowAnim.setDuration(300);

            // set listener hide animation
            bannerHideAnim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    bannerAnimating = false;
                    // Once hidden, the banner is anchored above the content so that the content
                    // can take the freed space.
                    horiBannerLayout.setLayoutParams(bannerParamsFull);
                }
            });

            // set listener show animation
            bannerShowAnim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    bannerAnimating = false;
                    // Completes a scroll to the top that scrollToTop deferred until the banner was
                    // back.
                    if (pendingScrollView != null) {
                        pendingScrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                pendingScrollView.setSelection(0);
                                pendingScrollView = null;
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Rebuilds the banner from the library's playlist album, giving every item except the first a
     * left margin. It clears layoutReady so that the next window focus re-measures the banner
     * height and rebuilds the animations. The zero-duration animator jumps horiBanner's scroll to
     * the x of horiBannerLayout's first child.
     */
    private void loadBanners() {
        Album album = dataManager.getPlaylist();

        bannerLayout.removeAllViews();
        if (album != null) {
            ArrayList<ListItem> items = album.getItems();
            if (items != null && items.size() > 0) {
                int count = items.size(), i = 0;

                horiBannerLayout.setVisibility(View.VISIBLE);
                for (i = 0; i < count; i++) {
                    addBannerItem(items.get(i), (i != 0));
                }
                bannerVisible = true;
                layoutReady = false;
                ObjectAnimator animator = ObjectAnimator.ofInt(horiBanner, "scrollX", (int) horiBannerLayout
                        .getChildAt(0).getX());
                animator.setDuration(0);
                animator.start();
                return;
            }
        }

        // With no album or no items, the banner is hidden and the scroll listener stops reacting
        // because bannerVisible is false.
        bannerVisible = false;
        layoutReady = false;
        horiBannerLayout.setVisibility(View.GONE);
    }

    /**
     * Each banner view keeps a selected overlay image that the item receives through setIcon. A
     * click clears the search results, marks the item in the library and loads its songs or
     * singers.
     */
    private void addBannerItem(final ListItem item, boolean addMargin) {
        View itemView = LayoutInflater.from(this).inflate(R.layout.item_image, null);
        final ImageView imageView = itemView.findViewById(R.id.item_image);
        ImageView selectedImage = itemView.findViewById(R.id.item_image_selected);

        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        if (addMargin) {
            imageParams.leftMargin = getResources().getDimensionPixelOffset(R.dimen.banner_margin);
        }
        bannerLayout.addView(itemView, imageParams);
        item.setIcon(selectedImage);
        // Banner images are read from <external storage>/<package>/syrevio_hotmusic/android/<item
        // name>.
        File packageDir = new File(Environment.getExternalStorageDirectory(), getPackageName());
        File bannerDir = new File(packageDir, "syrevio_hotmusic");
        String imageUrl = "file://" + new File(bannerDir, "android").getAbsolutePath() + "/" + item.getName();
        ImageLoader.getInstance().displayImage(imageUrl, imageView, roundRectOptions, null);
        // The selected overlay always comes from the bundled asset, whatever the item is.
        ImageLoader.getInstance().displayImage("assets://ic_selected.png", selectedImage, roundRectOptions, null);

        itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (keywordSearcher != null) {
                    keywordSearcher.reset(false);
                }
                dataManager.selectPlaylistItem(item);
                loadBannerSongs(item);
            }
        });
    }

    /**
     * Items without tags do nothing. The resolved list is cached on the item with setData, so
     * later clicks skip the background lookup and show the category at once.
     */
    private void loadBannerSongs(final ListItem item) {
        final ArrayList<String> tags = item.getTags();
        if (tags != null && tags.size() > 0) {

            if (item.getData() != null) {
                showBannerCategory(item);
            } else {
                new CallbackTask(new TaskCallback() {

                    @Override
                    public void onStart() {
                        showWaitDialog();
                    }

                    @Override
                    public void onBackground() {
                        // Type 1 tags are song ids and type 2 tags are singer ids. Ids with no
                        // match are skipped, and other item types leave the data unset.
                        if (item.getType() == 1) {
                            ArrayList<Track> list = new ArrayList<Track>();
                            Track s;
                            for (String key : tags) {
                                s = dataManager.findSongById(key);
                                if (s != null) {
                                    list.add(s);
                                }
                            }
                            item.setData(list);
                        } else if (item.getType() == 2) {
                            ArrayList<SongFilter> list = new ArrayList<SongFilter>();
                            SongFilter s;
                            for (String key : tags) {
                                s = dataManager.findSingerById(key);
                                if (s != null) {
                                    list.add(s);
                                }
                            }
                            item.setData(list);
                        }
                    }

                    @Override
                    public void onFinish() {
                        // Dismisses the wait dialog opened in onStart before switching lists.
                        dismissProgressDialog();
                        showBannerCategory(item);
                    }
                }).execute();
            }
        }
    }

    /**
     * Type 1 items show their tracks on the songs tab (index 0) and type 2 items show their
     * singers on the singers tab (index 1). Both turn USB off and scroll to the top; any other
     * type changes nothing.
     */
    private void showBannerCategory(ListItem item) {
        ArrayList data = item.getData();
        if (item.getType() == 1) {
            setSearchMode(4, false);
            updateTabSelection(0);
            usbCheck.setChecked(false);
            updateUsbMode();

            if (songAdapter != null) {
                songAdapter.setSongs(data, true);
            }
            scrollToTop(songList);
        } else if (item.getType() == 2) {
            setSearchMode(2, false);
            updateTabSelection(1);
            usbCheck.setChecked(false);
            updateUsbMode();

            if (singerAdapter != null) {
                singerAdapter.setSingers(data);
            }
            scrollToTop(singerList);
        }
    }

    /**
     * Creates one particle system per library Item, using that item's bubble drawable, and keeps
     * each one in particles so that stopParticles can cancel it. Nothing runs while the effect
     * preference is off.
     */
    private void startParticles() {
        leonidsEnabled = AppPreferences.isEffect(this);
        if (leonidsEnabled) {
            ArrayList<Item> items = SongLibrary.getInstance().getItems();

            if (items != null && items.size() > 0) {
                for (Item item : items) {
                    int texId = bubbleDrawables[item.getType() - 1];

                    int screenWidth = getScreenWidth();
                    // positions are given for a 1080 px wide screen
                    float scale = screenWidth / 1080f;
                    final int x = (int) (item.getX() * scale);
                    final int y = (int) (scale * item.getY());

                    // The arguments follow the leonids constructor: at most one live particle, the
                    // bubble drawable, and a 5000 ms lifetime.
                    final com.plattysoft.leonids.ParticleSystem particleSystem = new com.plattysoft.leonids.ParticleSystem(this, 1, texId, 5000);
                    particleSystem.setParentViewGroup(particleLayout);
                    particleSystem.setSpeedRange(0.001f, 0.01f);

                    int alpha = 255;
                    // Bubbles on the left half of the screen peak at alpha 120; the others peak at
                    // 255.
                    if (x < screenWidth / 2) {
                        alpha = 120;
                    }
                    // The modifier is given a rise from 0 to the peak alpha over 0–2500 ms with
                    // acceleration, then a fall back to 0 over 2600–5000 ms with deceleration.
                    particleSystem.addModifier(new com.plattysoft.leonids.modifiers.ValueRangeModifier(0, alpha, 0, 2500, accelerateInterp, alpha, 0,
                            2600, 5000, decelerateInterp));

                    particles.add(particleSystem);

                    // The item delay is scaled by 8 ms; for example, a delay of 125 starts
                    // emitting 1000 ms later. The posts go through particleHandler, which
                    // onDestroy clears.
                    int delay = item.getDelay();
                    if (delay > 0) {
                        particleHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                particleSystem.emit(x, y, 20);
                            }
                        }, delay * 8);
                    } else {
                        particleSystem.emit(x, y, 20);
                    }
                }
            }
        }
    }

    /**
     * Cancels and forgets every running system. With release set the list itself is dropped, which
     * releaseResources does when the activity is done.
     */
    public void stopParticles(boolean release) {
        if (particles != null && particles.size() > 0) {
            try {
                for (com.plattysoft.leonids.ParticleSystem p : particles) {
                    p.cancel();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            particles.clear();
        }

        if (release) {
            particles = null;
        }
    }

    /**
     * Builds one tab per title. The last tab uses the layout with a counter, which becomes
     * countText, showing the size of the selected list. Only the first tab starts checked, and
     * each click passes the tab's stored index to selectTab.
     */
    private void initTabs() {
        tabsLayout = findViewById(R.id.radiogroupd_tabs);
        String countryCode = Locale.getDefault().getCountry();

        final int tabCount = TAB_TITLES.length;
        for (int i = 0; i < tabCount; i++) {
            View view;
            IconToggle tab;

            if (i < tabCount - 1) {
                view = LayoutInflater.from(this).inflate(R.layout.item_tab, null);
                tab = new IconToggle(i, TAB_ICONS_NORMAL[i], TAB_ICONS_FOCUS[i]);
            } else {
                view = LayoutInflater.from(this).inflate(R.layout.item_tab_selected, null);
                tab = new IconToggle(i, TAB_ICONS_NORMAL[i], TAB_ICONS_FOCUS[i]);
                countText = view.findViewById(R.id.tv_number);
                countText.setTypeface(typefaceLight);
                countText.setText("0");
            }

            tabs.add(tab);

            ImageView icon = view.findViewById(R.id.img_tab);
            TextView name = view.findViewById(R.id.tv_name);
            name.setText(TAB_TITLES[i]);
            name.setTypeface(typefaceMedium);

            tab.setIcon(icon);
            tab.setView(view);

            if (i == 0) {
                // Under a Vietnamese default locale, the first tab's label gets an extra 5 dp
                // bottom margin.
                if (!StringUtils.isEmpty(countryCode) && countryCode.equalsIgnoreCase("VN")) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) name.getLayoutParams();
                    params.bottomMargin = (int) ScreenUtils.dpToPx(this, 5.0f);
                    name.setLayoutParams(params);
                }
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.leftMargin = (i == 0) ? 0 : getResources().getDimensionPixelOffset(R.dimen.tab_margin);
            view.setLayoutParams(params);

            tabsLayout.addView(view);
            tab.setChecked(i == 0);

            final int index = i;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(tabs.get(index).getIndex());
                }
            });
        }
    }

    /**
     * Checks just the tab whose index matches; an index that no tab has leaves every tab
     * unchecked.
     */
    private void updateTabSelection(int index) {
        for (IconToggle tab : tabs) {
            tab.setChecked(tab.getIndex() == index);
        }
    }

    /**
     * Measurements are zero before the first layout, so they wait for window focus. They run once
     * per layoutReady reset: the anchor is the selected tab's screen position, the pitch panel is
     * lined up under its button, and, with a visible banner, its height is measured and the slide
     * animations are built.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!layoutReady) {
            layoutReady = true;

            anchorLocation = new int[2];

            tabs.get(3).getView().getLocationOnScreen(anchorLocation);
            pitchLayout.setX(pitchButton.getX());

            if (bannerVisible) {
                minBannerHeight = horiBannerLayout.getHeight();
                listBeginY = contentLayout.getY();
                Logger.error(TAG, "=================>mListBeginY=" + listBeginY + "=====>mMinBannerHeigh="
                        + minBannerHeight);

                createBannerAnimations();
            }
        }
    }

    /**
     * Touching the dimmed background toggles the menu and consumes the touch. menuReady is cleared
     * when a slide starts and set again when it ends, and the slide-out also hides the whole menu
     * layout.
     */
    private void initOptionsMenu() {
        optionsMenuLayout = findViewById(R.id.layout_options_menu);
        popupMenu = findViewById(R.id.popup_menu);
        ImageView imageBackground = findViewById(R.id.img_bg);

        imageBackground.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                toggleOptionsMenu();
                return true;
            }
        });

        slideInAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom);
        slideOutAnim = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom);

        slideInAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                menuReady = true;
            }
        });

        slideOutAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                menuReady = true;
                optionsMenuLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The update screen's background swallows every touch so that the hidden remote layout
     * underneath receives none.
     */
    private void initUpdateView() {
        updateLayout = findViewById(R.id.layout_update_via_tab);
        updateList = findViewById(R.id.list_update_songs);
        downloadAllCheck = findViewById(R.id.cb_download_all);

        TextView title = findViewById(R.id.tv_title_update);
        title.setTypeface(typefaceHeavy);

        title.setBackgroundColor(Color.TRANSPARENT);
        ImageView updateBackground = findViewById(R.id.img_bg_update);

        updateBackground.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // consume touches so they do not reach the views below
                return true;
            }
        });
    }

    /**
     * Ignored while a slide is running. Opening makes the layout visible before sliding in, while
     * closing leaves it visible until slideOutAnim ends.
     */
    private void toggleOptionsMenu() {
        if (menuReady) {
            menuReady = false;
            if (optionsMenuLayout.getVisibility() != View.VISIBLE) {
                optionsMenuLayout.setVisibility(View.VISIBLE);
                popupMenu.startAnimation(slideInAnim);
            } else {
                popupMenu.startAnimation(slideOutAnim);
            }
        }
    }

    /**
     * The device list starts with two root entries, ids 1 and 2. updateUsbMode and onItem treat
     * the presence of either id as being at the root, where the back button stays hidden.
     */
    private void initUsbOptions() {
        Song usb = new Song(1, 1, "USB", "USB");
        Song hdd = new Song(2, 1, "HDD", "HDD");
        ArrayList<Song> devices = new ArrayList<Song>();
        devices.add(usb);
        devices.add(hdd);

        deviceAdapter = new UsbSongAdapter(this, devices);
        usbList.setAdapter(deviceAdapter);
    }

    /**
     * Registers the three SongLibrary callbacks and then initialises the library when data files
     * exist or songs are already loaded. Otherwise dataReady stays false and the tabs show a "no
     * synchronisation" notice.
     */
    public void initData() {
        dataManager = SongLibrary.getInstance();
        dataManager.setRemoteController(new RemoteCallback() {

            @Override
            public void onConnect() {
                // onConnect loads the banner and songs, creates the keyword searcher and
                // re-applies pendingSongIds, skipping ids the library does not know and songs
                // already selected.
                loadBanners();
                showSongs();
                keywordSearcher = new KeywordSearcher(SyrevioRemoteActivity.this, songList, singerList);
                songList.setAllowFireEvent(true);

                if (pendingSongIds != null && pendingSongIds.length > 0 && dataManager.getSongs() != null) {
                    for (String p : pendingSongIds) {
                        Track song = dataManager.findSongById(p);
                        if (song != null && !isSongSelected(song)) {
                            selectedEntries.add(song);
                        }
                    }
                    updateSelectedCount();
                }
            }

            @Override
            public void onDisconnect() {
                // onDisconnect rebuilds the singer adapter, turns USB off and checks the
                // connection state. When the password was accepted (state 3), it replays
                // requestUpdateList with the hash stored while songs were not ready.
                singerAdapter = new SingerSongAdapter(SyrevioRemoteActivity.this, dataManager.getSingers());
                singerList.setAdapter(singerAdapter);
                singerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

                    @Override
                    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                        // Returning true consumes the group click, so the group does not expand
                        // while the "connect to box" dialog is shown; otherwise the singer
                        // selection is logged and the group expands.
                        boolean ret = checkConnectedToBox();
                        if (!ret) {
                            SongFilter s = singerAdapter.getSinger(groupPosition);
                            if (s != null && !StringUtils.isEmpty(s.title)) {
                                dataManager.logEvent("SelectedSinger", s.title);
                            }
                        }
                        return ret;
                    }
                });

                usbCheck.setChecked(false);
                updateUsbMode();
                checkConnectionState(new Callback() {

                    @Override
                    public void run() {
                        requestUpdateList(updateHash);
                    }
                });
            }

            @Override
            public void onRefresh() {

                // onRefresh installs a fresh genre adapter with the same consume-or-log group
                // click rule as singers.
                final GenreSongAdapter adapter = new GenreSongAdapter(SyrevioRemoteActivity.this, dataManager.getGenres());
                genreList.setAdapter(adapter);

                genreList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

                    @Override
                    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                        boolean ret = checkConnectedToBox();
                        if (!ret) {
                            Playlist g = adapter.getGenre(groupPosition);
                            if (g != null && !StringUtils.isEmpty(g.title)) {
                                dataManager.logEvent("SelectedGenre", g.title);
                            }
                        }

                        return ret;
                    }
                });
            }
        });

        // Either local data files or an already filled song list counts as ready data.
        if (checkDataFiles()) {
            dataReady = true;
            dataManager.init(this);
        } else if (dataManager.getSongs() != null && dataManager.getSongs().size() > 0) {
            dataReady = true;
            dataManager.init(this);
        } else {
            dataReady = false;
        }
    }

    /**
     * Every tab switch clears the playlist selection and the search results first. Songs and
     * singers switch with song or singer search, genres with mode 1, and selected with mode 5.
     * Each case also turns USB browsing off.
     */
    private void selectTab(int pos) {
        dataManager.selectPlaylistItem(null);
        updateTabSelection(pos);

        if (keywordSearcher != null) {
            keywordSearcher.reset(false);
        }

        switch (pos) {
            case 0:
                if (!dataReady) {
                    showToast(R.string.info_no_synchonization);
                }

                setSearchMode(4, false);
                usbCheck.setChecked(false);
                updateUsbMode();
                showSongs();
                break;
            case 1:
                if (!dataReady) {
                    showToast(R.string.info_no_synchonization);
                }

                setSearchMode(2, false);
                usbCheck.setChecked(false);
                updateUsbMode();
                showSingers();
                break;
            case 2:
                if (!dataReady) {
                    showToast(R.string.info_no_synchonization);
                } else if (genreList.getExpandableListAdapter() == null) {
                    dataManager.notifyRemote();
                } else {
                    GenreSongAdapter adapter = (GenreSongAdapter) genreList.getExpandableListAdapter();
                    adapter.notifyDataSetChanged();
                    int count = adapter.getGroupCount();
                    for (int n = 0; n < count; n++) {
                        genreList.collapseGroup(n);
                    }
                }
                usbCheck.setChecked(false);
                updateUsbMode();
                setSearchMode(1, false);
                showOnlyList(genreList);
                scrollToTop(genreList);
                break;
            case 3:
                usbCheck.setChecked(false);
                updateUsbMode();
                showOnlyList(selectedList);
                if (selectedAdapter != null) {
                    selectedAdapter.notifyDataSetChanged();
                }
                setSearchMode(5, false);
                scrollToTop(selectedList);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Ids other than remote_input are not registered in this class and must reach onClick from
        // elsewhere.
        switch (v.getId()) {
            case R.id.bt_back: {
                // Outside update mode the back button appears only while browsing a device folder
                // (see updateUsbMode and onItem), so it sends 25:-1 to the box.
                if (updateLayout.getVisibility() == View.VISIBLE) {
                    closeUpdateMode();
                } else {
                    sendCommandSafe(25, "-1");
                }
            }
                break;
            case R.id.remote_usb:
                setSearchFocus(false);
                if (updateLayout.getVisibility() == View.VISIBLE) {
                    // The click has already flipped the checkbox, so flipping it back keeps USB
                    // mode unchanged while the update screen is open.
                    usbCheck.setChecked(!usbCheck.isChecked());
                    showToast(R.string.info_update_mode);
                } else {
                    updateUsbMode();
                    if (!usbCheck.isChecked()) {
                        updateTabSelection(0);
                        setSearchMode(4, false);
                    }
                }
                break;
            case R.id.remote_menu:
                setSearchFocus(false);
                toggleOptionsMenu();
                break;
            case R.id.remote_volume_minus:
                // Volume events are logged only when the command went out and at least one song is
                // selected, and they are tagged with the first selected entry.
                if (sendCommandSafe(10, "1")) {
                    if (selectedEntries != null && selectedEntries.size() > 0) {
                        dataManager.logSongEvent("ChangeVolumne", selectedEntries.get(0), "Down");
                    }
                }
                break;
            case R.id.remote_volume_plus:
                if (sendCommandSafe(9, "1")) {
                    if (selectedEntries != null && selectedEntries.size() > 0) {
                        dataManager.logSongEvent("ChangeVolumne", selectedEntries.get(0), "Up");
                    }
                }
                break;
            case R.id.remote_input:
                showSearchMode();
                break;
            case R.id.remote_button_play:
                sendCommandSafe(5, "1");
                break;
            case R.id.remote_button_replay:
                sendCommandSafe(6, "1");
                break;
            case R.id.bt_increasing_pitch:
                // Codes 15 and 16 raise and lower the pitch; changePitch also clamps the local
                // value.
                changePitch(15);
                break;
            case R.id.bt_decreasing_pitch:
                changePitch(16);
                break;
            case R.id.remote_button_next:
                if (sendCommandSafe(7, "1")) {
                    if (selectedEntries != null && selectedEntries.size() > 0) {
                        dataManager.logSongPlay("NextSong", selectedEntries.get(0));
                    }
                }
                break;
            case R.id.remote_button_lip:
                if (sendCommandSafe(8, "1")) {
                    if (selectedEntries != null && selectedEntries.size() > 0) {
                        dataManager.logSongPlay("SplitTrack", selectedEntries.get(0));
                    }
                }
                break;

            case R.id.remote_button_pitch:
                if (pitchLayout.getVisibility() != View.VISIBLE) {
                    pitchLayout.setVisibility(View.VISIBLE);
                } else {
                    pitchLayout.setVisibility(View.GONE);
                }
                break;

            case R.id.remote_wifi_connection:
                setSearchFocus(false);
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                break;
            case R.id.remote_box_connection:
                setSearchFocus(false);
                openScanOrSettings();
                break;
            case R.id.cb_download_all:
                if (updateAdapter != null) {
                    // During a download the checkbox click is undone. Otherwise every update row
                    // is (de)selected locally and the box gets 76:"9,<ids>" when checked or
                    // 76:"9,0" when unchecked.
                    if (updateAdapter.isDownloading()) {
                        showToast(R.string.info_downloading);
                        downloadAllCheck.setChecked(!downloadAllCheck.isChecked());
                    } else {
                        boolean checked = downloadAllCheck.isChecked();
                        updateAdapter.selectAll(checked);
                        String str = checked ? joinSelectedIds(updateSongs) : "0";
                        sendCommandSafe(76, "9," + str);
                    }
                } else {
                    downloadAllCheck.setChecked(false);
                }
                break;
            case R.id.btn_download:
                if (updateAdapter != null) {
                    // Starting a download (76:3) needs an update list, at least one selected row
                    // and no download already running.
                    if (!updateAdapter.hasSelection()) {
                        showToast(R.string.info_select_song_update);
                    } else if (updateAdapter.isDownloading()) {
                        showToast(R.string.info_downloading);
                    } else {
                        sendCommandSafe(76, "3");
                    }
                } else {
                    showToast(R.string.info_no_song_update);
                }
                break;
            case R.id.action_settings:
                toggleOptionsMenu();
                startActivity(new Intent(this, SettingOptionActivity.class));
                break;
            case R.id.action_syn_db:
                toggleOptionsMenu();
                if (updateLayout.getVisibility() == View.VISIBLE) {
                    showToast(R.string.info_update_mode);
                } else {
                    showProgressMessage(getString(R.string.info_start_sync));
                    syncDatFiles();
                }
                break;
            case R.id.action_update_data:
                toggleOptionsMenu();
                // Requesting update data (76:2) requires a version already seen in command 12.
                // Without local data it starts a sync first.
                if (!versionChecked) {
                    showToast(R.string.info_update_version_error);
                } else if (dataReady) {
                    sendCommandSafe(76, "2");
                } else {
                    showToast(R.string.info_no_synchonization_to_update);
                    showProgressMessage(getString(R.string.info_start_sync));
                    syncDatFiles();
                }
                break;
            case R.id.action_update_hot_data:
                toggleOptionsMenu();
                // The banner is reloaded only through the callback that checkForUpdate runs.
                checkForUpdate(new Callback() {

                    @Override
                    public void run() {
                        loadBanners();
                    }

                });
                break;
            case R.id.action_product_info:
                toggleOptionsMenu();
                showDialog(3);
                break;
            case R.id.action_version_code:
                toggleOptionsMenu();
                showVersionCode();
                break;
        }
    }

    /**
     * Unfocusing also makes the field non-focusable, so touches elsewhere cannot reopen the
     * keyboard. Focusing only re-enables focus, and the touch that called it takes the actual
     * focus.
     */
    private void setSearchFocus(boolean focused) {
        if (!focused) {
            AndroidUtils.hideKeyboard(this, searchInput);
            searchInput.setFocusable(false);
            searchInput.setFocusableInTouchMode(false);
        } else {
            searchInput.setFocusable(true);
            searchInput.setFocusableInTouchMode(true);
        }
    }

    /**
     * Enters active search. It searches singers when the singer list is on screen and songs
     * otherwise, and switches tab and list to match.
     */
    private void showSearchMode() {
        if (keywordSearcher != null) {
            keywordSearcher.reset(false);
        }

        dataManager.selectPlaylistItem(null);
        setSearchMode(singerList.getVisibility() == View.VISIBLE ? 2 : 4, true);
        // Clears the hint that setSearchMode just set, so the active field shows no placeholder.
        searchInput.setHint("");
        if (searchMode == 2) {
            updateTabSelection(1);
            showSingers();
        } else {
            updateTabSelection(0);
            showSongs();
        }
    }

    /**
     * Caches the checkbox into usbChecked and swaps between the device list, with search hidden,
     * and the song list, with search shown. The USB branch only ever shows the back button; it
     * hides it for none.
     */
    private void updateUsbMode() {
        usbChecked = usbCheck.isChecked();
        if (usbChecked) {
            showOnlyList(usbList);
            setSearchMode(6, false);

            // the back button is shown only when no USB/HDD root entry is listed
            boolean empty = true;
            for (Song song : deviceAdapter.getSongs()) {
                if (song.getId() == 2 || song.getId() == 1) {
                    empty = false;
                    break;
                }
            }
            if (empty) {
                backButton.setVisibility(View.VISIBLE);
            }

            searchInput.setVisibility(View.INVISIBLE);
            searchIcon.setVisibility(View.INVISIBLE);
        } else {
            backButton.setVisibility(View.GONE);

            searchInput.setVisibility(View.VISIBLE);
            searchIcon.setVisibility(View.VISIBLE);
            showOnlyList(songList);
        }
    }

    @Override
    public void onItem(Object item) {
        String data = (String) item;
        try {
            data = StringUtils.decompressGzip(data.trim());
        } catch (Exception e) {
            e.printStackTrace();
        }

        SongGroup deviceList = SongParser.parseFileList(data);
        if (deviceList != null) {
            final ArrayList<Song> devices = deviceList.getDevices();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A non-empty listing replaces the device rows. Outside update mode, the back
                    // button shows only in USB mode when no root id (1 or 2) is present, meaning
                    // inside a folder, and is hidden in every other case.
                    if (devices.size() > 0) {
                        boolean empty = true;
                        for (Song song : devices) {
                            if (song.getId() == 2 || song.getId() == 1) {
                                empty = false;
                                break;
                            }
                        }
                        deviceAdapter.setSongs(devices);
                        if (updateLayout.getVisibility() != View.VISIBLE) {
                            if (empty && usbChecked) {
                                backButton.setVisibility(View.VISIBLE);
                                return;
                            }
                            backButton.setVisibility(View.GONE);
                        }
                        return;
                    }

                    // An empty listing clears both device adapters and, in USB mode outside update
                    // mode, offers the back button.
                    deviceAdapter.clearSongs();
                    if (hdAdapter != null) {
                        hdAdapter.clearSongs();
                    }
                    if (updateLayout.getVisibility() != View.VISIBLE && usbChecked) {
                        backButton.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Clearing the text fires the text watcher with "", which searches nothing because searchFor
     * skips empty text. Inactive modes also drop focus. Only mode 2 gets the singer hint; every
     * other mode gets the song hint.
     */
    private void setSearchMode(int mode, boolean active) {
        searchInput.setText("");
        if (active) {
            searchInput.setBackgroundResource(R.drawable.bg_input_active);
        } else {
            searchInput.setBackgroundResource(R.drawable.bg_input);
            setSearchFocus(false);
        }

        if (mode == 2) {
            searchInput.setVisibility(View.VISIBLE);
            searchInput.setHint(R.string.hint_find_singer);
        } else {
            searchInput.setVisibility(View.VISIBLE);
            searchInput.setHint(R.string.hint_find_song);
        }
        searchMode = mode;
    }

    /**
     * Does nothing until the onDisconnect callback has installed a singer adapter. Otherwise it
     * reloads singers, collapses every group and scrolls to the top.
     */
    private void showSingers() {
        SingerSongAdapter adapter = (SingerSongAdapter) singerList.getExpandableListAdapter();
        if (adapter != null) {
            adapter.setSingers(dataManager.getSingers());
            showOnlyList(singerList);
            int count = adapter.getGroupCount();
            for (int n = 0; n < count; n++) {
                singerList.collapseGroup(n);
            }
            scrollToTop(singerList);
        }
    }

    /**
     * The first call only attaches a new adapter, without showOnlyList or scrolling. Later calls
     * replace its songs, show the list and scroll up. With no visible songs it may open the
     * "connect to box" dialog.
     */
    private void showSongs() {
        ArrayList<Track> songs = dataManager.getVisibleSongs();
        if (songs != null && songs.size() > 0) {
            SongAdapter adapter = (SongAdapter) songList.getAdapter();
            if (adapter == null) {
                songAdapter = new SongAdapter(this, dataManager.getVisibleSongs());
                songList.setAdapter(songAdapter);
            } else {
                adapter.setSongs(songs, true);
                showOnlyList(songList);
                scrollToTop(songList);
            }
        } else {
            checkConnectedToBox();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the analytics session and then every pending callback and worker, so that nothing
        // touches views after destruction.
        FlurryAgent.onEndSession(getApplicationContext());

        if (tabs != null) {
            tabs.clear();
            tabs = null;
        }

        disconnectSocket();
        hasFirstData = false;

        searchHandler.removeCallbacksAndMessages(null);
        TaskQueue.getInstance().stop();
        updateHandler.removeCallbacksAndMessages(null);
        particleHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Always stops any current client first, so at most one connection is live. It connects to
     * port 1989 at the stored box address and warns when no address is stored.
     */
    public void connectSocket() {
        disconnectSocket();
        if (boxAddress != null) {
            socketClient = new SocketConnector(boxAddress, 1989);
            socketClient.setListener(socketListener);
            socketClient.start();
        } else {
            Toast.makeText(this, getString(R.string.info_request_synchonization), Toast.LENGTH_SHORT).show();
        }
    }

    public boolean isSocketConnected() {
        // Connected means a client exists and its session reports SESSION_STATE_OPEN.
        return (socketClient != null && socketClient.getStatus() == BaseSession.SESSION_STATE_OPEN);
    }

    /**
     * Removes the listener before stopping, so a stopped client triggers no onDisconnected and no
     * reconnect.
     */
    public void disconnectSocket() {
        try {
            if (socketClient != null) {
                socketClient.setListener(null);
                socketClient.stop();
                socketClient = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restarts the particles when the effect preference changed while the screen was away.
        if (leonidsEnabled != AppPreferences.isEffect(this)) {
            stopParticles(false);
            startParticles();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The box IP is read from preferences on every resume, so an address changed
                    // in the settings screens is used by the next connection.
                    boxAddress = AppPreferences.getDefaultBoxIp(SyrevioRemoteActivity.this);
                    connectSocket();
                }
            });
        } else {
            boxAddress = AppPreferences.getDefaultBoxIp(this);
            connectSocket();
        }

        wifiMonitor.start();

        boolean hiddenSong = AppPreferences.isHiddenSong(this);
        // A changed hidden-song preference resets search, turns USB off and rebuilds the song
        // list.
        if (hiddenSongSetting != hiddenSong) {
            hiddenSongSetting = hiddenSong;
            setSearchMode(4, false);
            usbCheck.setChecked(false);
            updateUsbMode();
            showSongs();
        }
    }

    /**
     * Disconnecting also drops any pending reconnect; onResume reconnects.
     */
    @Override
    public void onPause() {
        super.onPause();
        disconnectSocket();
        reconnectHandler.removeMessages(0);
        searchHandler.removeMessages(0);

        wifiMonitor.stop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (updateLayout.getVisibility() != View.VISIBLE) {
                if (backButton.getVisibility() == View.VISIBLE) {
                    sendCommandSafe(25, "-1");
                } else {
                    hideFooterOrExit();
                }
            } else {
                closeUpdateMode();
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            toggleOptionsMenu();
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    private void hideFooterOrExit() {
        if (optionsMenuLayout.getVisibility() == View.VISIBLE) {
            toggleOptionsMenu();
        } else {
            showExitDialog();
        }
    }

    /**
     * The target list is made visible and allowed to fire events. If it was already visible, only
     * its fling is cancelled. Every other list is hidden with events disabled, so at most one list
     * reacts to scrolling.
     */
    protected void showOnlyList(View list) {
        for (View v : listViews) {
            if (v.equals(list)) {
                if (list.getVisibility() != View.VISIBLE) {
                    v.setVisibility(View.VISIBLE);
                    if (v instanceof SyrevioListView) {
                        ((SyrevioListView) v).setAllowFireEvent(true);
                    } else if (v instanceof SyrevioExpandableListView) {
                        ((SyrevioExpandableListView) v).setAllowFireEvent(true);
                    }
                } else {
                    if (v instanceof SyrevioListView) {
                        ((SyrevioListView) v).cancelFling();
                    } else if (v instanceof SyrevioExpandableListView) {
                        ((SyrevioExpandableListView) v).cancelFling();
                    }
                }
            } else {
                v.setVisibility(View.GONE);
                if (v instanceof SyrevioListView) {
                    ((SyrevioListView) v).setAllowFireEvent(false);
                } else if (v instanceof SyrevioExpandableListView) {
                    ((SyrevioExpandableListView) v).setAllowFireEvent(false);
                }
            }
        }
    }

    /**
     * Lower-cases with a fixed locale and, if StringUtils.containsSpecialChars reports none,
     * removes all whitespace; "My Love" then becomes "mylove". Only singer (2) and song (4) modes
     * pass non-empty text to the keyword searcher.
     */
    private void searchFor(String s) {
        s = s.toLowerCase(Locale.US);

        if (!StringUtils.containsSpecialChars(s)) {
            if (StringUtils.containsWhitespace(s)) {
                s = s.replaceAll("\\s", "");
            }
        }

        switch (searchMode) {
            case 2:
                if (!StringUtils.isEmpty(s)) {
                    keywordSearcher.enqueue(2, s);
                }
                break;
            case 4:
                if (!StringUtils.isEmpty(s)) {
                    keywordSearcher.enqueue(4, s);
                }
                break;
            default:
                break;
        }
    }

    public void sendInsertSong(ImageView icon, Track song, boolean showAnimation) {
        // A null entry is reported with a printed stack trace and ignored.
        if (song == null) {
            new Exception(TAG + " sendInsertSong song entry can not null").printStackTrace();
            return;
        }

        // indexOf gives -1 for songs that are not selected, so those are sent too. Only a song
        // already in the first two slots is skipped. Command 0 carries the song key, and the local
        // list changes when the box echoes the command back.
        int pos = selectedEntries.indexOf(song);
        if (pos != 0 && pos != 1) {
            if (sendCommandSafe(0, song.key)) {
                if (showAnimation) {
                    animateSongEntry(icon, animImage, tabs.get(3).getView(), song, anchorLocation);
                }
                dataManager.logSongPlay("SelectedSong", song);
            }
        }
    }

    public void sendInsertDevice(ImageView icon, Song device, boolean showAnimation) {
        if (device == null) {
            new Exception(TAG + " sendInsertSong song entry can not null").printStackTrace();
            return;
        }

        int pos = selectedEntries.indexOf(device);
        if (pos != 0 && pos != 1) {
            // Devices are inserted by path with command 28. The box's echo reaches
            // handleSongInsert, which builds the placeholder track.
            if (sendCommandSafe(28, device.getPath())) {
                if (showAnimation) {
                    animateMediaEntry(icon, animImage, tabs.get(3).getView(), device, anchorLocation);
                }
            }
        }
    }

    public void sendAddSong(ImageView icon, Track song, boolean showAnimation) {
        if (song == null) {
            new Exception(TAG + " sendAddSong song entry can not null").printStackTrace();
            return;
        }

        // Already selected songs are not appended again. Command 1 carries the key, and the
        // animation and log run only when the send is accepted.
        if (!selectedEntries.contains(song)) {
            if (sendCommandSafe(1, song.key)) {
                if (showAnimation) {
                    animateSongEntry(icon, animImage, tabs.get(3).getView(), song, anchorLocation);
                }
                dataManager.logSongPlay("SelectedSong", song);
            }
        }
    }

    public void sendAddDevice(ImageView icon, Song device, boolean showAnimation) {
        if (device == null) {
            new Exception(TAG + " sendAddSong song entry can not null").printStackTrace();
            return;
        }

        // Appends a device file by path with command 29, with no duplicate check on this side.
        if (sendCommandSafe(29, device.getPath())) {
            if (showAnimation) {
                animateMediaEntry(icon, animImage, tabs.get(3).getView(), device, anchorLocation);
            }
        }
    }

    public void sendDeleteSelectedSong(Track song) {
        if (song == null) {
            new Exception(TAG + " sendDeleteSelectedSong song entry can not null").printStackTrace();
            return;
        }

        // Only selected songs can be removed. The local entry goes when the box echoes command 3
        // into removeSong.
        if (selectedEntries.contains(song)) {
            sendCommandSafe(3, song.key);
        }
    }

    public void sendInsertSelectedSong(Track song) {
        if (song == null) {
            new Exception(TAG + " sendInsertSelectedSong song entry can not null").printStackTrace();
            return;
        }

        // Asks the box to move a selected song up with command 2. Its echo runs moveSongToSecond
        // locally.
        if (selectedEntries.contains(song)) {
            sendCommandSafe(2, song.key);
        }
    }

    protected void setConnectionIcon(boolean connected) {
        boxIcon.setImageResource(connected ? R.drawable.icon_connection_1 : R.drawable.icon_connection_0);
    }

    /**
     * Drops focus, restores the idle background and a hint that matches the current mode, and
     * closes the pitch panel. Every list touch calls it.
     */
    public void resetSearchInput() {
        if (pitchLayout.getVisibility() == View.VISIBLE) {
            pitchLayout.setVisibility(View.GONE);
        }

        searchInput.setBackgroundResource(R.drawable.bg_input);
        setSearchFocus(false);
        if (searchMode == 2) {
            searchInput.setHint(R.string.hint_find_singer);
        } else {
            searchInput.setHint(R.string.hint_find_song);
        }
    }

    /**
     * Runs when a data version is known or before the first handshake data. It sends command 51
     * with the MD5 hashes of the sorted .dat files joined by "|", plus ",<datVersion>" once
     * handshake data exists; two files and version 5 give "h1|h2,5". The box replies with command
     * 50.
     */
    public void syncDatFiles() {
        if (datVersion > 0 || !hasFirstData) {
            File dir = new File(storagePath + "/" + getPackageName() + "/datas");
            String md5Hash = "";
            if (dir.exists() && dir.isDirectory()) {
                File[] files = dir.listFiles();
                if (files != null && files.length > 0) {
                    int count = files.length;
                    String md5;
                    Arrays.sort(files);
                    for (int i = 0; i < count; i++) {
                        if (files[i].getAbsolutePath().endsWith(".dat")) {
                            md5 = AndroidUtils.getFileMd5(files[i].getAbsolutePath());
                            if (md5 == null) {
                                md5 = "";
                            }
                            if (md5Hash.length() > 0) {
                                md5Hash += "|";
                            }
                            md5Hash += md5;
                        }
                    }
                    // A failed send closes the progress dialog, since no command-50 reply will
                    // come.
                    if (!StringUtils.isEmpty(md5Hash)) {
                        if (hasFirstData) {
                            md5Hash += "," + datVersion;
                        }
                        Logger.error(TAG, "================>hash=" + md5Hash);
                        if (!sendCommandSafe(51, md5Hash)) {
                            dismissProgressDialog();
                        }
                        return;
                    }
                }
            }

            if (!dir.exists()) {
                dir.mkdirs();
            }

            Logger.error(TAG, "================>hasFirstData=" + hasFirstData);
            // Without any .dat files, only a connection that already had handshake data asks, with
            // "0,<version>" such as "0,5".
            if (hasFirstData) {
                md5Hash += "0," + datVersion;
                Logger.error(TAG, "================>md5Hash=" + md5Hash);
                if (!sendCommandSafe(51, md5Hash)) {
                    dismissProgressDialog();
                }
            }
        } else {
            dismissProgressDialog();
        }
    }

    /**
     * Messages are "cmd:data", so 9 with "1" goes out as "9:1". When not connected, the toast is
     * posted to the main looper, so this can be called from the executor thread.
     */
    public synchronized boolean sendCommand(int cmd, String data) {
        if (isSocketConnected()) {
            socketClient.send(cmd + ":" + data);
            return true;
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showToast(R.string.info_request_connection);
                }
            });
            return false;
        }
    }

    /**
     * On API 23 and later the socket write is handed to the shared executor instead of running on
     * the calling thread, and the result is whether the socket is connected, as sendCommand checks.
     * Below that it runs inline.
     */
    public synchronized boolean sendCommandSafe(final int cmd, final String data) {
        // On API 23 and later the write runs on the shared executor, and the return value only
        // says whether the socket was open at the time of the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ExecutorProvider.getInstance().getExecutor().execute(new Runnable() {

                @Override
                public void run() {
                    sendCommand(cmd, data);
                }
            });

            return isSocketConnected();
        }
        return sendCommand(cmd, data);
    }

    public synchronized void processCommand(final String text) {
        Logger.error(TAG, "--->Process command: " + text);
        // Only texts that split on ":" into exactly two parts are handled, so payloads that
        // contain ":" and texts with empty data are ignored. A non-numeric code makes parseInt
        // throw out of this method.
        if (text.split(":").length == 2) {
            int cmd = Integer.parseInt(text.split(":")[0]);
            String data = text.split(":")[1];

            switch (cmd) {
                case 0:
                case 1:
                    handleSongSelect(cmd, data);
                    break;
                case 2:
                    moveSongToSecond(data, new Callback() {
                        @Override
                        public void run() {
                            updateSelectedCount();
                        }
                    });
                    break;
                case 3:
                    removeSong(data, new Callback() {
                        @Override
                        public void run() {
                            updateSelectedCount();
                        }
                    });
                    break;
                case 4:
                    showToast(R.string.info_cant_find_song_msg);
                    break;
                case 12: {
                    // The status fields are [0] lip ("close" unchecks it), [1] playback ("play"
                    // unchecks playCheck), [2] password, [3] version and [5] pitch;
                    // "open,pause,$$,v,_,2" checks both boxes, accepts without a password and
                    // shows "+2".
                    String[] ktvStates = data.split(",");
                    lipCheck.setChecked(!ktvStates[0].equals("close"));
                    playCheck.setChecked(!ktvStates[1].equals("play"));

                    if (ktvStates.length >= 4) {
                        String fullVersion = ktvStates[3];
                        versionChecked = true;
                        checkPassword(ktvStates[2], fullVersion);
                        if (ktvStates.length >= 6) {
                            pitch = Integer.parseInt(ktvStates[5]);
                            updatePitchText(false);
                        }
                    } else {
                        // A short status means a version mismatch. While local data is ready but
                        // songs are still loading, the dialog is postponed, and the onDisconnect
                        // callback's checkConnectionState shows it later.
                        state = 1;
                        if (!dataManager.isSongsReady() && dataReady) {
                            break;
                        }
                        showVersionError();
                    }
                    break;
                }
                case 13:
                    handleSelectedSongs(data);
                    break;
                case 14:
                    if (StringUtils.isNumeric(data)) {
                        pitch = Integer.parseInt(data);
                        updatePitchText(false);
                    }
                    break;
                case 17:
                    // Empty and "none" payloads are dropped. Others queue for onItem.
                    if (data != null && !data.equals("") && !data.equals("none")) {
                        fileListQueue.push(data);
                    }
                    break;
                case 20:
                    // Resets the pitch display to 0, shows the next button and refreshes the
                    // selected count.
                    updatePitchText(true);
                    nextButton.setVisibility(View.VISIBLE);
                    updateSelectedCount();
                    break;
                case 22:
                    if (StringUtils.isNumeric(data)) {
                        // A numeric value of 0 unchecks lip mode and any other number checks it.
                        if (Float.parseFloat(data) == 0) {
                            lipCheck.setChecked(false);
                        } else {
                            lipCheck.setChecked(true);
                        }
                    }
                    break;
                case 28:
                case 29:
                    handleSongInsert(cmd, data);
                    break;
                case 50: {
                    String[] versions = data.split(",");
                    // "size,version" is used only after handshake data and only when version
                    // equals datVersion; "0,5" with version 5 means up to date, and "1048576,5"
                    // downloads that many bytes. A plain size takes the else branch.
                    if (versions != null && versions.length >= 2 && hasFirstData) {
                        long downloadSize = Long.parseLong(versions[0]);
                        if (Integer.parseInt(versions[1]) == datVersion) {
                            if (downloadSize <= 0) {
                                dismissProgressDialog();
                                showToast(R.string.info_dat_update_success);
                                // Even when up to date, an empty library is reloaded through
                                // resetAfterSync.
                                if (dataManager.getSongs() == null || dataManager.getSongs().size() == 0) {
                                    resetAfterSync();
                                }
                            } else {
                                String dst = storagePath + "/" + getPackageName() + "/datas/datas.zip";
                                dataReady = false;
                                downloadDatFile(dst, downloadSize);
                            }
                        } else {
                            dismissProgressDialog();
                        }
                    } else {
                        final long downloadSize = Long.parseLong(data);
                        if (downloadSize <= 0) {
                            dismissProgressDialog();
                            showToast(R.string.info_dat_update_success);
                            if (dataManager.getSongs() == null || dataManager.getSongs().size() == 0) {
                                resetAfterSync();
                            }
                        } else {
                            String dst = storagePath + "/" + getPackageName() + "/datas/datas.zip";
                            dataReady = false;
                            downloadDatFile(dst, downloadSize);
                        }
                    }
                    break;
                }
                case 60:
                    // A positive value means the box is still loading.
                    if (Integer.parseInt(data) > 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressDialog();
                                showToast(R.string.info_box_loading);
                            }
                        });
                    }
                    break;
                case 76:
                    handleUpdateMessage(data);
                    break;
                case 77:
                    // "version,random" carries a pairing value. If it differs from the stored one,
                    // it is stored directly when the screen was opened from settings, and a scan
                    // is asked for otherwise. A matching value, or a plain "version", needs no
                    // pairing.
                    if (!StringUtils.isEmpty(data)) {
                        hasFirstData = true;
                        if (data.contains(",")) {
                            String[] params = data.split(",");
                            if (params != null && params.length >= 2) {
                                datVersion = Integer.parseInt(params[0]);
                                randomPass = params[1];
                                if (params[1] != null && !params[1].equals(AppPreferences.getRandom(this))) {
                                    if (!StringUtils.isEmpty(startFrom) && startFrom.equals("setting")) {
                                        AppPreferences.setRandom(this, params[1]);
                                        dismissScanDialog();
                                        randomPass = null;
                                    } else {
                                        showScanDialog(params[1]);
                                    }
                                } else {
                                    dismissScanDialog();
                                    randomPass = null;
                                }
                            }
                        } else {
                            if (StringUtils.isNumeric(data)) {
                                datVersion = Integer.parseInt(data);
                            }
                            randomPass = null;
                            dismissScanDialog();
                        }
                    }
                    break;
                case 81: {
                    // Values 1 and 2 pick a message explaining why the sync cannot run; every
                    // value closes the progress dialog.
                    int param = Integer.parseInt(data);
                    String message = "";
                    if (param == 1) {
                        message = getString(R.string.info_synchonronizing_box);
                    } else if (param == 2) {
                        message = getString(R.string.info_synchonronizing_in_update_mode);
                    }
                    final String msg = message;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            if (!StringUtils.isEmpty(msg)) {
                                showToastMessage(msg);
                            }
                        }
                    });
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * With a back camera, it offers a scan screen that receives the pairing value and replaces
     * this activity. Without one, the value is stored directly and no scan is pending.
     */
    public void showScanDialog(final String pass) {
        if (connectDialog != null && connectDialog.isShowing()) {
            connectDialog.dismiss();
        }

        if (MediaUtils.checkCameraHardware(this) && MediaUtils.hasBackCamera()) {
            if (scanDialog == null || !scanDialog.isShowing()) {
                scanDialog = createMessageDialog(R.string.info_scan_barcode, new Callback() {

                    @Override
                    public void run() {
                        Intent intent = new Intent(SyrevioRemoteActivity.this, ScanActivity.class);
                        intent.putExtra("startFrom", "remote");
                        intent.putExtra("randomPass", pass);
                        startActivity(intent);
                        finish();
                    }

                });

                scanDialog.show();
            }
        } else {
            dismissScanDialog();
            AppPreferences.setRandom(this, pass);
            randomPass = null;
        }
    }

    /**
     * Numeric 1 closes the update screen and 0 opens it with a no-data notice. "8,<payload>" opens
     * a new list when no hash is stored or the payload differs. "4,id" selects a row and "5,id"
     * deselects it, with a trailing ",11" inverting either. "9,code" re-syncs the checkbox for 12,
     * or selects all when positive and none otherwise. "10,id" selects a row and scrolls to it.
     */
    private void handleUpdateMessage(String data) {
        if (!StringUtils.isEmpty(data)) {
            if (StringUtils.isNumeric(data)) {
                int type = Integer.parseInt(data);
                if (type == 1) {
                    updateClosing = false;
                    if (updateLayout.getVisibility() == View.VISIBLE) {
                        hideUpdateLayout(new Callback() {
                            @Override
                            public void run() {
                                resetUpdateView();
                            }
                        });
                    }
                } else if (type == 0) {
                    showUpdateLayout(new Callback() {
                        @Override
                        public void run() {
                            downloadAllCheck.setChecked(false);
                            showToast(R.string.info_nodata_update);
                        }
                    });
                }
            } else if (data.contains(",")) {
                final String[] values = data.split(",");
                if (values != null && values.length >= 2) {
                    int type = Integer.parseInt(values[0]);
                    if (type == 8) {
                        if (StringUtils.isEmpty(updateHash)
                                || !StringUtils.isEmpty(values[1]) && !values[1].equals(updateHash)) {
                            showUpdateLayout(new Callback() {
                                @Override
                                public void run() {
                                    loadUpdateList(values[1]);
                                }
                            });
                        }
                    } else if (type == 4) {
                        String value = values[1];
                        if (updateAdapter != null) {
                            if (StringUtils.isNumeric(value)) {
                                if (values.length == 3 && Integer.parseInt(values[2]) == 11) {
                                    updateAdapter.setItemSelected(Integer.parseInt(value), false);
                                    downloadAllCheck.setChecked(false);
                                } else {
                                    // The download-all checkbox is refreshed only when
                                    // setItemSelected returns true.
                                    if (updateAdapter.setItemSelected(Integer.parseInt(value), true)) {
                                        downloadAllCheck.setChecked(updateAdapter.isAllSelected());
                                    }
                                }
                            }
                        }
                    } else if (type == 5) {
                        String value = values[1];
                        if (updateAdapter != null) {
                            if (StringUtils.isNumeric(value)) {
                                if (values.length == 3 && Integer.parseInt(values[2]) == 11) {
                                    updateAdapter.setItemSelected(Integer.parseInt(value), true);
                                    downloadAllCheck.setChecked(updateAdapter.isAllSelected());
                                } else {
                                    if (updateAdapter.setItemSelected(Integer.parseInt(value), false)) {
                                        downloadAllCheck.setChecked(false);
                                    }
                                }
                            }
                        }
                    } else if (type == 9) {
                        String value = values[1];
                        if (updateAdapter != null && StringUtils.isNumeric(value)) {
                            int code = Integer.parseInt(value);
                            if (code == 12) {
                                downloadAllCheck.setChecked(updateAdapter.isAllSelected());
                            } else {
                                downloadAllCheck.setChecked(Integer.parseInt(value) > 0);
                                updateAdapter.selectAll(Integer.parseInt(value) > 0);
                            }
                        }
                    } else if (type == 10) {
                        String value = values[1];
                        if (updateAdapter != null) {
                            if (StringUtils.isNumeric(value)) {
                                updateAdapter.setItemSelected(Integer.parseInt(value), true);
                                scrollUpdateList();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the payload as updateHash before decoding, so a repeat of the same payload is
     * recognised. Decompression and parsing run in the background, and any failure leaves
     * updateSongs null, which shows the no-data notice.
     */
    private void loadUpdateList(final String data) {
        new CallbackTask(new TaskCallback() {

            @Override
            public void onStart() {
                showProgressDialog(R.string.info_process_update_data);
            }

            @Override
            public void onBackground() {
                try {
                    updateHash = data;
                    updateSongs = null;
                    String text = StringUtils.decompressGzip(data);
                    updateSongs = SongParser.parseKeyItems(text);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ConfigException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
                dismissProgressDialog();

                if (updateSongs != null && updateSongs.size() > 0) {
                    updateAdapter = new UpdateAdapter(SyrevioRemoteActivity.this, updateSongs);
                    updateList.setAdapter(updateAdapter);

                    updateAdapter.setListener(new UpdateAdapter.UpdateItemListener() {

                        @Override
                        public void onSelectionChanged(Option song, boolean isSelected) {
                            downloadAllCheck.setChecked(updateAdapter.isAllSelected());
                            if (isSelected) {
                                sendCommandSafe(76, "4," + song.getId());
                            } else {
                                sendCommandSafe(76, "5," + song.getId());
                            }
                        }
                    });
                    downloadAllCheck.setChecked(updateAdapter.isAllSelected());

                    // Lists over 50 rows page in more on scroll; 120 rows turn paging on, while 40
                    // rows turn it off and hide the footer.
                    if (updateSongs.size() <= 50) {
                        hasMoreUpdates = false;
                        updateList.setOnScrollListener(null);
                        hideFooter();
                    } else {
                        hasMoreUpdates = true;
                        updateList.setOnScrollListener(SyrevioRemoteActivity.this);
                    }

                    scrollUpdateList();
                } else {
                    showToast(R.string.info_nodata_update);
                    downloadAllCheck.setChecked(false);
                    hasMoreUpdates = false;
                }
            }
        }).execute();
    }

    /**
     * Grows the shown rows so that the adapter's current position is included with ten rows to
     * spare; position 60 with 50 shown raises the count to 71. A negative position leaves the
     * scroll unchanged.
     */
    private void scrollUpdateList() {
        if (updateList.getAdapter() != null) {
            final int position = updateAdapter.getCurrentPosition();
            if (position + 1 > updateAdapter.getShownCount()) {
                updateAdapter.setShownCount(position + 1 + 10);
            }

            updateList.post(new Runnable() {

                @Override
                public void run() {
                    if (position >= 0) {
                        updateList.setSelection(position);
                    }
                }
            });
        }
    }

    /**
     * Cancels pending paging, detaches the list and forgets the songs, adapter and hash, so the
     * next request loads from scratch.
     */
    private void resetUpdateView() {
        updateHandler.removeCallbacksAndMessages(null);
        hideFooter();
        updateList.setAdapter(null);
        updateList.setOnScrollListener(null);
        hasMoreUpdates = false;
        loadingMore = false;
        if (updateSongs != null) {
            updateSongs.clear();
            updateSongs = null;
        }
        updateAdapter = null;

        updateHash = null;
    }

    /**
     * "clear" empties the selection. Other payloads are comma-separated ids, kept in
     * pendingSongIds for onConnect, and applied now only if the library has songs. The first
     * application goes through TaskQueue and posts the count update to the UI thread; later ones
     * update it directly.
     */
    private synchronized void handleSelectedSongs(String data) {
        if (!StringUtils.isEmpty(data)) {
            if (!data.equals("clear")) {
                final String[] ids = data.split(",");
                pendingSongIds = ids;

                if (dataManager.getSongs() != null && ids != null && ids.length > 0) {
                    if (!updateListenerAdded) {
                        updateListenerAdded = true;
                        TaskQueue.getInstance().enqueue(new Callback() {

                            @Override
                            public void run() {
                                setSelectedSongs(ids, true);
                            }
                        });
                    } else {
                        setSelectedSongs(ids, false);
                    }
                }
            } else {
                clearSelectedSongs(false);
            }
        }
    }

    /**
     * notify posts the count refresh to the UI thread; otherwise it updates directly, so callers
     * must already be on the UI thread.
     */
    private void clearSelectedSongs(boolean notify) {
        synchronized (selectedEntries) {
            selectedEntries.clear();
            if (notify) {
                refreshSelectedCount();
            } else {
                updateSelectedCount();
            }
        }
    }

    /**
     * Ids that look like audio or video file paths get the key "<hashCode>_U" and, if not already
     * selected, a placeholder Track with singer "Unknown". Other ids are looked up first in the
     * current selection, then in the library, and unknown ids are dropped. The order of the box's
     * list is kept.
     */
    private void setSelectedSongs(String[] ids, boolean notify) {
        ArrayList<Track> songs = new ArrayList<Track>();
        for (String p : ids) {
            if (FileUtils.isAudioFile(p) || FileUtils.isVideoFile(p)) {
                String key = String.valueOf(p.hashCode()) + "_U";
                Track s = findSong(key);
                if (s != null) {
                    songs.add(s);
                } else {
                    s = new Track();
                    s.key = key;
                    s.title = StringUtils.getFileName(p);
                    s.singer = "Unknown";
                    s.localName = "";
                    songs.add(s);
                }
            } else {
                Track s = findSong(p);
                if (s != null) {
                    songs.add(s);
                } else {
                    s = dataManager.findSongById(p);
                    if (s != null) {
                        songs.add(s);
                    }
                }
            }
        }

        // Locks the selection while it is replaced, so that other code that locks selectedEntries
        // never sees it half rebuilt.
        synchronized (selectedEntries) {
            selectedEntries.clear();
            for (Track p : songs) {
                selectedEntries.add(p);
            }

            songs.clear();

            if (notify) {
                refreshSelectedCount();
            } else {
                updateSelectedCount();
            }
        }
    }

    private void handleSongSelect(int cmd, String data) {
        // "-1" means the box refused the song. Otherwise the id is looked up in the library and
        // inserted (code 0) or appended (code 1) locally.
        if (data.equals("-1")) {
            showToast(R.string.info_fobidden_song_msg);
        } else {
            Track song = dataManager.findSongById(data);
            if (cmd == 0) {
                insertSong(song);
            } else if (cmd == 1) {
                addSong(song);
            }
            updateSelectedCount();
        }
    }

    private void handleSongInsert(int cmd, String data) {
        // Commas are removed before hashing, so "/usb/a,b.mp3" gets the same key as "/usb/ab.mp3",
        // namely the hash of that string plus "_U". The title loses its commas too.
        String key = String.valueOf(data.replaceAll("\\,+", "").hashCode()) + "_U";
        Track song = findSong(key);
        if (song == null) {
            song = new Track();
            song.key = key;
            song.title = StringUtils.getFileName(data);
            song.title = song.title.replaceAll("\\,+", "");
            song.singer = "Unknown";
            song.localName = "";
        }
        if (cmd == 29) {
            addSong(song);
        } else if (cmd == 28) {
            insertSong(song);
        }
        updateSelectedCount();
    }

    /**
     * Updates the tab counter with StringUtils.abbreviateNumber of the selection size and redraws
     * the selected list.
     */
    private void updateSelectedCount() {
        String text = StringUtils.abbreviateNumber(String.valueOf(selectedEntries != null ? selectedEntries.size() : 0));

        countText.setText(text);
        if (selectedAdapter != null) {
            selectedAdapter.notifyDataSetChanged();
        }
    }

    public void refreshSelectedCount() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                updateSelectedCount();
            }
        });
    }

    /**
     * Forwards the status's version field to requestUpdateList as the update hash. "$$", or a
     * match with the stored password, accepts the connection (state 3) and starts one sync per
     * library load. Anything else sets state 2 and shows the wrong-password dialog, unless a
     * pairing is pending or local data is still loading.
     */
    private void checkPassword(String data, String version) {
        requestUpdateList(version);

        if (!StringUtils.isEmpty(data) && data.equals("$$")) {
            dismissDialogs();

            state = 3;
            if (!dataManager.isLoaded()) {
                dataManager.setLoaded(true);
                syncDatFiles();
            }
        } else {
            password = data;
            String pass = AppPreferences.getConnectionPass(this);

            if (!StringUtils.isEmpty(pass) && pass.equals(data)) {
                dismissDialogs();

                state = 3;
                if (!dataManager.isLoaded()) {
                    dataManager.setLoaded(true);
                    syncDatFiles();
                }
            } else {
                state = 2;
                if (randomPass == null && (dataManager.isSongsReady() || !dataReady)) {
                    showWrongPassword();
                }
            }
        }
    }

    /**
     * An empty hash or "syrevio_via_tab" closes the update screen. "0" opens it with a no-data
     * notice. Any other value is a compressed song list for loadUpdateList.
     */
    private synchronized void requestUpdateList(final String hash) {
        if (StringUtils.isEmpty(hash) || hash.equals("syrevio_via_tab")) {
            hideUpdateLayout(new Callback() {
                @Override
                public void run() {
                    resetUpdateView();
                }
            });
            return;
        }

        // Acts when no hash is stored, the hash changed, or the update screen is hidden. While
        // songs are not ready it only stores the hash, which the onDisconnect callback replays
        // later.
        if (StringUtils.isEmpty(updateHash) || !hash.equals(updateHash) || updateLayout.getVisibility() != View.VISIBLE) {
            if (dataManager.isSongsReady()) {
                if (updateLayout.getVisibility() != View.VISIBLE) {
                    showUpdateLayout(new Callback() {
                        @Override
                        public void run() {
                            if (hash.equals("0")) {
                                downloadAllCheck.setChecked(false);
                                showToast(R.string.info_nodata_update);
                            } else {
                                loadUpdateList(hash);
                            }
                        }
                    });
                } else {
                    // With the screen already open, the old list is dropped before the new payload
                    // loads.
                    resetUpdateView();
                    if (hash.equals("0")) {
                        showToast(R.string.info_nodata_update);
                        downloadAllCheck.setChecked(false);
                    } else {
                        loadUpdateList(hash);
                    }
                }
            } else {
                updateHash = hash;
            }
        }
    }

    /**
     * state 2 asks for the password unless a pairing is pending, and state 1 repeats the version
     * error. Only state 3 closes the dialogs and runs the task; state 0 does nothing.
     */
    private void checkConnectionState(final Callback task) {
        if (state == 2) {
            if (randomPass == null) {
                askPassword();
            }
        } else if (state == 1) {
            showVersionError();
        } else if (state == 3) {
            dismissDialogs();
            if (task != null) {
                task.run();
            }
        }
    }

    /**
     * Runs under the same condition as syncDatFiles. It clears the existing data files first and
     * streams size bytes from the box to dst while a progress dialog is shown.
     */
    public void downloadDatFile(final String dst, final long size) {
        if (datVersion > 0 || !hasFirstData) {
            clearDataFiles();

            final FileDownloader downloader = new FileDownloader(this, boxAddress, dst, size);
            downloader.setListener(new FileDownloader.DownloadListener() {

                private ProgressDialog progressDialog;

                @Override
                public void onProgress(int progress) {
                    if (progressDialog != null) {
                        progressDialog.setProgress(progress);
                        Logger.debug(TAG, "progress: " + progress);
                    }

                    if (socketListener == null) {
                        dismissProgressDialog();
                    }
                }

                @Override
                public void onError(Exception e) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    showToastMessage(getString(R.string.transfer_db_error) + " " + e.getMessage());
                    dataReady = false;
                }

                @Override
                public void onStart() {
                    dismissProgressDialog();
                    Logger.debug(TAG, "progressDialog: show");
                    progressDialog = new ProgressDialog(SyrevioRemoteActivity.this);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setTitle(R.string.transfer_dat_title);
                    progressDialog.setCancelable(false);
                    progressDialog.setMax(100);
                    // The back key is swallowed, so the download dialog cannot be dismissed by
                    // hand.
                    progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                return true;
                            }
                            return false;
                        }
                    });

                    progressDialog.show();
                }

                @Override
                public void onFinish() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    File file = new File(dst);
                    String to = storagePath + "/" + getPackageName() + "/datas/";
                    // Only a file of exactly the announced size is extracted; anything else
                    // reports an error and reloads whatever data remains.
                    if (file.exists() && file.length() == size) {
                        extractDatZip(to, file);
                    } else {
                        showToast(R.string.transfer_dat_error);
                        resetAfterSync();
                    }
                }
            });

            if (hasFirstData) {
                // After a handshake, the download port is datVersion + 6 (version 3 gives 9).
                // Otherwise it is one above the downloader's default port.
                downloader.setPort(datVersion + 6);
            } else {
                downloader.setPort(downloader.getPort() + 1);
            }

            downloader.start();
        }
    }

    /**
     * Unzips datas.zip into the data folder in the background and deletes the zip whether or not
     * extraction worked. The library is reloaded either way.
     */
    private void extractDatZip(final String to, final File file) {
        new CallbackTask(new TaskCallback() {
            private boolean extracted;

            @Override
            public void onStart() {
                showWaitDialog();
            }

            @Override
            public void onBackground() {
                extracted = FileUtils.unzip(to, "datas.zip");
                file.delete();
            }

            @Override
            public void onFinish() {
                dismissProgressDialog();

                if (extracted) {
                    showToastMessage(getString(R.string.transfer_db_finish));
                } else {
                    showToast(R.string.transfer_dat_error);
                }
                resetAfterSync();
            }
        }).execute();
    }

    /**
     * Detaches every adapter so that the library callbacks rebuild them, empties the selection and
     * returns to the songs tab. The banner is forced back into view by clearing bannerAnimating
     * before animateBanner, and the library is reset and initialised again.
     */
    private void resetAfterSync() {
        dataReady = true;
        singerList.setAdapter((ExpandableListAdapter) null);
        genreList.setAdapter((ExpandableListAdapter) null);
        songList.setAdapter(null);

        if (selectedEntries != null) {
            selectedEntries.clear();
        }
        updateSelectedCount();

        dataManager.reset();

        showOnlyList(songList);
        updateTabSelection(0);

        bannerAnimating = false;
        animateBanner(2);

        dataManager.init(this);
    }

    /**
     * Clamps the local value to -4..4 before sending, so a pitch of 4 stays 4 but code 15 is still
     * sent. A failed send resets the display and the value to 0.
     */
    public void changePitch(int cmd) {
        if (cmd == 15) {
            pitch++;
            if (pitch >= 4) {
                pitch = 4;
            }
        } else if (cmd == 16) {
            pitch--;
            if (pitch <= -4) {
                pitch = -4;
            }
        }

        if (sendCommandSafe(cmd, "1")) {
            updatePitchText(false);
            if (selectedEntries != null && selectedEntries.size() > 0) {
                dataManager.logSongEvent("ChangeTone", selectedEntries.get(0), String.valueOf(pitch));
            }
        } else {
            updatePitchText(true);
        }
    }

    /**
     * Positive values get a plus sign: 2 shows "+2", 0 shows "0" and -3 shows "-3". reset forces
     * 0.
     */
    private void updatePitchText(boolean reset) {
        if (reset) {
            pitch = 0;
        }

        String param = String.valueOf(pitch);
        if (pitch > 0) {
            param = "+" + param;
        }

        pitchInfo.setText(param);
    }

    /**
     * Dismisses and forgets every connection dialog (not the scan dialog) and allows a new
     * close-update confirmation.
     */
    private void dismissDialogs() {
        try {
            updateClosing = false;
            if (versionErrorDialog != null) {
                versionErrorDialog.dismiss();
                versionErrorDialog = null;
            }
            if (wrongPassDialog != null) {
                wrongPassDialog.dismiss();
                wrongPassDialog = null;
            }
            if (passwordDialog != null) {
                passwordDialog.dismiss();
                passwordDialog = null;
            }
            if (updateWarningDialog != null) {
                updateWarningDialog.dismiss();
                updateWarningDialog = null;
            }
            if (connectDialog != null) {
                connectDialog.dismiss();
                connectDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissScanDialog() {
        try {
            if (scanDialog != null) {
                scanDialog.dismiss();
                scanDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Confirming releases the shared library and closes the screen; state returns to 0.
     */
    private void showVersionError() {
        if (versionErrorDialog == null || !versionErrorDialog.isShowing()) {
            versionErrorDialog = createMessageDialog(R.string.info_version_error, new Callback() {
                @Override
                public void run() {
                    state = 0;
                    SongLibrary.getInstance().release();
                    finish();
                }
            });

            versionErrorDialog.show();
        }
    }

    /**
     * With a loaded update list the user must confirm, and updateClosing blocks repeat dialogs
     * until confirm or cancel. Without a list, the screen closes straight away.
     */
    private void closeUpdateMode() {
        if (!updateClosing) {
            if (updateList.getAdapter() != null) {
                updateWarningDialog = createConfirmDialog(android.R.drawable.ic_dialog_info, R.string.title_warning,
                        R.string.info_close_update, new ConfirmListener() {

                    @Override
                    public void onConfirm() {
                        exitUpdateMode();
                    }

                    @Override
                    public void onCancel() {
                        updateClosing = false;
                    }
                });

                updateWarningDialog.show();
                updateClosing = true;
            } else {
                exitUpdateMode();
            }
        }
    }

    /**
     * Tells the box that update mode ends (76:1), then slides back and clears the update view.
     */
    private void exitUpdateMode() {
        updateClosing = false;
        sendCommandSafe(76, "1");

        hideUpdateLayout(new Callback() {
            @Override
            public void run() {
                resetUpdateView();
            }
        });
    }

    /**
     * After the notice, state returns to 0 and the password prompt opens.
     */
    private void showWrongPassword() {
        if (wrongPassDialog == null || !wrongPassDialog.isShowing()) {
            wrongPassDialog = createMessageDialog(R.string.info_wrong_pass_connection, new Callback() {
                @Override
                public void run() {
                    state = 0;
                    askPassword();
                }
            });

            wrongPassDialog.show();
        }
    }

    /**
     * The entry is compared with the password from the last command 12. A match accepts the
     * connection and stores the password, but unlike checkPassword it starts no sync. Empty or
     * wrong input shows a toast and asks again.
     */
    private void askPassword() {
        if (connectDialog != null && connectDialog.isShowing()) {
            connectDialog.dismiss();
        }

        if (passwordDialog == null || !passwordDialog.isShowing()) {
            passwordDialog = createPasswordDialog(new PasswordListener() {

                @Override
                public void onPasswordEntered(String pass) {
                    if (!StringUtils.isEmpty(pass)) {
                        if (!StringUtils.isEmpty(password) && password.equals(pass)) {
                            state = 3;
                            showToast(R.string.info_password_change_success);
                            AppPreferences.setConnectionPass(SyrevioRemoteActivity.this, pass);
                        } else {
                            showToast(R.string.info_password_input_fail);
                            askPassword();
                        }
                    } else {
                        showToast(R.string.info_password_input_empty);
                        askPassword();
                    }
                }
            });

            passwordDialog.show();
        }
    }

    /**
     * Updates the track and library favourites, then redraws the three browsing adapters so their
     * favourite marks change. The favourites are saved on TaskQueue, and any exception is printed
     * and swallowed.
     */
    public void setFavorite(Track track, boolean isFavorite) {
        try {
            track.setFavorite(isFavorite);

            if (isFavorite) {
                dataManager.addFavorite(track);
                showToastMessage(String.format(getString(R.string.info_add_favorite_song_message), track.title));
            } else {
                dataManager.removeFavorite(track);
                showToastMessage(String.format(getString(R.string.info_remove_favorite_song_message), track.title));
            }

            GenreSongAdapter genreAdapter = (GenreSongAdapter) genreList.getExpandableListAdapter();
            if (genreAdapter != null) {
                genreAdapter.notifyDataSetChanged();
            }
            SongAdapter adapter = (SongAdapter) songList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            SingerSongAdapter singerAdapter = (SingerSongAdapter) singerList.getExpandableListAdapter();
            if (singerAdapter != null) {
                singerAdapter.notifyDataSetChanged();
            }
            TaskQueue.getInstance().enqueue(new Callback() {

                @Override
                public void run() {
                    if (dataManager != null) {
                        dataManager.saveFavorites(SyrevioRemoteActivity.this);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Slides the remote layout out to the left, then the update layout in from the right, showing
     * the back button and running the task at the end. If the remote layout is already hidden the
     * task runs at once; if a swap is already animating, the task is dropped.
     */
    private void showUpdateLayout(final Callback task) {
        if (remoteLayout.getVisibility() == View.VISIBLE) {
            if (!animating) {
                animating = true;
                final Animation out = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_left);
                final Animation in = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_right);

                searchInput.setVisibility(View.INVISIBLE);
                searchIcon.setVisibility(View.INVISIBLE);

                out.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        remoteLayout.setVisibility(View.GONE);
                        updateLayout.setVisibility(View.VISIBLE);
                        updateLayout.startAnimation(in);
                    }
                });

                in.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        animating = false;
                        backButton.setVisibility(View.VISIBLE);
                        if (task != null) {
                            task.run();
                        }
                    }
                });

                remoteLayout.startAnimation(out);
            }
        } else {
            if (task != null) {
                task.run();
            }
        }
    }

    /**
     * Reverse of showUpdateLayout. The task runs only after the slide back, so when the update
     * screen is not visible, or a swap is animating, the task (usually resetUpdateView) does not
     * run.
     */
    private void hideUpdateLayout(final Callback task) {
        if (updateLayout.getVisibility() == View.VISIBLE) {
            if (!animating) {
                animating = true;
                backButton.setVisibility(View.GONE);
                final Animation in = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_left);
                final Animation out = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_right);

                out.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        updateLayout.setVisibility(View.GONE);
                        remoteLayout.setVisibility(View.VISIBLE);
                        remoteLayout.startAnimation(in);
                    }
                });

                in.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        animating = false;
                        searchInput.setVisibility(View.VISIBLE);
                        searchIcon.setVisibility(View.VISIBLE);
                        if (task != null) {
                            task.run();
                        }
                    }
                });

                updateLayout.startAnimation(out);
            }
        }
    }

    /**
     * Registered only while paging is on. Reaching the last row shows the footer and starts one
     * load; the footer is hidden again when scrolling away, unless a load is running.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (updateAdapter != null) {
            if (hasMoreUpdates) {
                int count = updateAdapter.getCount();
                if (updateList.getLastVisiblePosition() == count - 1) {
                    showFooter();
                    if (!loadingMore) {
                        loadingMore = true;
                        loadMoreUpdates();
                    }
                } else {
                    if (!loadingMore) {
                        hideFooter();
                    }
                }
            } else {
                hideFooter();
            }
        }
    }

    /**
     * After a one-second delay it asks the adapter for more rows. loadMore's result decides
     * whether the scroll listener stays, and the download-all checkbox is re-synced because new
     * rows may be unselected.
     */
    private void loadMoreUpdates() {
        if (updateAdapter != null) {
            updateHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadingMore = false;
                    hasMoreUpdates = updateAdapter.loadMore(true);
                    if (!hasMoreUpdates) {
                        hideFooter();
                        updateList.setOnScrollListener(null);
                    } else {
                        updateList.setOnScrollListener(SyrevioRemoteActivity.this);
                    }
                    downloadAllCheck.setChecked(updateAdapter.isAllSelected());
                }
            }, 1000);
        }
    }

    private void showFooter() {
        if (footerView.getVisibility() != View.VISIBLE) {
            footerView.setVisibility(View.VISIBLE);
        }
    }

    private void hideFooter() {
        if (footerView.getVisibility() == View.VISIBLE) {
            footerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Prefers the scan screen when a back camera exists and settings otherwise. Either one
     * receives any pending pairing value, and this activity finishes.
     */
    public void openScanOrSettings() {
        if (MediaUtils.checkCameraHardware(this) && MediaUtils.hasBackCamera()) {
            Intent intent = new Intent(SyrevioRemoteActivity.this, ScanActivity.class);
            intent.putExtra("startFrom", "remote");
            if (!StringUtils.isEmpty(randomPass)) {
                intent.putExtra("randomPass", randomPass);
            }
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(SyrevioRemoteActivity.this, SettingsActivity.class);
            intent.putExtra("startFrom", "remote");
            if (!StringUtils.isEmpty(randomPass)) {
                intent.putExtra("randomPass", randomPass);
            }
            startActivity(intent);
            finish();
        }
    }

    /**
     * Returns true only when it has just shown a new "connect to box" dialog, which happens when
     * the socket is down and the library is using its bundled assets. List group clicks use this
     * result to consume the click.
     */
    public boolean checkConnectedToBox() {
        boolean ret = false;
        if (!isSocketConnected() && dataManager.isUsingAssets()) {
            if (connectDialog == null || !connectDialog.isShowing()) {
                connectDialog = createMessageDialog(R.string.info_connect_tobox, null);
                connectDialog.show();
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Releases the particles for good and resets the keyword searcher.
     */
    @Override
    public void releaseResources() {
        stopParticles(true);
        if (keywordSearcher != null) {
            keywordSearcher.reset(true);
        }
    }

    /**
     * Set by connectSocket and cleared by disconnectSocket; null while disconnected.
     */
    private SocketConnector socketClient;
}
