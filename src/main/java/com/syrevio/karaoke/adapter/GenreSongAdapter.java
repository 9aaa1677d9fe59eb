/*
 * Binds a two-level list of genre playlists and their tracks to an expandable list. Group rows
 * show a playlist title and an image loaded from the app's assets. Child rows show one track with
 * a media icon, a favorite check and a select panel that stays hidden until the row is tapped.
 * Tapping a track row opens its panel, closes the one opened before through the shared
 * selectedLayout field, and colors the add and insert buttons from the activity's selection state.
 * The add and insert buttons send the track to the activity and turn orange, and that orange text
 * color is also the test that blocks a second send.
 */
package com.syrevio.karaoke.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.util.StringUtils;
import com.syrevio.karaoke.callback.MainTabs;
import com.syrevio.karaoke.model.Playlist;
import com.syrevio.karaoke.model.Track;
import com.syrevio.karaoke.remote.phone.SyrevioRemoteActivity;
import com.syrevio.karaoke.remote.phone.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class GenreSongAdapter extends BaseExpandableListAdapter implements MainTabs {
    public static final String TAG = GenreSongAdapter.class.getSimpleName();

    /**
     * Host activity; it supplies the typefaces, colors and track lists, and it receives every
     * send, favorite and selection call the rows make.
     */
    private SyrevioRemoteActivity activity;
    /**
     * Group data, indexed directly by group position; the adapter keeps the caller's list
     * reference.
     */
    private List<Playlist> genres;
    private DisplayImageOptions imageOptions;
    private String assetDir;
    /**
     * Select panel of the last tapped track row, kept so the next tap can hide it; null until the
     * first tap.
     */
    private View selectedLayout;

    public GenreSongAdapter(SyrevioRemoteActivity activity, List<Playlist> genres) {
        this.activity = activity;
        this.genres = genres;
        this.assetDir = activity.genresKey;
        this.imageOptions = activity.noImageOptions;
    }

    @Override
    public Object getChild(final int groupIndex, final int childIndex) {
        return this.getSong(groupIndex, childIndex);
    }

    /**
     * Fetches the group's track list through getTracks(activity) on each call and casts the
     * element to Track; an index past the end of the list throws IndexOutOfBoundsException.
     */
    public Track getSong(int groupIndex, int childIndex) {
        List<?> list = getGenre(groupIndex).getTracks(activity);
        return (Track) list.get(childIndex);
    }

    @Override
    public long getChildId(int groupIndex, int childIndex) {
        // Every child reports id 0 and hasStableIds returns false, so child ids do not identify
        // tracks here.
        return 0;
    }

    @Override
    public int getChildrenCount(int groupIndex) {
        // Calls getTracks twice and reports 0 children when it returns null, so a playlist without
        // a track list shows as an empty group.
        return getGenre(groupIndex).getTracks(activity) != null ? getGenre(groupIndex).getTracks(activity).size() : 0;
    }

    @Override
    public Object getGroup(int groupIndex) {
        return getGenre(groupIndex);
    }

    public Playlist getGenre(int groupIndex) {
        return genres.get(groupIndex);
    }

    @Override
    public int getGroupCount() {
        return genres.size();
    }

    @Override
    public long getGroupId(int groupIndex) {
        // The group id is the position itself, so the third genre has id 2.
        return groupIndex;
    }

    @Override
    public View getChildView(final int groupPosition, final int childIndex, final boolean isLastChild, View convertView, ViewGroup parent) {
        GenreSongHolder holder;
        // A null convertView means there is no recycled row: inflate one, look up each child view
        // once and keep them in a holder set as the view's tag.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.layout_item_song, null);
            holder = new GenreSongHolder();
            convertView.setTag(holder);
            holder.name = convertView.findViewById(R.id.song_name);
            holder.name.setTypeface(activity.typefaceHeavy);
            holder.singer = convertView.findViewById(R.id.song_singer_name);
            holder.singer.setTypeface(activity.typefaceLight);
            holder.selectText = convertView.findViewById(R.id.tv_select);
            holder.selectText.setTypeface(activity.typefaceMedium);
            holder.insertText = convertView.findViewById(R.id.tv_insert);
            holder.insertText.setTypeface(activity.typefaceMedium);
            holder.selectLayout = convertView.findViewById(R.id.layout_select);
            holder.videoImage = convertView.findViewById(R.id.song_video);
            holder.favoriteCheck = convertView.findViewById(R.id.cb_favorite);
            holder.insertedIcon = holder.selectLayout.findViewById(R.id.ic_selected_inserted);
            holder.selectedIcon = holder.selectLayout.findViewById(R.id.ic_selected_selected);
        } else {
            // Recycled row: reuse the holder views found at inflation; everything below rebinds
            // them to the current track.
            holder = (GenreSongHolder) convertView.getTag();
        }
        // The listeners below capture this track, so they are attached again on every bind; a
        // recycled row then acts on its new track.
        final Track track = getSong(groupPosition, childIndex);

        // pick the media icon from the track type
        if (track.type > 0) {
            // Types 1 and 3 show the movie drawable, 2 and 4 the audio one, and 5 the midi one;
            // any other value skips setImageResource.
            if ((track.type == 3) || (track.type == 1)) {
                holder.videoImage.setImageResource(R.drawable.movie);
            } else if ((track.type == 4) || (track.type == 2)) {
                holder.videoImage.setImageResource(R.drawable.xml_audio);
            } else if (track.type == 5) {
                holder.videoImage.setImageResource(R.drawable.midi);
            }
        }

        holder.name.setText(getSong(groupPosition, childIndex).title);
        String singer = track.getDisplayName();
        holder.singer.setText(StringUtils.isEmpty(singer) ? activity.getString(R.string.title_unknown) : singer);
        // Every bind starts with the panel hidden, so a recycled row does not show a panel until
        // it is tapped.
        holder.selectLayout.setVisibility(View.INVISIBLE);

        // Final copy of the holder so the anonymous listeners can reach it.
        final GenreSongHolder finalHolder = holder;
        holder.selectText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Orange text means this panel already added the track; only a non-orange tap
                // sends it, then marks the add icon and text active.
                int orange = activity.getResources().getColor(R.color.orange);
                if (finalHolder.selectText.getCurrentTextColor() != orange) {
                    // change select icon and text
                    activity.sendAddSong(finalHolder.videoImage, track, true);
                    finalHolder.selectedIcon.setBackgroundResource(R.drawable.icon_add_active);
                    finalHolder.selectText.setTextColor(activity.getResources().getColor(R.color.orange));
                }
            }
        });

        holder.insertText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int orange = activity.getResources().getColor(R.color.orange);
                // An insert marks both the add and the insert controls orange, so a later tap on
                // either button is ignored.
                if (finalHolder.insertText.getCurrentTextColor() != orange) {
                    // change insert icon and text
                    activity.sendInsertSong(finalHolder.videoImage, track, true);
                    finalHolder.selectedIcon.setBackgroundResource(R.drawable.icon_add_active);
                    finalHolder.selectText.setTextColor(activity.getResources().getColor(R.color.orange));
                    finalHolder.insertedIcon.setBackgroundResource(R.drawable.icon_insert_active);
                    finalHolder.insertText.setTextColor(activity.getResources().getColor(R.color.orange));
                }

            }
        });

        holder.favoriteCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the check box state after the click, which is the new value, to the
                // activity.
                activity.setFavorite(track, finalHolder.favoriteCheck.isChecked());
            }
        });

        // on item click
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // reset input text
                activity.resetSearchInput();

                // Only one panel is open at a time: hide the previous panel, show this row's, and
                // remember it.
                if (selectedLayout != null)
                    selectedLayout.setVisibility(View.INVISIBLE);
                finalHolder.selectLayout.setVisibility(View.VISIBLE);
                selectedLayout = finalHolder.selectLayout;

                // Button colors are recomputed from the activity on each tap, so the orange test
                // in the button listeners works from the activity's current selection rather than
                // from colors left by an earlier row.
                if (activity.isSongSelected(track)) {
                    finalHolder.selectedIcon.setBackgroundResource(R.drawable.icon_add_active);
                    finalHolder.selectText.setTextColor(activity.getResources().getColor(R.color.orange));
                } else {
                    finalHolder.selectedIcon.setBackgroundResource(R.drawable.icon_add_normal);
                    finalHolder.selectText.setTextColor(activity.getResources().getColor(R.color.grey_text));
                }

                // The insert controls follow isSecondSongSelected, separately from the add
                // controls.
                if (activity.isSecondSongSelected(track)) {
                    // change insert icon and text
                    finalHolder.insertedIcon.setBackgroundResource(R.drawable.icon_insert_active);
                    finalHolder.insertText.setTextColor(activity.getResources().getColor(R.color.orange));
                } else {
                    finalHolder.insertedIcon.setBackgroundResource(R.drawable.icon_insert_normal);
                    finalHolder.insertText.setTextColor(activity.getResources().getColor(R.color.grey_text));
                }

                // The favorite check is set only here, when the row is tapped, from
                // track.isFavorite().
                finalHolder.favoriteCheck.setChecked(track.isFavorite());
            }
        });

        // alternative item layout
        if ((childIndex % 2) == 1) {
            // Odd indexes take item_row_2 and even ones item_row_1, so child 3 is item_row_2 and
            // child 4 is item_row_1; the count restarts at 0 in each group.
            convertView.setBackgroundColor(activity.getResources().getColor(R.color.item_row_2));
        } else {
            convertView.setBackgroundColor(activity.getResources().getColor(R.color.item_row_1));
        }

        return convertView;
    }

    @Override
    public View getGroupView(int groupIndex, boolean isExpanded, View convertView, ViewGroup parent) {
        GenreHolder holder;
        // Same holder pattern as the child rows, using the genre layout.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.layout_item_genre, null);
            holder = new GenreHolder();
            holder.presentImage = convertView.findViewById(R.id.genre_present_img);
            holder.nameText = convertView.findViewById(R.id.genre_name);
            holder.nameText.setTypeface(activity.typefaceHeavy);
            convertView.setTag(holder);
        } else {
            holder = (GenreHolder) convertView.getTag();
        }

        Playlist genre = getGenre(groupIndex);
        // A playlist whose index equals Playlist.NO_INDEX shows the favorite title string instead
        // of its own title.
        if (genre.index == Playlist.NO_INDEX) {
            holder.nameText.setText(R.string.title_favorite);
        } else {
            holder.nameText.setText(genre.title);
        }

        // alternative item layout
        if ((groupIndex % 2) == 1) {
            convertView.setBackgroundColor(activity.getResources().getColor(R.color.item_row_2));
        } else {
            convertView.setBackgroundColor(activity.getResources().getColor(R.color.item_row_1));
        }

        holder.nameText.setTextColor(activity.getResources().getColor(R.color.orange));
        if (StringUtils.isEmpty(genre.image)) {
            holder.presentImage.setImageResource(R.drawable.noimage);
        } else if (!genre.image.equals("noimage.png")) {
            String urlGenre = "assets://" + assetDir + "/" + genre.image;
            ImageLoader.getInstance().displayImage(urlGenre, holder.presentImage, this.imageOptions);
        } else {
            holder.presentImage.setImageResource(R.drawable.noimage);
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Group ids are positions and child ids are a constant, so neither is tied to the data.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupIndex, int childIndex) {
        return true;
    }

    /**
     * Views of one track row, found once when the row is inflated and reused on each rebind
     * through the view tag.
     */
    private static class GenreSongHolder {
        public TextView name;
        public TextView singer;
        public TextView selectText;
        public TextView insertText;
        public ImageView videoImage;
        public View selectLayout;
        public CheckBox favoriteCheck;
        public ImageView insertedIcon, selectedIcon;
    }

    /**
     * Views of one genre header row, cached the same way through the view tag.
     */
    private static class GenreHolder {
        public ImageView presentImage;
        public TextView nameText;
    }
}
