/*
 * Lets the user pick the box the remote connects to. The top category shows the stored box name
 * and IP. The lower category is rebuilt from a DeviceScanner each time it reports devices.
 * onResume builds a fresh preference screen, and building it starts a new scan; a scan error
 * discards the scanner, and a Handler message starts a new one 1.5 s later. Choosing a box writes
 * its IP, name and, if it is protected, its password into AppPreferences. The Done and Hotspot
 * buttons and the Back key then move on through goNext, which decides the next screen from the
 * startFrom extra.
 */
package com.syrevio.karaoke.remote.phone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.app.common.util.Callback;
import com.app.util.Logger;
import com.app.util.StringUtils;
import com.syrevio.karaoke.callback.MainTabs;
import com.syrevio.karaoke.controller.SongLibrary;
import com.syrevio.karaoke.settings.AppPreferences;
import com.syrevio.net.client.DeviceScanner;
import com.syrevio.net.client.DeviceScanner.DeviceInfo;
import com.syrevio.net.client.DeviceScanner.ScanListener;

import java.util.ArrayList;

/**
 * Acts both as the connection picker at first start and as a settings page opened from other
 * screens; startFrom tells the two apart.
 */
public class SettingsActivity extends PreferenceActivity implements MainTabs{
    public static final String TAG = SettingsActivity.class.getSimpleName();
    public Typeface mediumFont;
    public Typeface lightFont;
    public Typeface heavyFont;
    private PreferenceCategory connectionListCategory;
    private Preference currentConnectionPref;
    /**
     * Replaced in onCreate by the "startFrom" extra, which is null when that extra is absent.
     * Empty or "splash" makes Back ask before quitting, and goNext opens the remote screen only
     * for empty, "splash", "remote" or "scan".
     */
    private String startFrom = "";
    protected String sdcardPath;
    /**
     * From the "randomPass" extra. It is copied into AppPreferences.setRandom only when Done,
     * Hotspot or a correct password entry commits a choice. When it is empty, goNext passes
     * "setting" as the remote screen's startFrom.
     */
    private String randomPass;
    /**
     * Only the newest scanner keeps a listener. loadConnections and onDestroy detach and stop the
     * current one, so results from an old scan cannot rebuild the list.
     */
    private DeviceScanner connectionScanner;
    /**
     * Any message posted here reruns loadConnections. onError posts a delayed message to restart
     * scanning, and onDestroy removes any still pending.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            loadConnections();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The medium face styles the three buttons; the light and heavy faces are public for other
        // code to read.
        this.mediumFont = Typeface.createFromAsset(getAssets(), "fonts/Elle Futura-Medium_0.otf");
        this.lightFont = Typeface.createFromAsset(getAssets(), "fonts/Elle Futura-Light_0.otf");
        this.heavyFont = Typeface.createFromAsset(getAssets(), "fonts/Elle Futura-Heavy_0.otf");
        Intent intent = getIntent();
        if (intent != null) {
            // If the intent is null, startFrom keeps "" and randomPass stays null.
            startFrom = intent.getStringExtra("startFrom");
            randomPass = intent.getStringExtra("randomPass");
        }

        setContentView(R.layout.activity_settings);
        Button btnDone = findViewById(R.id.buttonDone);
        Button btnWifi = findViewById(R.id.buttonWifi);
        Button btnHotspot = findViewById(R.id.buttonHosport);

        btnDone.setTypeface(mediumFont);
        btnWifi.setTypeface(mediumFont);
        btnHotspot.setTypeface(mediumFont);

        // Done keeps whatever connection is already stored and only commits randomPass before
        // moving on.
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!StringUtils.isEmpty(randomPass)) {
                    AppPreferences.setRandom(SettingsActivity.this, randomPass);

                }
                goNext();
            }
        });
        btnWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent setting = new Intent("android.settings.WIFI_SETTINGS");
                startActivity(setting);
            }
        });
        btnHotspot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skips the scanned list and stores a fixed address under the name "Hotspot"; the
                // stored connection password is left as it was. currentConnectionPref is created
                // in buildScreen, called from onResume, so it exists once the screen is showing.
                currentConnectionPref.setTitle("Hotspot");
                currentConnectionPref.setSummary("192.168.43.1");
                AppPreferences.setDefaultBoxIp(SettingsActivity.this, "192.168.43.1");
                AppPreferences.setBoxName(SettingsActivity.this, "Hotspot");
                if (!StringUtils.isEmpty(randomPass)) {
                    AppPreferences.setRandom(SettingsActivity.this, randomPass);

                }
                goNext();
            }
        });

        sdcardPath = Environment.getExternalStorageDirectory()
                .getAbsolutePath();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Building in onResume rather than onCreate re-reads the stored connection each time the
        // user returns, for example from Wi-Fi settings, and restarts scanning with the new
        // screen.
        PreferenceScreen screen = buildScreen();
        setPreferenceScreen(screen);
    }

    protected void showToast(int msgId) {
        showToast(getString(msgId));
    }

    protected void showToast(String msg) {
        Toast t = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        t.setGravity(Gravity.CENTER, 0, 0);
        t.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // Back is always consumed. With no origin or from the splash it asks before quitting;
        // otherwise it moves on like Done, but without saving randomPass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (StringUtils.isEmpty(startFrom) || startFrom.equals("splash")) {
                showExitDialog();
            } else {
                goNext();
            }
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
    /**
     * Yes releases the SongLibrary singleton and then finishes; No only closes the dialog.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
        builder.setTitle(R.string.title_confirm);
        builder.setIcon(R.drawable.icon);

        builder.setMessage(R.string.info_close_app);
        builder.setTitle(R.string.title_confirm);


        // Set the alert dialog yes button click listener
        builder.setPositiveButton(R.string.title_yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(
                            DialogInterface dialog, int whichButton) {
                        SongLibrary.getInstance().release();
                        SettingsActivity.this.finish();
                    }
                });

        // Set the alert dialog no button click listener
        builder.setNegativeButton(R.string.title_no,
                new DialogInterface.OnClickListener() {
                    public void onClick(
                            DialogInterface dialog, int whichButton) {
                    }
                });

        // Display the alert dialog on interface
        builder.create().show();
    }

    /**
     * Builds two categories. The current-connection entry is disabled, so it only displays
     * information. It falls back to the "no connection" texts when either the stored IP or the
     * stored name is empty.
     */
    private PreferenceScreen buildScreen() {
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);

