/*
 * Provides a shared base activity for the phone remote screens. It sets up the image loader and
 * two display-option presets in onCreate, and keeps an ordered list of selected tracks that
 * subclasses edit through add, insert, move and remove helpers. It also builds the app's common
 * dialogs. Updates run in a fixed chain: checkForUpdate, showUpdatePrompt, startUpdateDownload,
 * then extractHotMusicZip, which reloads the SongLibrary playlist and calls the caller's
 * DoneListener. Subclasses must implement releaseResources, which the exit dialog calls before
 * releasing SongLibrary and finishing.
 */
package com.syrevio.karaoke.remote.phone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;

import com.app.util.AndroidUtils;
import com.app.util.CallbackTask;
import com.app.lib.util.DoneListener;
import com.app.util.FileUtils;
import com.app.util.Logger;
import com.app.util.StringUtils;
import com.app.util.TaskCallback;
import com.app.lib.util.UrlUtils;
import com.syrevio.karaoke.callback.MainTabs;
import com.syrevio.karaoke.controller.SongLibrary;
import com.syrevio.download.services.DownloadTask;
import com.syrevio.download.services.TaskListener;
import com.syrevio.karaoke.model.Album;
import com.syrevio.karaoke.model.Option;
import com.syrevio.karaoke.model.Song;
import com.syrevio.karaoke.model.StatusMessage;
import com.syrevio.karaoke.model.Track;
import com.syrevio.karaoke.settings.AppPreferences;
import com.syrevio.karaoke.update.UpdateChecker;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.L;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;

public abstract class SyrevioParentRemoteActivity extends DBFragmentActivity implements MainTabs
{
	public static final String TAG = SyrevioParentRemoteActivity.class.getSimpleName();
	/**
	 * Holds the running update download so its listener can read progress through this field
	 * rather than the callback argument.
	 */
	private DownloadTask downloadTask;

	public DisplayImageOptions noImageOptions;
	public DisplayImageOptions roundRectOptions;
	/**
	 * Ordered selection of tracks; the helpers below never move or remove position 0, and position
	 * 1 is the slot that insertSong and moveSongToSecond fill. Lookups other than findSong call
	 * entry.key.equals without a null check, so every entry is expected to have a non-null key.
	 */
	public ArrayList<Track> selectedEntries = new ArrayList<Track>();
	public String genresKey;
	public String singersKey;

