/*
 * Binds singers and their songs to an expandable list. Each group is a SongFilter whose tracks
 * come from getTracks(activity), and each child row shows one Track. Group rows show the singer
 * name and a picture chosen from the image field. Song rows show a title, a singer, a media icon,
 * a favorite check and a select panel with add and insert buttons. Tapping a song row opens its
 * panel, closes the previous one through the shared selectedLayout field, and colors the buttons
 * from the activity's selection state; orange button text marks a song already sent, and
 * setSingers swaps in a new singer list.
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
import com.syrevio.karaoke.controller.SongLibrary;
import com.syrevio.karaoke.model.SongFilter;
import com.syrevio.karaoke.model.Track;
import com.syrevio.karaoke.remote.phone.SyrevioRemoteActivity;
import com.syrevio.karaoke.remote.phone.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SingerSongAdapter extends BaseExpandableListAdapter implements MainTabs {
    public static final String TAG = SingerSongAdapter.class.getSimpleName();

    /**
     * Host activity; it provides the typefaces, colors, track lists, and the send, favorite and
     * selection calls.
     */
    private SyrevioRemoteActivity activity;
    /**
     * Group data indexed by group position; setSingers can replace this reference.
     */
    private ArrayList<SongFilter> singers;
    /**
     * Display options taken from activity.noImageOptions and used for every singer picture load.
     */
    private DisplayImageOptions imageOptions;
    //current selected layout
    private View selectedLayout;

    public SingerSongAdapter(SyrevioRemoteActivity activity, ArrayList<SongFilter> singers) {
        this.activity = activity;
        this.singers = singers;
        this.imageOptions = activity.noImageOptions;
    }

    /**
     * A null list is ignored and the current singers stay. Otherwise the new list replaces the
     * reference and notifyDataSetChanged redraws the rows.
     */
    public void setSingers(ArrayList<SongFilter> singers) {
        if (singers != null) {
            this.singers = singers;
            this.notifyDataSetChanged();
        }
    }

    @Override
    public Object getChild(final int singerIndex, final int songIndex) {
        return this.getSong(singerIndex, songIndex);
    }

    public Track getSong(int singerIndex, int songIndex) {
        // Re-fetches the singer's tracks through getTracks(activity) on each call and casts the
        // element to Track; a songIndex past the end of the list throws IndexOutOfBoundsException.
        List<?> list = getSinger(singerIndex).getTracks(activity);
        return (Track) list.get(songIndex);
    }

    @Override
    public long getChildId(int singerIndex, int songIndex) {
        // All songs share id 0; hasStableIds returns false, so these ids carry no identity.
        return 0;
    }

    @Override
    public int getChildrenCount(int singerIndex) {
        // A null track list counts as 0 songs, which leaves the singer group empty; getTracks is
        // called twice when the list is present.
        return getSinger(singerIndex).getTracks(activity) != null ? getSinger(singerIndex).getTracks(activity).size() : 0;
    }

    @Override
    public Object getGroup(int singerIndex) {
        return getSinger(singerIndex);
    }

    public SongFilter getSinger(int singerIndex) {
        return singers.get(singerIndex);
    }

    @Override
    public int getGroupCount() {
        return singers.size();
    }

    @Override
    public long getGroupId(int singerIndex) {
        // The position doubles as the group id, so singer 0 has id 0.
        return singerIndex;
    }

    @Override
    public View getChildView(final int groupPosition, final int songIndex, final boolean isLastChild, View convertView, ViewGroup parent) {
        SingerSongHolder holder;
        // No recycled row: inflate the song layout, find each child view once, and store them in a
        // holder kept as the view's tag.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.layout_item_song, null);
            holder = new SingerSongHolder();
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
            // Recycled row: the views come from the holder, and the code below overwrites their
            // content for the new song.
            holder = (SingerSongHolder) convertView.getTag();
        }
        // The listeners set below close over this track, so they are reattached on every bind to
        // follow the song now shown in a recycled row.
        final Track track = getSong(groupPosition, songIndex);

        // pick the media icon from the track type
        holder.videoImage.setImageDrawable(null);
        // The icon was cleared just above, so a type outside 1 to 5 leaves the icon blank instead
        // of showing the one from a recycled row. Types 1 and 3 map to movie, 2 and 4 to audio,
        // and 5 to midi.
        if (track.type > 0) {
            if ((track.type == 3) || (track.type == 1)) {
                holder.videoImage.setImageResource(R.drawable.movie);
            } else if ((track.type == 4) || (track.type == 2)) {
                holder.videoImage.setImageResource(R.drawable.xml_audio);
            } else if (track.type == 5) {
                holder.videoImage.setImageResource(R.drawable.midi);
            }
        }

        holder.name.setText(getSong(groupPosition, songIndex).title);
        final String singer = track.getDisplayName();
        // An empty display name falls back to the unknown-singer string.
        holder.singer.setText(StringUtils.isEmpty(singer) ? activity.getString(R.string.title_unknown) : singer);
        // Each bind hides the panel, so a reused row starts closed until it is tapped.
        holder.selectLayout.setVisibility(View.INVISIBLE);

        // The listeners need a final reference to this holder.
        final SingerSongHolder finalHolder = holder;
        holder.selectText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int orange = activity.getResources().getColor(R.color.orange);
                // Orange text means the song was already added from this panel; only a non-orange
                // tap sends it and then lights the add icon and text.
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
                // Inserting lights both the add and insert controls, so after one insert both
                // buttons ignore further taps.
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
                // isChecked already holds the state after this click, so the activity gets the new
                // favorite value.
                activity.setFavorite(track, finalHolder.favoriteCheck.isChecked());
            }
        });

        // on item click
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // reset input text
                activity.resetSearchInput();

                // Only one panel is open at a time: the one remembered from the previous tap is
                // hidden before this row's panel is shown and stored.
                if (selectedLayout != null) {
                    selectedLayout.setVisibility(View.INVISIBLE);
                }

                finalHolder.selectLayout.setVisibility(View.VISIBLE);
                selectedLayout = finalHolder.selectLayout;

                // Colors come from the activity's selection state on every tap, so the orange
                // checks in the button listeners compare against current state rather than against
                // colors left from a reused row.
                if (activity.isSongSelected(track)) {
                    // change select icon and text
                    finalHolder.selectedIcon.setBackgroundResource(R.drawable.icon_add_active);
                    finalHolder.selectText.setTextColor(activity.getResources().getColor(R.color.orange));
                } else {
                    finalHolder.selectedIcon.setBackgroundResource(R.drawable.icon_add_normal);
                    finalHolder.selectText.setTextColor(activity.getResources().getColor(R.color.grey_text));
                }

                // The insert controls depend on isSecondSongSelected alone, separately from the
                // add controls.
                if (activity.isSecondSongSelected(track)) {
                    // change insert icon and text
                    finalHolder.insertedIcon.setBackgroundResource(R.drawable.icon_insert_active);
                    finalHolder.insertText.setTextColor(activity.getResources().getColor(R.color.orange));
                } else {
                    finalHolder.insertedIcon.setBackgroundResource(R.drawable.icon_insert_normal);
                    finalHolder.insertText.setTextColor(activity.getResources().getColor(R.color.grey_text));
                }

                // The favorite box is filled only when the row is tapped, from track.isFavorite().
                finalHolder.favoriteCheck.setChecked(track.isFavorite());
            }
        });

        // alternative item layout
        if ((songIndex % 2) == 1) {
            // Odd song indexes use item_row_2 and even ones item_row_1, so song 1 is item_row_2
            // and song 2 is item_row_1; each singer's songs start again at index 0.
            convertView.setBackgroundColor(activity.getResources().getColor(R.color.item_row_2));
        } else {
            convertView.setBackgroundColor(activity.getResources().getColor(R.color.item_row_1));
        }

        return convertView;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        SingerHolder holder;
        // Same holder caching as the song rows, using the singer layout.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.layout_item_singer, null);
            holder = new SingerHolder();
            holder.presentImage = convertView.findViewById(R.id.singer_present_img);
            holder.nameText = convertView.findViewById(R.id.singer_name);
            holder.nameText.setTypeface(activity.typefaceHeavy);
            convertView.setTag(holder);
        } else {
            holder = (SingerHolder) convertView.getTag();
        }
        SongFilter singer = getSinger(groupPosition);
        // The title is shown as given, with no fallback text for an empty title.
        holder.nameText.setText(singer.title);

        // alternative item layout
        if ((groupPosition % 2) == 1) {
            convertView.setBackgroundColor(activity.getResources().getColor(R.color.item_row_2));
        } else {
            convertView.setBackgroundColor(activity.getResources().getColor(R.color.item_row_1));
        }

        // Singer names are always drawn in orange.
        holder.nameText.setTextColor(activity.getResources().getColor(R.color.orange));
        String urlSinger;
        // An empty image or "noimage.png" uses the placeholder without any loading. categoryId
        // 256 shows one fixed bundled asset, and any other singer's image path comes from
        // SongLibrary by image name.
        if (StringUtils.isEmpty(singer.image)) {
            holder.presentImage.setImageResource(R.drawable.noimage);
        } else if (!singer.image.equals("noimage.png")) {
            if (singer.categoryId == 256) {
                urlSinger = "assets://luonggiahuy1.jpg";
            } else {
                // The string from resolveSingerImage is passed to ImageLoader unchanged.
                urlSinger = SongLibrary.getInstance().resolveSingerImage(activity, singer.image);
            }
            ImageLoader.getInstance().displayImage(urlSinger, holder.presentImage, this.imageOptions);
        } else {
            holder.presentImage.setImageResource(R.drawable.noimage);
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Group ids are positions and song ids are a constant, so neither follows the data when it
        // changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int singerIndex, int songIndex) {
        return true;
    }

    /**
     * Views of one song row, looked up once at inflation and reused through the view tag.
     */
    private static class SingerSongHolder {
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
     * Views of one singer header row, cached the same way through the view tag.
     */
    private static class SingerHolder {
        public ImageView presentImage;
        public TextView nameText;
    }
}
