/*
 * Startup screen. It requests storage and camera permissions, plays a logo animation, and checks
 * that the system font scale is between 1.0 and 1.2. It then waits for external storage, loads
 * song data in the background, and opens the next screen. The flags initStarted, animationEnded
 * and paused carry this sequence across permission callbacks and onResume. A font-scale failure
 * sends the user to system settings, and onResume picks the flow up again on return. The next
 * screen is the scan screen on devices with a back camera; otherwise it is settings or the remote,
 * depending on whether a box IP is stored.
 */
package com.syrevio.karaoke.remote.phone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.app.util.AndroidUtils;
import com.app.common.util.Callback;
import com.app.util.CallbackTask;
import com.app.util.FileUtils;
import com.app.util.Logger;
import com.app.util.StringUtils;
import com.app.util.TaskCallback;
import com.syrevio.karaoke.callback.MainTabs;
import com.syrevio.karaoke.camera.scan.MediaUtils;
import com.syrevio.karaoke.controller.SongLibrary;
import com.syrevio.karaoke.controller.SongLibrary.ProgressListener;
import com.syrevio.karaoke.controller.SongParser;
import com.syrevio.karaoke.model.Item;
import com.syrevio.karaoke.settings.AppPreferences;
import com.syrevio.karaoke.view.CircularProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class SplashActivity extends DBFragmentActivity implements MainTabs {

  public static final String TAG = SplashActivity.class.getSimpleName();
  private Handler handler = new Handler();
  /**
   * Back does nothing until the storage wait gives up or the font-scale dialog is confirmed.
   */
  private boolean exitOnBack = false;
  /**
   * Set before the storage check starts. It is cleared again only when the storage wait gives up,
   * so a later resume can retry.
   */
  private boolean initStarted;
  private boolean animationEnded;
  private boolean paused;
  private CircularProgressBar progressBar;
  private TextView percentText;
  private TextView versionText;
  private TextView copyrightText;
  /**
   * Counts storage checks. After 50 failed checks the next call gives up and resets the count.
   */
  private int retryCount;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_splash);

    progressBar = findViewById(R.id.progressBar1);
    percentText = findViewById(R.id.tv_percent);
    versionText = findViewById(R.id.tv_version);
    copyrightText = findViewById(R.id.tv_copyright);

    percentText.setTypeface(this.typefaceMedium);
    versionText.setTypeface(this.typefaceMedium);
    copyrightText.setTypeface(this.typefaceMedium);

    // Screens narrower than 720 pixels set the lower-device flag; nothing here clears it.
    if (getScreenWidth() < 720) {
      AppPreferences.setLowerDevice(this, true);
    }
    // Launch counter capped at 10: a stored 9 becomes 10, and a stored 10 stays 10.
    int count = AppPreferences.getCount(this);
    if (count < 10) {
      count++;
        AppPreferences.setCount(this, count);
    }

    versionText.setText(String.format(getString(R.string.info_version_format), AndroidUtils.getAppVersionName(this)));

    checkPermissions(false);
  }

  /**
   * On API 23 and later, the flow continues in onRequestPermissionsResult. Older versions continue
   * directly: the first call plays the animation, and a call from onResume goes straight to the
   * storage check.
   */
  private void checkPermissions(boolean fromResume) {
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	  requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"}, 90);
	} else {
	  if (!fromResume) {
		playLogoAnimation();
	  } else {
		paused = false;
		checkSdcardAndLoad();
	  }
	}
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	// The same request code, 90, is used in checkPermissions. Any denied permission closes the
	// splash. If every permission is granted and the animation has not finished, the animation
	// plays. Otherwise, including an empty result array, the storage check starts.
	if (requestCode == 90) {
	  boolean granted = false;
	  for (int grantResult : grantResults) {
		if (grantResult == PackageManager.PERMISSION_GRANTED) granted = true;
		else {
		  finish();
		  return;
		}
	  }
	  if (granted && !animationEnded) playLogoAnimation();
	  else {
		paused = false;
		checkSdcardAndLoad();
	  }

	}
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Acts only when the activity is coming back after the animation ended, for example returning
    // from system settings after the font-scale dialog. initStarted is still false in that case,
    // so the scale is checked again and loading can start.
    if (paused) {
      if (animationEnded) {
        float fontScale = getResources().getConfiguration().fontScale;
          if (fontScale < 1.0f || fontScale > 1.2f) {
              showFontScaleError();
          } else {
              if (!initStarted) {
                  initStarted = true;
                  checkPermissions(true);
            }
          }
      }
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    paused = true;
  }

  private void playLogoAnimation() {
    Animation anim = AnimationUtils.loadAnimation(this, R.anim.logo_slide_down);
    anim.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.bounce_interpolator));
    anim.setDuration(1500);
    anim.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        // Guards the end callback so its checks run only once.
        if (!animationEnded) {
          animationEnded = true;
          float fontScale = getResources().getConfiguration().fontScale;
          Log.d(TAG, "======================>fontScale=" + fontScale);
          if (fontScale < 1.0f || fontScale > 1.2f) {
            showFontScaleError();
          } else {
            progressBar.setVisibility(View.VISIBLE);
            if (!initStarted) {
              initStarted = true;
              checkSdcardAndLoad();
            }
          }
        }
      }
    });

    View logoView = findViewById(R.id.splash_logo);
    logoView.startAnimation(anim);
  }

  /**
   * The background step parses the bundled asset into items, fills SongLibrary, copies singers and
   * loads the data while reporting progress. The finish step resets the library when loadData
   * returned false, then always opens the next screen.
   */
  public void loadData() {
    new CallbackTask(new TaskCallback() {
      private boolean dataLoaded;

      @Override
      public void onStart() {
        progressBar.setVisibility(View.VISIBLE);
        percentText.setVisibility(View.VISIBLE);
        percentText.setText(getString(R.string.info_wait));
      }

      @Override
      public void onBackground() {

		String dat = FileUtils.readAssetText(SplashActivity.this, "particle.dat");
        ArrayList<Item> items = SongParser.parsePoints(dat);
        // A null or empty parse result leaves the library's items unchanged.
        if (items != null && items.size() > 0) {
          SongLibrary.getInstance().setItems(items);
        }

        SongLibrary.getInstance().attachActivity(SplashActivity.this);
        SongLibrary.getInstance().prepareData(SplashActivity.this);
		SongLibrary.getInstance().copySingers(SplashActivity.this, new Callback() {
          @Override
          public void onSuccess() {
            setProgressText(getString(R.string.info_copy_singer));
          }
        });

        setProgressText(String.format(getString(R.string.format_loading), "0%"));
        dataLoaded = SongLibrary.getInstance().loadData(new ProgressListener() {
          @Override
          public void onProgress(int percent) {
            setProgressText(String.format(getString(R.string.format_loading), String.valueOf(percent) + "%"));
          }
        });
      }

      @Override
      public void onFinish() {
        progressBar.setVisibility(View.INVISIBLE);
        percentText.setVisibility(View.INVISIBLE);
          if (!dataLoaded) {
              SongLibrary.getInstance().reset();
          }
        openNextScreen();
      }
    }).execute();
  }

  /**
   * Progress callbacks arrive on the background thread, so the text change is posted to the UI
   * thread.
   */
  private void setProgressText(final String text) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        percentText.setText(text);
      }
    });
  }

  private void openNextScreen() {
    // The next screen needs both camera hardware and a back camera; without a stored box IP the
    // settings screen opens so one can be chosen.
    boolean hasCamera = MediaUtils.checkCameraHardware(this) && MediaUtils.hasBackCamera();
    if (hasCamera) {
        startActivity(new Intent(this, ScanActivity.class));
    } else {
        if (StringUtils.isEmpty(AppPreferences.getDefaultBoxIp(this))) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else {
          startActivity(new Intent(this, SyrevioRemoteActivity.class));
        }
    }
    finish();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean ret = false;
    // Back is always consumed, and it shows the exit dialog only after exitOnBack has been set.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
        if (exitOnBack) {
            showExitDialog();
        }
      ret = true;
    } else {
      ret = super.onKeyDown(keyCode, event);
    }
    return ret;
  }

  /**
   * Each call counts one attempt and checks storage 1 s later. If storage is not mounted, the
   * check calls this method again. After 50 unmounted checks, about 50 s, the 51st call shows a
   * toast, enables exit on Back, clears initStarted and resets the count.
   */
  private void checkSdcardAndLoad() {
	retryCount++;
	if (retryCount > 50) {
	  Toast.makeText(this, R.string.info_sdcard_error, Toast.LENGTH_LONG).show();
	  exitOnBack = true;
	  initStarted = false;
	  retryCount = 0;
	  return;
	}

	Runnable task = new Runnable() {
	  @Override
	  public void run() {
		Logger.error(SplashActivity.TAG, "============>hasSdcard=" + AndroidUtils.isExternalStorageMounted());
		if (AndroidUtils.isExternalStorageMounted()) {
			// Makes sure a folder named after the package exists at the storage root before
			// loading.
			File folder = new File(Environment.getExternalStorageDirectory(), getPackageName());
          if (!folder.exists()) {
            folder.mkdirs();
          }
				loadData();
		  } else {
			checkSdcardAndLoad();
		  }
		}
	  };
	  handler.postDelayed(task, 1000);
  }

  @Override
  protected void onDestroy() {
    // Removes pending storage checks so none runs after the activity is destroyed.
    handler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  private void showExitDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
    builder.setTitle(R.string.title_confirm);
    builder.setIcon(R.drawable.icon);

    builder.setMessage(R.string.info_close_app);
    builder.setTitle(R.string.title_confirm);

    // Set the alert dialog yes button click listener
    builder.setPositiveButton(R.string.title_yes,
        new DialogInterface.OnClickListener() {
          public void onClick(
              DialogInterface dialog, int whichButton) {
            SplashActivity.this.finish();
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
   * OK enables exit on Back and opens system settings. Leaving sets paused, so onResume checks the
   * scale again when the user returns.
   */
  private void showFontScaleError() {
    String title = getString(R.string.title_infomation).toUpperCase(Locale.getDefault());
    new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setTitle(title)
		.setMessage(R.string.info_scale_font_error)
		.setPositiveButton(R.string.title_ok, new DialogInterface.OnClickListener() {

		  @Override
		  public void onClick(DialogInterface dialog, int which) {
			exitOnBack = true;
			Intent setting = new Intent(android.provider.Settings.ACTION_SETTINGS);
			startActivity(setting);
		  }
		})
		.create().show();
  }
}