	/**
	 * Loaded once in onCreate and reused by both fly-in animations to shake the target container
	 * when a flight ends.
	 */
	private Animation shakeAnimation;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		genresKey = "genres";
		singersKey = "singers";
		shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);

		// Caps decoded images at 400 by 400 pixels for both the memory and disk caches, so larger
		// artwork is scaled down before caching.
		final int height = 400;
		final int width = 400;
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(SyrevioParentRemoteActivity.this)
				.memoryCacheExtraOptions(width, height)
				.diskCacheExtraOptions(width, height, null)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheSize(70 * 1024 * 1024) // 70 Mb
				.tasksProcessingOrder(QueueProcessingType.FIFO).writeDebugLogs().build();

		ImageLoader.getInstance().init(config);

		// Both presets cache in memory and on disk and honour EXIF orientation; they differ only
		// in the placeholder drawable shown while loading.
		noImageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.noimage)
				.resetViewBeforeLoading(false).cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true).build();

		roundRectOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.round_rect_alpha)
				.resetViewBeforeLoading(false).cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true).build();

		L.disableLogging();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
		// Only dialog id 3 is handled; any other id returns null.
		case 3:
			dialog = new InfoDialog(SyrevioParentRemoteActivity.this);
			break;
		}

		return dialog;
	}

	/**
	 * Appends the track unless a track with the same key is already selected, so duplicates by key
	 * are ignored; a null track is logged and skipped.
	 */
	protected void addSong(Track songentry)
	{
		if (songentry == null)
		{
			new Exception(TAG + " addsong :songentry can not null").printStackTrace();
			return;
		}
		if (!isSongSelected(songentry))
			selectedEntries.add(songentry);
	}

	/**
	 * Insert song into index 1 of selected songs
	 * @param songentry	Song
	 */
	protected void insertSong(Track songentry)
	{
		if (songentry == null)
		{
			new Exception(TAG + " insertSong :songentry can not null").printStackTrace();
			return;
		}

		// no song selected yet
		if (selectedEntries.isEmpty())
		{
			selectedEntries.add(songentry);
		}
		else if (!isSecondSongSelected(songentry))
		{
			// A track not yet selected goes straight into slot 1; on a one-element list that means
			// it is appended.
			if (!isSongSelected(songentry))
				insertSongAt(1, songentry);
			else
			{
				// An already-selected track is only moved when it is neither first nor second, so
				// the head entry is never displaced.
				Track first = selectedEntries.get(0);

				Logger.debug(TAG, "mListEntriesSelected: " + selectedEntries.size());

				if (selectedEntries.size() > 1)
				{
					Track second = selectedEntries.get(1);
					if (!songentry.key.equals(first.key) && !songentry.key.equals(second.key))
					{
						// The position is found with indexOf, which relies on Track's equals,
						// while the checks above compare keys.
						int index = selectedEntries.indexOf(songentry);

						if (index >= 0)
						{
							Track song = selectedEntries.remove(index);
							selectedEntries.add(1, song);
						}
					}
				}
			}
		}
	}

	/**
	 * Callers only reach this with a non-empty list; the size check guards the add(index) call,
	 * which would throw on an empty list with index 1.
	 */
	private void insertSongAt(int index, Track songEntry)
	{
		if (selectedEntries.size() > 0)
			selectedEntries.add(index, songEntry);
		else
			selectedEntries.add(songEntry);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Stops the shared image loader's pending tasks and drops the option presets so this
		// activity no longer holds them.
		ImageLoader.getInstance().stop();

		noImageOptions = null;
		roundRectOptions = null;
	}

	/**
	 * Called by the exit dialog's Yes button before SongLibrary is released and the activity
	 * finishes.
	 */
	public abstract void releaseResources();

	public boolean isSongSelected(Track songEntry)
	{
		return isSongIdSelected(songEntry.key);
	}

	/**
	 * Linear scan by key; an empty list returns false.
	 */
	public boolean isSongIdSelected(String songId)
	{
		// Check if the song is among the selected songs
		if (selectedEntries.size() > 0)
		{
			for (Track entry : selectedEntries)
			{
				if (entry.key.equals(songId))
				{
					return true;
				}
			}
		}
		return false;
	}

	public boolean isSecondSongSelected(Track songEntry)
	{
		return isSecondSongIdSelected(songEntry.key);
	}

	/**
	 * Returns true when any entry whose key matches sits at index 1; matches at other positions
	 * are ignored, so for [A, B] only B gives true.
	 */
	public boolean isSecondSongIdSelected(String songId)
	{
		int size = selectedEntries.size();
		if (size > 0)
		{
			for (int i = 0; i < size; i++)
			{
				Track entry = selectedEntries.get(i);
				if (entry.key.equals(songId))
				{
					if (i == 1) return true;
				}
			}
		}

		return false;
	}

	/**
	 * Because the index must be greater than zero, an unknown id (-1) and the first entry (0) are
	 * both left alone; onFinish runs in every case, even when nothing was removed.
	 */
	protected void removeSong(String songId, DoneListener onFinish)
	{
		int index = indexOfSong(songId);
		if (index > 0) selectedEntries.remove(index);

		if (onFinish != null)
		{
			onFinish.onDone();
		}
	}

	public Track findSong(String key)
	{
		// Returns null for a null key or an empty list and skips entries whose key is null, unlike
		// the other lookups.
		if (selectedEntries == null || selectedEntries.size() == 0 || key == null)
			return null;

		int size = selectedEntries.size();
		for (int i = 0; i < size; i++)
		{
			Track entry = selectedEntries.get(i);
			if (entry.key != null && entry.key.equals(key))
			{
				return entry;
			}
		}

		return null;
	}

	/**
	 * Moves the matching track to index 1 only when at least two tracks are selected and it is
	 * neither first nor already second. Example: moving C in [A, B, C, D] gives [A, C, B, D].
	 * onFinish is called whether or not anything moved.
	 */
	protected void moveSongToSecond(String songId, DoneListener onFinish)
	{
		Logger.debug(TAG, "mListEntriesSelected.size(): " + selectedEntries.size());
		// omit moving the first song
		if (selectedEntries.size() > 1 && songId != null)
		{
			if (!songId.equals(selectedEntries.get(0).key) && !songId.equals(selectedEntries.get(1).key))
			{
				int index = indexOfSong(songId);
				if (index > 0)
				{
					Track song = selectedEntries.remove(index);
					selectedEntries.add(1, song);
				}
			}
		}

		if (onFinish != null)
		{
			onFinish.onDone();
		}
	}

	/**
	 * Returns the first position whose key equals the id, or -1 when absent or the list is empty.
	 */
	public int indexOfSong(String songid)
	{
		int index = -1;
		int size = selectedEntries.size();
		if (size > 0)
		{
			for (int i = 0; i < size; i++)
			{
				Track entry = selectedEntries.get(i);
				if (entry.key.equals(songid))
				{
					index = i;
					break;
				}
			}
		}

		return index;
	}

	/**
	 * Flies the end image from the start view's on-screen position to endLocation over 350 ms,
	 * then hides it and shakes the container. end, container and endLocation are not null-checked,
	 * and endLocation must hold x at index 0 and y at index 1.
	 */
	public void animateSongEntry(ImageView start, final ImageView end, final View container, Track songEntry, final int[] endLocation)
	{
		if (start != null && songEntry != null)
		{
			// Track types 3, 4 and 5 choose the movie, audio and MIDI icons; any other type keeps
			// whatever image end already shows.
			if (songEntry.type == 3) end.setImageResource(R.drawable.movie);
			else if (songEntry.type == 4) end.setImageResource(R.drawable.xml_audio);
			else if (songEntry.type == 5) end.setImageResource(R.drawable.midi);
			int[] startedLocation = new int[2];
			start.getLocationOnScreen(startedLocation);
			TranslateAnimation animation = new TranslateAnimation(Animation.ABSOLUTE, startedLocation[0],
					Animation.ABSOLUTE, endLocation[0], Animation.ABSOLUTE, startedLocation[1],
					Animation.ABSOLUTE, endLocation[1]);
			animation.setDuration(350);
			animation.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation arg0)
				{
					// The end view is only visible while the animation runs; it is hidden again in
					// onAnimationEnd.
					end.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation arg0)
				{
				}

				@Override
				public void onAnimationEnd(Animation arg0)
				{
					end.setVisibility(View.INVISIBLE);
					container.startAnimation(shakeAnimation);
				}
			});

			end.startAnimation(animation);
		}
	}

	/**
	 * Same flight as animateSongEntry but for Song objects, whose type codes differ: 2 is movie
	 * and 3 is audio.
	 */
	public void animateMediaEntry(ImageView start, final ImageView end, final View container, Song mediaEntry, final int[] endLocation)
	{
		if (start != null && mediaEntry != null)
		{
			int type = mediaEntry.getType();
			String title = mediaEntry.getTitle();
			if (type == 2)
				end.setImageResource(R.drawable.movie);
			else if (type == 3)
			{
				// Within type 3 a title containing ".mid" or ".MID" picks the MIDI icon, so
				// "Song.mid" shows MIDI and "Song.mp3" shows audio; other types keep the current
				// image.
				if (title != null && (title.contains(".mid") || title.contains(".MID")))
				{
					end.setImageResource(R.drawable.midi);
				}
				else
				{
					end.setImageResource(R.drawable.xml_audio);
				}
			}
			int[] startedLocation = new int[2];
			start.getLocationOnScreen(startedLocation);
			TranslateAnimation animation = new TranslateAnimation(Animation.ABSOLUTE, startedLocation[0],
					Animation.ABSOLUTE, endLocation[0], Animation.ABSOLUTE, startedLocation[1],
					Animation.ABSOLUTE, endLocation[1]);
			animation.setDuration(350);
			animation.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation arg0)
				{
					end.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation arg0)
				{
				}

				@Override
				public void onAnimationEnd(Animation arg0)
				{
					end.setVisibility(View.INVISIBLE);
					container.startAnimation(shakeAnimation);
				}
			});

			end.startAnimation(animation);
		}
	}

	public void showVersionCode()
	{
		String version = AndroidUtils.getAppVersionName(SyrevioParentRemoteActivity.this);
		// No dialog is shown when the version name is empty.
		if (!StringUtils.isEmpty(version))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(SyrevioParentRemoteActivity.this);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setTitle(R.string.menu_option_version_code);
			// The version name is inserted into the info_version format string.
			builder.setMessage(String.format(getString(R.string.info_version), version));
			builder.setPositiveButton(R.string.title_ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int i)
				{
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	public void showExitDialog()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// set title
		alertDialogBuilder.setTitle(R.string.title_confirm);

		alertDialogBuilder.setIcon(R.drawable.icon);
		// set dialog message
		alertDialogBuilder.setMessage(R.string.info_close_app);
		// set title
		alertDialogBuilder.setTitle(R.string.title_confirm);
		alertDialogBuilder.setPositiveButton(R.string.title_yes, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Subclass cleanup runs first, then the shared SongLibrary is released, and only
				// then is the activity finished.
				releaseResources();
				SongLibrary.getInstance().release();
				finish();
			}
		});
		alertDialogBuilder.setNegativeButton(R.string.title_rate_us, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				// Builds the store listing address from this app's package name so the same code
				// works for any package.
				String url = String.format("https://play.google.com/store/apps/details?id=%1$s", getPackageName());
				UrlUtils.open(SyrevioParentRemoteActivity.this, url);
			}
		});

		AlertDialog dialog = alertDialogBuilder.create();
		dialog.show();
	}

	public void showFanPageDialog()
	{
		// show the fan page prompt when the stored counter equals 5
		int count = AppPreferences.getCount(SyrevioParentRemoteActivity.this);
		// The prompt appears only when the stored count is exactly 5, so it shows once as the
		// counter passes that value rather than on every later call.
		if (count == 5)
		{
			String message = getString(R.string.info_like_fanpage);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.title_infomation);
			builder.setMessage(message);
			builder.setTitle(R.string.title_infomation);
			builder.setPositiveButton(R.string.title_visit, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int i)
				{
					// Visiting opens the fan page inside ShowUrlActivity, passing the address
					// under the KEY_URL extra.
					Intent intent = new Intent(SyrevioParentRemoteActivity.this, ShowUrlActivity.class);
					intent.putExtra("KEY_URL", "https://www.facebook.com/ExampleKaraokeFanPage");
					startActivity(intent);
				}
			});
			builder.setNegativeButton(R.string.title_no, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int i)
				{

				}
			});
			builder.create().show();
		}
	}

	/**
	 * Returns the dialog without showing it; the caller must call show.
	 */
	public AlertDialog createMessageDialog(final int messageId, final DoneListener onFinish)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(SyrevioParentRemoteActivity.this);
		builder.setTitle(getString(R.string.title_warning));
		builder.setMessage(messageId);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				// Returning true for the back key consumes it, so together with the non-cancelable
				// flags below the OK button is the only way out.
				return keyCode == KeyEvent.KEYCODE_BACK;
			}
		});
		builder.setPositiveButton(getString(R.string.title_ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// onFinish may be null, in which case OK just closes the dialog.
				if (onFinish != null)
				{
					onFinish.onDone();
				}
			}
		});


		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);

		return dialog;
	}

	public interface ConfirmListener
	{
		void onConfirm();

		void onCancel();
	}

	/**
	 * The icon is set only for a positive resource id, so passing 0 gives a dialog without an
	 * icon; like createMessageDialog it is returned unshown.
	 */
	public AlertDialog createConfirmDialog(final int iconId, final int titleId, final int messageId,
	                                       final ConfirmListener onFinish)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(SyrevioParentRemoteActivity.this);
		if (iconId > 0) builder.setIcon(iconId);
		builder.setTitle(getString(titleId));
		builder.setMessage(messageId);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				// Back is consumed here too, so the user must pick Yes or No, which map to
				// onConfirm and onCancel.
				return keyCode == KeyEvent.KEYCODE_BACK;
			}
		});
		builder.setPositiveButton(getString(R.string.title_yes), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (onFinish != null)
				{
					onFinish.onConfirm();
				}
			}
		});
		builder.setNegativeButton(getString(R.string.title_no), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (onFinish != null)
				{
					onFinish.onCancel();
				}
			}
		});

		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);

		return dialog;
	}

	public interface PasswordListener
	{
		void onPasswordEntered(String pwd);
	}

	/**
	 * Unlike the other builders this one shows the dialog before returning, and onFinish is
	 * required because it is called without a null check.
	 */
	public AlertDialog createPasswordDialog(final PasswordListener onFinish)
	{
		final EditText input = new EditText(this);
		// The text class combined with the password variation makes the field mask its characters.
		input.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.info_password_input))
				.setView(input)
				.setPositiveButton(getString(R.string.title_ok), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// The entered text is passed on as typed, including an empty string when
						// nothing was entered.
						String password = input.getText().toString();
						onFinish.onPasswordEntered(password);
					}
				});
		builder.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				return keyCode == KeyEvent.KEYCODE_BACK;
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();

		// These flags are applied after show; they still take effect on the visible dialog.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);

		return dialog;
	}

	/**
	 * Deletes the plain files directly inside the datas folder under storagePath, which is
	 * inherited from the parent activity; a failed delete is logged and the loop continues.
	 */
	public void clearDataFiles()
	{
		final String path = storagePath + "/" + getPackageName() + "/datas";
		File DataDirectory = new File(path);

		if (DataDirectory.exists() && DataDirectory.isDirectory())
		{
			File[] files = DataDirectory.listFiles();
			if (files != null && files.length > 0)
			{
				for (File file : files)
				{
					try
					{
						boolean b = file.delete();
						Logger.error(TAG, "===================>delete b=" + b);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

				}
			}
		}
	}

	/**
	 * Returns true only when the app folder and its datas subfolder already exist and contain
	 * list_singers.dat, list_genres.dat and at least one file whose name starts with "lists".
	 * Missing folders are created as a side effect, and the method still returns false on that
	 * call.
	 */
	public synchronized boolean checkDataFiles()
	{
		boolean dataExisted = true;
		File AppDirectory = new File(Environment.getExternalStorageDirectory(), getPackageName());
		if (!AppDirectory.exists())
		{
			AppDirectory.mkdirs();
			dataExisted = false;
		}
		else
		{
			File DataDirectory = new File(AppDirectory, "datas");
			if (!DataDirectory.exists())
			{
				DataDirectory.mkdirs();
				dataExisted = false;
			}
			else
			{
				String[] files = DataDirectory.list();
				if (files != null && files.length > 0)
				{
					boolean database_singers = false, database_genres = false, singers_list = false;
					for (String file : files)
					{
						if (file.equals("list_singers.dat"))
							database_singers = true;
						if (file.equals("list_genres.dat"))
							database_genres = true;
						// Any name with the "lists" prefix satisfies this check, however many such
						// files exist.
						if (file.startsWith("lists"))
							singers_list = true;
					}

					if (!database_genres || !database_singers || !singers_list)
					{
						dataExisted = false;
					}
				}
				else dataExisted = false;
			}
		}

		return dataExisted;
	}

	/**
	 * Joins the ids of visible options with "|". Example: ids 3 (visible), 7 (hidden) and 9
	 * (visible) give "3|9"; a null or empty list, or no visible option, gives "0".
	 */
	public String joinSelectedIds(ArrayList<Option> options)
	{
		String result;
		if (options != null && options.size() > 0)
		{
			ArrayList<String> list = new ArrayList<String>();
			for (Option option : options)
			{
				if (option.isVisible())
				{
					list.add(String.valueOf(option.getId()));
				}
			}

			if (list.size() > 0)
			{
				result = StringUtils.join(list, "|");

				list.clear();
			}
			else result = "0";
		}
		else result = "0";

		return result;
	}

	public void checkForUpdate(final DoneListener onFinish)
	{
		// Without a network the method shows a toast and returns, so onFinish is never called.
		if (!AndroidUtils.isNetworkAvailable(SyrevioParentRemoteActivity.this))
		{
			showToast(R.string.info_lose_connection);
			return;
		}

		Album album = SongLibrary.getInstance().getPlaylist();
		// The playlist's version is sent to the update check; "0" is used when no playlist is
		// loaded.
		final String version = album != null ? album.getVersion() : "0";

		new CallbackTask(new TaskCallback()
		{

			private StatusMessage update;

			@Override
			public void onStart()
			{
			}

			@Override
			public void onBackground()
			{
				// Runs off the UI thread; the result is kept in this field for onFinish to read.
				update = UpdateChecker.checkHotMusicUpdate(version);
			}

			@Override
			public void onFinish()
			{
				// A null result is reported as a server error; a result that is not a success
				// shows the info_hotmusic_update_success message; only a success leads to the
				// update prompt.
				if (update != null && update.isSuccess())
				{
					showUpdatePrompt(update, onFinish);
				}
				else if (update == null)
				{
					showToast(R.string.info_server_error);
				}
				else
				{
					showToast(R.string.info_hotmusic_update_success);
				}
			}
		}).execute();
	}

	private void showUpdatePrompt(final StatusMessage update, final DoneListener onFinish)
	{
		String message = getString(R.string.info_update_banner);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_infomation);
		builder.setMessage(message);
		builder.setTitle(R.string.title_infomation);
		builder.setPositiveButton(R.string.title_update, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				// Declining closes the prompt without calling onFinish; only accepting continues
				// the chain.
				startUpdateDownload(update, onFinish);
			}
		});
		builder.setNegativeButton(R.string.title_no, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
			}
		});
		builder.create().show();
	}

	private void startUpdateDownload(final StatusMessage update, final DoneListener onFinish)
	{
		// Stops with a toast when external storage is not mounted, since the download and unzip
		// both write to the package folder there.
		if (!AndroidUtils.isExternalStorageMounted())
		{
			showToast(R.string.info_sdcard_error);
			return;
		}

		final File path = new File(Environment.getExternalStorageDirectory(), getPackageName());
		if (!path.exists()) path.mkdirs();

		try
		{
			// The status message text is passed as the download source; the package folder is
			// given for both path arguments. A MalformedURLException is caught below and only
			// printed.
			downloadTask = new DownloadTask(SyrevioParentRemoteActivity.this, update.getMessage(), path.getAbsolutePath(), path.getAbsolutePath(), new TaskListener()
			{
				private ProgressDialog progressDialog;

				@Override
				public void onProgress(DownloadTask task)
				{
					// Progress comes from downloadTask and goes into a dialog whose maximum is
					// 100, so the reported value is treated as a percentage.
					if (progressDialog != null)
						progressDialog.setProgress(downloadTask.getProgress());
				}

				@Override
				public void onStart(DownloadTask task)
				{
					progressDialog = new ProgressDialog(SyrevioParentRemoteActivity.this);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressDialog.setTitle(R.string.title_update);
					progressDialog.setCancelable(false);
					progressDialog.setMax(100);
					progressDialog.show();
				}

				@Override
				public void onFinished(DownloadTask task)
				{
					if (progressDialog != null)
						progressDialog.dismiss();
					// After the download, extraction starts and, if it succeeds, onFinish is
					// called.
					extractHotMusicZip(onFinish);
				}

				@Override
				public void onError(DownloadTask task, Throwable error)
				{
					if (progressDialog != null)
						progressDialog.dismiss();

					// The error toast is posted to the UI thread because this callback may run on
					// another thread.
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							showToast(R.string.info_server_error);
						}
					});
				}
			});

			downloadTask.execute();
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
	}

	private void extractHotMusicZip(final DoneListener onFinish)
	{
		final File path = new File(Environment.getExternalStorageDirectory(), getPackageName());

		new CallbackTask(new TaskCallback()
		{

			private boolean success;

			@Override
			public void onStart()
			{
				showWaitDialog();
			}

			@Override
			public void onBackground()
			{
				// Unpacks syrevio_hotmusic.zip inside the package folder; the zip is deleted and
				// the playlist reloaded only when unpacking succeeds.
				success = FileUtils.unzip(path.getAbsolutePath() + "/", "syrevio_hotmusic.zip");
				if (success)
				{
					try
					{
						File file = new File(path.getAbsolutePath() + "/syrevio_hotmusic.zip");
						file.delete();

						SongLibrary.getInstance().loadPlaylist(SyrevioParentRemoteActivity.this);
					}
					catch (Exception e)
					{
						// A failure while deleting the zip or reloading the playlist also counts
						// as failure, so onFinish is skipped.
						e.printStackTrace();
						success = false;
					}
				}
			}

			@Override
			public void onFinish()
			{
				// The wait dialog opened in onStart is dismissed whether or not extraction
				// succeeded; onFinish runs only on success.
				dismissProgressDialog();

				if (success)
				{
					if (onFinish != null) onFinish.onDone();
				}
			}
		}).execute();
	}


}
