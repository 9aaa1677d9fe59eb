/*
 * Binds the activity's list of selected tracks to list rows. The first row is styled as the track
 * now playing, and the other rows can open a panel with delete and insert actions. The adapter
 * holds the same list object as the activity's selectedEntries, so changes the activity makes to
 * that list show up once the list view is refreshed. Each bind resets the row's panel, colors and
 * click listeners. The delete and insert taps call the activity's send methods with the bound
 * track.
 */
package com.syrevio.karaoke.adapter;

import android.graphics.Color;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.util.StringUtils;
import com.syrevio.karaoke.callback.MainTabs;
import com.syrevio.karaoke.model.Track;
import com.syrevio.karaoke.remote.phone.SyrevioRemoteActivity;
import com.syrevio.karaoke.remote.phone.R;

import java.util.ArrayList;

public class SelectedSongAdapter extends BaseAdapter implements MainTabs {

	public static final String TAG = SelectedSongAdapter.class.getSimpleName();

	private ArrayList<Track> songs;
	private SyrevioRemoteActivity activity;
	/**
	 * Delete panel of the row tapped last, kept so that opening one row's panel hides the one
	 * opened before it.
	 */
	private View selectedLayout;

	public SelectedSongAdapter(SyrevioRemoteActivity activity) {
		this.activity = activity;
		// Keeps a reference to the activity's list rather than a copy; if it is null, getCount
		// reports zero rows.
		this.songs = activity.selectedEntries;
	}

	@Override
	public int getCount() {
		return songs != null ? songs.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return getSong(position);
	}

	public Track getSong(int position) {
		// Returns null only when there is no list; a position outside the list makes ArrayList.get
		// throw.
		return songs != null ? songs.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final SelectedViewHolder holderRef;
		final SelectedViewHolder holder;
		if (null == convertView) {
			convertView = activity.getLayoutInflater().inflate(R.layout.layout_item_song_selected, null);
			holder = new SelectedViewHolder();
			convertView.setTag(holder);

			holder.playingIndicator = convertView.findViewById(R.id.playing_indicator);

			holder.title = convertView.findViewById(R.id.song_name);
			holder.title.setTypeface(activity.typefaceHeavy);

			holder.singer = convertView.findViewById(R.id.song_singer_name);
			holder.singer.setTypeface(activity.typefaceLight);

			holder.deleteText = convertView.findViewById(R.id.tv_delete);
			holder.insertText = convertView.findViewById(R.id.tv_insert);

			holder.deleteText.setTypeface(activity.typefaceMedium);
			holder.insertText.setTypeface(activity.typefaceMedium);

			holder.deleteLayout = convertView.findViewById(R.id.layout_delete);
		} else {
			holder = (SelectedViewHolder) convertView.getTag();
		}
		holderRef = holder;
		final Track track = songs.get(position);
		holder.title.setText(track.title);

		final String singer = track.getDisplayName();
		holder.singer.setText(StringUtils.isEmpty(singer) ? activity.getString(R.string.title_unknown) : singer);

		// A recycled row may still show an open panel, so each bind hides it again.
		holderRef.deleteLayout.setVisibility(View.INVISIBLE);

		// Row 0 gets a white title and a visible indicator; every other row gets an orange title,
		// and its indicator is removed from the layout.
		if (position == 0) {
			holderRef.title.setTextColor(Color.WHITE);
			holderRef.playingIndicator.setVisibility(View.VISIBLE);
		} else {
			holderRef.playingIndicator.setVisibility(View.GONE);
			holderRef.title.setTextColor(activity.getResources().getColor(R.color.orange));
		}

		// Odd positions use item_row_2 and even ones item_row_1, so position 3 gets item_row_2.
		if (position % 2 == 1) {
			convertView.setBackgroundColor(activity.getResources().getColor(R.color.item_row_2));
		} else {
			convertView.setBackgroundColor(activity.getResources().getColor(R.color.item_row_1));
		}

		// Listeners are replaced on every bind so that they capture this bind's position and
		// track, not those from the view's earlier use.
		convertView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.resetSearchInput();
				// Tapping row 0 never opens the panel.
				if (position != 0) {
					if (selectedLayout != null)
						selectedLayout.setVisibility(View.INVISIBLE);

					holderRef.deleteLayout.setVisibility(View.VISIBLE);
					selectedLayout = holderRef.deleteLayout;
				}
			}
		});

		holder.deleteText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.sendDeleteSelectedSong(track);
			}
		});

		holder.insertText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps on rows 0 and 1 are ignored; from position 2 onward the track is sent.
				if (position > 1) activity.sendInsertSelectedSong(track);
			}
		});

		return convertView;
	}

	private static class SelectedViewHolder {
		public ImageView playingIndicator;
		public TextView title;
		public TextView singer;
		public TextView deleteText;
		public TextView insertText;
		public View deleteLayout;
	}

}
