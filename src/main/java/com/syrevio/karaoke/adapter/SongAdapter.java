/*
 * Shows search results as list rows that open a panel for adding a track to the selection,
 * inserting it, or marking it as a favorite, and passes each action to the activity. The panel's
 * state is read when a row is tapped: the activity is asked whether the track is already selected
 * or inserted, and the select and insert labels turn orange or grey to match. The orange text
 * color then serves as an "already done" flag, so a second tap on an orange label sends nothing.
 * The adapter also tracks the search keyword and whether any track was picked for it, and logs an
 * event when a new result list arrives for a keyword that led to no pick.
 */
package com.syrevio.karaoke.adapter;

import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.util.StringUtils;
import com.syrevio.karaoke.callback.MainTabs;
import com.syrevio.karaoke.controller.SongLibrary;
import com.syrevio.karaoke.model.Track;
import com.syrevio.karaoke.remote.phone.SyrevioRemoteActivity;
import com.syrevio.karaoke.remote.phone.R;

import java.util.ArrayList;

public class SongAdapter extends BaseAdapter implements MainTabs {

	public static final String TAG = SongAdapter.class.getSimpleName();

	private ArrayList<Track> songs;
	private SyrevioRemoteActivity activity;
	/**
	 * Select panel opened last, kept so that only one row shows its panel at a time.
	 */
	private View selectedLayout;

	/**
	 * Keyword of the current search, and whether a select or insert happened since it was set;
	 * setKeyword clears the flag.
	 */
	private String keyword;
	private boolean songSelected;

	public SongAdapter(SyrevioRemoteActivity context, ArrayList<Track> songs) {
		activity = context;
		this.songs = songs;
	}

	public void setSongs(ArrayList<Track> songs, boolean isFirstSearch) {
		// A null list is ignored, leaving the old rows and the keyword state unchanged.
		if (songs != null) {

			// The check runs on the old list and state before they are replaced, so the log event
			// describes the search being left.
			if (hasKeywordWithoutSelection()) {
				SongLibrary.getInstance().logEventWithValue("KeywordNotSelect", "song", keyword);
			}

			this.songs = songs;
			notifyDataSetChanged();
			// The reset comes after the log check and after the new list is installed, so a first
			// search starts with no keyword and no pick.
			if (isFirstSearch) {
				keyword = null;
				songSelected = false;
			}
		}
	}

	@Override
	public int getCount() {
		return songs == null ? 0 : songs.size();
	}

	@Override
	public Object getItem(int position) {
		return getSong(position);
	}

