/*
 * Builds a one-category settings screen with two checkboxes on every resume and saves their
 * changes through AppPreferences. Toggling hidden songs also runs a CallbackTask whose start,
 * background and finish steps call onTaskStart, onBackground and onFinish. These show a blocking
 * progress dialog, refilter SongLibrary and hide the dialog. The dialog is created once in
 * onCreate and dismissed again in onDestroy.
 */
package com.syrevio.karaoke.remote.phone;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;

import com.app.util.CallbackTask;
import com.app.util.TaskCallback;
import com.syrevio.karaoke.callback.MainTabs;
import com.syrevio.karaoke.controller.SongLibrary;
import com.syrevio.karaoke.settings.AppPreferences;

/**
 * Builds the settings screen in code and runs the background song refilter through its own task
 * methods.
 */
public class SettingOptionActivity extends PreferenceActivity implements MainTabs{
	public static final String TAG = SettingOptionActivity.class.getSimpleName();
	
	/**
	 * Read once in onCreate and used as the checkbox states each time the screen is rebuilt.
	 */
	private boolean effectEnabled;
	private boolean hiddenSongEnabled;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initProgressDialog();
		this.hiddenSongEnabled = AppPreferences.isHiddenSong(this);
		this.effectEnabled = AppPreferences.isEffect(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The whole screen is replaced on each resume.
		setPreferenceScreen(buildPreferenceScreen());
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
			// The activity finishes on the back press, and the event still goes to super.
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}


	private PreferenceScreen buildPreferenceScreen() {
		PreferenceManager preferenceManager = getPreferenceManager();
		PreferenceScreen preferenceScreen = preferenceManager.createPreferenceScreen(this);

		// Create the "Settings" preference category.
		PreferenceCategory settingsCategory = new PreferenceCategory(this);
		settingsCategory.setTitle(R.string.title_settings);
		preferenceScreen.addPreference(settingsCategory);
		
		CheckBoxPreference hiddenSongPref = new CheckBoxPreference(this);
		hiddenSongPref.setTitle(R.string.title_active_hidden_songs);
		hiddenSongPref.setKey("hiddenSong");
		hiddenSongPref.setChecked(this.hiddenSongEnabled);
		hiddenSongPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// newValue holds the checkbox's new Boolean; parsing its text gives the same
				// value.
				boolean hiddenSong = Boolean.parseBoolean(newValue.toString());
				// Saved before the task starts so that onBackground reads the new value from
				// AppPreferences.
				AppPreferences.setHiddenSong(SettingOptionActivity.this, hiddenSong);
				new CallbackTask(new TaskCallback() {
					@Override
					public void onStart() {
						onTaskStart();
					}

					@Override
					public void onBackground() {
						SettingOptionActivity.this.onBackground();
					}

					@Override
					public void onFinish() {
						SettingOptionActivity.this.onFinish();
					}
				}).execute();
				// Returning true lets the checkbox take the new state.
				return true;
			}
		});
		
		CheckBoxPreference effectPref = new CheckBoxPreference(this);
		effectPref.setTitle(R.string.title_active_effect);
		effectPref.setKey("effect");
		effectPref.setChecked(this.effectEnabled);
		effectPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean effect = Boolean.parseBoolean(newValue.toString());
				AppPreferences.setEffect(SettingOptionActivity.this, effect);
				return true;
			}
		});
		
		settingsCategory.addPreference(hiddenSongPref);
		settingsCategory.addPreference(effectPref);
		
		return preferenceScreen;
	}

	public void onTaskStart() {
		showProgress();
	}

	public void onBackground() {
		// Called from the task's background step; the filter uses the stored hidden-songs value,
		// not the one captured in onCreate.
		SongLibrary.getInstance().filterVisibleSongs(AppPreferences.isHiddenSong(this));
	}

	public void onFinish() {
		hideProgress();
	}

	private void initProgressDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		// Not cancelable, and the key listener swallows back, so the user cannot dismiss the
		// dialog while the refilter runs.
		progressDialog.setCancelable(false);
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return true;
				}
				return false;
			}
		});
	}

	public void showProgress() {
		if (progressDialog != null) {
			progressDialog.setMessage("Loading");
			progressDialog.show();
		}
	}

	public void hideProgress() {
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	@Override
	protected void onDestroy() {
		// Dismisses a dialog that is still showing before the activity goes away.
		hideProgress();
		super.onDestroy();
	}
}