        PreferenceCategory current = new PreferenceCategory(this);
        current.setTitle(R.string.title_current_connection);
        screen.addPreference(current);

        currentConnectionPref = new Preference(this);
        currentConnectionPref.setEnabled(false);
        String ip = AppPreferences.getDefaultBoxIp(this);
        String name = AppPreferences.getBoxName(this);
        if (StringUtils.isEmpty(ip) || StringUtils.isEmpty(name)) {
            currentConnectionPref.setTitle(R.string.title_no_connection);
            currentConnectionPref.setSummary(R.string.title_select_connection);
        } else {
            currentConnectionPref.setTitle(name);
            currentConnectionPref.setSummary(ip);

        }
        current.addPreference(currentConnectionPref);

        // add connection list category
        connectionListCategory = new PreferenceCategory(this);
        connectionListCategory.setTitle(R.string.title_list_connections);
        screen.addPreference(connectionListCategory);

        // Called after the category is attached to the screen, so the scan's updates have a
        // target.
        loadConnections();

        return screen;
    }

    /**
     * Replaces any running scanner with a new one. Device updates are applied on the UI thread,
     * because the listener may be called from another thread. Errors schedule a retry through
     * refreshHandler.
     */
    private void loadConnections() {
        if (connectionScanner != null) {
            connectionScanner.setListener(null);
            connectionScanner.stop();
        }
        connectionScanner = new DeviceScanner();
        connectionScanner.setListener(new ScanListener() {

            @Override
            public void onDevicesUpdated(final ArrayList<DeviceInfo> devices) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Each update rebuilds the list from scratch, so devices missing from the
                        // latest report drop out. An empty report leaves the category empty.
                        connectionListCategory.removeAll();
                        int devicesLengh = devices.size();
                        if (devicesLengh != 0) {
                            for (int i = 0; i < devicesLengh; i++) {
                                final DeviceInfo info = devices.get(i);
                                //add preference
                                try {
                                    String deviceName = info.name;
                                    if (!StringUtils.isEmpty(deviceName)) {
                                        // name, unused part and optional password are joined by "1----1"
                                        final String[] fields = deviceName.split("1----1");
                                        // A name without the separator splits into one part and is
                                        // skipped. For example, "Living1----1x1----1abc" gives
                                        // title "Living" and password "abc", while "Living1----1x"
                                        // gives title "Living" and no password.
                                        if (fields != null && fields.length >= 2) {
                                            final String title = fields[0];
                                            String pass = "";
                                            if (fields.length == 3) {
                                                pass = fields[2];
                                            }

                                            final Preference pref = new Preference(SettingsActivity.this);
                                            pref.setTitle(title);
                                            pref.setSummary(info.address);

                                            String currentIP = AppPreferences.getDefaultBoxIp(SettingsActivity.this);
                                            String currentPass = AppPreferences.getConnectionPass(SettingsActivity.this);
                                            // When this device is the stored box, its entry and
                                            // the top entry show the connection state. With a real
                                            // password, the advertised password is compared with
                                            // the stored one. A match, or "$$", disables the entry
                                            // so it cannot be picked again. A mismatch leaves it
                                            // enabled so the password can be entered again. With
                                            // no password part, only the top title is updated.
                                            if (!StringUtils.isEmpty(currentIP) && currentIP.equals(info.address)) {
                                                currentConnectionPref.setTitle(title);
                                                if (!StringUtils.isEmpty(pass) && !pass.equals("$$")) {
                                                    if (currentPass.equals(pass)) {
                                                        pref.setSummary(info.address + " (" + getString(R.string.info_box_connected) + ")");
                                                        currentConnectionPref.setSummary(info.address);
                                                        pref.setEnabled(false);
                                                    } else {
                                                        pref.setSummary(info.address + " (" + getString(R.string.info_box_connected_wrong_pass) + ")");
                                                        currentConnectionPref.setSummary(info.address + " (" + getString(R.string.info_box_connected_wrong_pass1) + ")");
                                                        pref.setEnabled(true);
                                                    }
                                                } else if (pass != null && pass.equals("$$")) {
                                                    pref.setSummary(info.address + " (" + getString(R.string.info_box_connected) + ")");
                                                    currentConnectionPref.setSummary(info.address);
                                                    pref.setEnabled(false);
                                                }
                                            }
                                            // Devices with at least three parts either ask for the
                                            // password or, for "$$", switch straight away.
                                            // Two-part names cannot be selected and show the
                                            // version warning instead.
                                            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                                                @Override
                                                public boolean onPreferenceClick(Preference preference) {
                                                    if (fields.length >= 3) {
                                                        String pass = fields[2];
                                                        Logger.error(TAG, "==================>password BOX received");
                                                        if (!pass.equals("$$")) {
                                                            // The preferences are written only after the typed
                                                            // text equals the password the device advertised.
                                                            showPasswordDialog(pass, new Callback() {

                                                                @Override
                                                                public void onSuccess() {
                                                                    currentConnectionPref.setTitle(title);
                                                                    currentConnectionPref.setSummary(info.address);
                                                                    AppPreferences.setDefaultBoxIp(SettingsActivity.this, info.address);
                                                                    AppPreferences.setBoxName(SettingsActivity.this, title);
                                                                    AppPreferences.setConnectionPass(SettingsActivity.this, pass);

                                                                    if (!StringUtils.isEmpty(randomPass)) {
                                                                        AppPreferences.setRandom(SettingsActivity.this, randomPass);
                                                                    }
                                                                }
                                                            });
                                                        } else {
                                                            // The "$$" path stores the address and name but
                                                            // leaves both the stored connection password and
                                                            // randomPass unchanged.
                                                            currentConnectionPref.setTitle(title);
                                                            currentConnectionPref.setSummary(info.address);
                                                            AppPreferences.setDefaultBoxIp(SettingsActivity.this, info.address);
                                                            AppPreferences.setBoxName(SettingsActivity.this, title);
                                                        }
                                                    } else {
                                                        showVersionErrorDialog();
                                                    }

                                                    return true;
                                                }
                                            });
                                            connectionListCategory.addPreference(pref);
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public void onError(Exception ex) {
                if (connectionScanner != null) {
                    try {
                        connectionScanner.stop();
                        connectionScanner.setListener(null);
                        connectionScanner = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // now, start again
                refreshHandler.sendEmptyMessageDelayed(0, 1500);
            }
        });
        connectionScanner.start();
    }

    /**
     * The Back key is swallowed, so the warning can only be closed with its button.
     */
    private void showVersionErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(getString(R.string.title_warning));
        builder.setMessage(R.string.info_version_error);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });
        builder.setPositiveButton(getString(R.string.title_yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });
        builder.create().show();

    }

    /**
     * Compares the typed text with the expected password. Empty input and a mismatch each show a
     * toast and skip the callback. Tapping outside or pressing Back cannot dismiss the dialog,
     * only its two buttons can.
     */
    private void showPasswordDialog(final String password, final Callback callback) {
        final EditText inputText = new EditText(this);
        inputText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.info_password_input)).setView(inputText)
                .setPositiveButton(getString(R.string.title_ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        String pass = inputText.getText().toString();
                        if (!StringUtils.isEmpty(pass)) {
                            if (password.equals(pass)) {
                                if (callback != null) {
                                    callback.onSuccess();
                                }
                            } else {
                                showToast(R.string.info_password_input_fail);
                            }
                        } else {
                            showToast(R.string.info_password_input_empty);
                        }
                    }
                })
                .setNegativeButton(getString(R.string.title_cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {

                    }
                }).create();

        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * For the listed origins, including none, it opens the remote screen. Any other origin simply
     * finishes, returning to the screen that started this one.
     */
    private void goNext(){
        if (StringUtils.isEmpty(startFrom) || startFrom.equals("splash") || startFrom.equals("remote") || startFrom.equals("scan")) {
            Intent intent = new Intent(this, SyrevioRemoteActivity.class);
            if (StringUtils.isEmpty(randomPass)) {
                intent.putExtra("startFrom", "setting");
            }
            startActivity(intent);
        }
        finish();
    }

    /**
     * Detaches and stops the scanner and removes pending restart messages, so no scan update or
     * retry runs after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        try {
            if (connectionScanner != null) {
                connectionScanner.setListener(null);
                connectionScanner.stop();
            }
            refreshHandler.removeCallbacksAndMessages(null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }
}