	public Track getSong(int position) {
		return songs == null ? null : songs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final SongViewHolder holderRef;
		final SongViewHolder holder;
		if (null == convertView) {
			convertView = activity.getLayoutInflater().inflate(R.layout.layout_item_song, null);
			holder = new SongViewHolder();
			convertView.setTag(holder);

			holder.title = convertView.findViewById(R.id.song_name);
			holder.title.setTypeface(activity.typefaceHeavy);

			holder.singer = convertView.findViewById(R.id.song_singer_name);
			holder.singer.setTypeface(activity.typefaceLight);

			holder.selectText = convertView.findViewById(R.id.tv_select);
			holder.selectText.setTypeface(activity.typefaceMedium);

			holder.insertText = convertView.findViewById(R.id.tv_insert);
			holder.insertText.setTypeface(activity.typefaceMedium);

			holder.selectLayout = convertView.findViewById(R.id.layout_select);
			holder.videoIcon = convertView.findViewById(R.id.song_video);
			holder.insertedIcon = holder.selectLayout.findViewById(R.id.ic_selected_inserted);
			holder.selectedIcon = holder.selectLayout.findViewById(R.id.ic_selected_selected);
			holder.favoriteBox = convertView.findViewById(R.id.cb_favorite);
		} else {
			holder = (SongViewHolder) convertView.getTag();
		}
		holderRef = holder;
		final Track track = songs.get(position);
		holder.title.setText(track.title);

		final String singer = track.getDisplayName();
		holder.singer.setText(StringUtils.isEmpty(singer) ? activity.getString(R.string.title_unknown) : singer);

		// The panel is hidden on every bind because the view may be recycled from a row whose
		// panel was open.
		holderRef.selectLayout.setVisibility(View.INVISIBLE);

		// Cleared first so that a recycled row does not keep the previous track's icon when the
		// type is 0 or unmatched. Types 1 and 3 show the movie icon, 2 and 4 the audio icon, and 5
		// the midi icon.
		holder.videoIcon.setImageDrawable(null);
		if (track.type > 0) {
			if (track.type == 3 || track.type == 1) holder.videoIcon.setImageResource(R.drawable.movie);
			else if (track.type == 4 || track.type == 2) holder.videoIcon.setImageResource(R.drawable.xml_audio);
			else if (track.type == 5) holder.videoIcon.setImageResource(R.drawable.midi);
		}

		holderRef.selectText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int yellow = activity.getResources().getColor(R.color.orange);
				// An orange label means the track was already selected, so another tap does
				// nothing.
				if (holderRef.selectText.getCurrentTextColor() != yellow) {
					songSelected = true;
					activity.sendAddSong(holderRef.videoIcon, track, true);

					holderRef.selectedIcon.setBackgroundResource(R.drawable.icon_add_active);
					holderRef.selectText.setTextColor(yellow);
				}
			}
		});

		holderRef.insertText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int yellow = activity.getResources().getColor(R.color.orange);
				// Insert also lights the select label and icon, so a later select tap on the same
				// open panel sends nothing.
				if (holderRef.insertText.getCurrentTextColor() != yellow) {
					songSelected = true;
					activity.sendInsertSong(holderRef.videoIcon, track, true);

					holderRef.selectedIcon.setBackgroundResource(R.drawable.icon_add_active);
					holderRef.selectText.setTextColor(yellow);

					holderRef.insertedIcon.setBackgroundResource(R.drawable.icon_insert_active);
					holderRef.insertText.setTextColor(yellow);
				}
			}
		});

		holder.favoriteBox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the checkbox's new state after the tap has toggled it.
				activity.setFavorite(track, holderRef.favoriteBox.isChecked());
			}
		});

		convertView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.resetSearchInput();
				if (selectedLayout != null) {
					selectedLayout.setVisibility(View.INVISIBLE);
				}
				holderRef.selectLayout.setVisibility(View.VISIBLE);
				selectedLayout = holderRef.selectLayout;

				// Label states come from the activity at tap time rather than at bind time, since
				// the panel stays hidden until this tap.
				if (activity.isSongSelected(track)) {
					holderRef.selectedIcon.setBackgroundResource(R.drawable.icon_add_active);
					holderRef.selectText.setTextColor(activity.getResources().getColor(R.color.orange));
				} else {
					holderRef.selectedIcon.setBackgroundResource(R.drawable.icon_add_normal);
					holderRef.selectText.setTextColor(activity.getResources().getColor(R.color.grey_text));
				}
				if (activity.isSecondSongSelected(track)) {
					holderRef.insertedIcon.setBackgroundResource(R.drawable.icon_insert_active);
					holderRef.insertText.setTextColor(activity.getResources().getColor(R.color.orange));
				} else {
					holderRef.insertedIcon.setBackgroundResource(R.drawable.icon_insert_normal);
					holderRef.insertText.setTextColor(activity.getResources().getColor(R.color.grey_text));
				}

				holderRef.favoriteBox.setChecked(track.isFavorite());
			}
		});

		if (position % 2 == 1) {
			convertView.setBackgroundColor(activity.getResources().getColor(R.color.item_row_2));
		} else {
			convertView.setBackgroundColor(activity.getResources().getColor(R.color.item_row_1));
		}

		return convertView;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
		songSelected = false;
	}

	public boolean hasKeywordWithoutSelection() {
		// False when the keyword is empty, a pick was made, or there are no results. For example,
		// a set keyword with nothing picked and five songs gives true.
		return !StringUtils.isEmpty(keyword) && !songSelected && songs != null && songs.size() > 0;
	}

	private static class SongViewHolder {
		public TextView title;
		public TextView singer;
		public TextView selectText;
		public TextView insertText;
		public ImageView videoIcon;
		public ImageView insertedIcon;
		public ImageView selectedIcon;
		public CheckBox favoriteBox;
		public View selectLayout;
	}

}
