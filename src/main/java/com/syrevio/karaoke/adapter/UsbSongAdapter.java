/*
 * Lists the entries of a USB device in a flat adapter: tapping a folder opens it, and a file can
 * be added or inserted through a select panel on its row. Each bind reuses recycled rows through a
 * view-tag holder, picks the icon from the entry type and title, and reattaches listeners that
 * capture the current Song. Tapping a folder sends command 17 with its id to the activity. Tapping
 * a file opens its panel, closes the one opened before, and colors the buttons by looking up the
 * id with a "_U" suffix in the activity's selection state. setSongs and clearSongs swap the list
 * and forget the open panel.
 */
package com.syrevio.karaoke.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrevio.karaoke.callback.MainTabs;
import com.syrevio.karaoke.model.Song;
import com.syrevio.karaoke.remote.phone.SyrevioRemoteActivity;
import com.syrevio.karaoke.remote.phone.R;

import java.util.ArrayList;

/**
 * Flat list of USB device entries. Folders and playable files share one row layout and are told
 * apart by song.getType().
 */
public class UsbSongAdapter extends BaseAdapter implements MainTabs {
    public static final String TAG = UsbSongAdapter.class.getSimpleName();
    /**
     * Panel of the last tapped file row, kept so the next tap can hide it; cleared whenever the
     * list is replaced.
     */
    private View selectedLayout = null;

    private SyrevioRemoteActivity activity;
    /**
     * Can be null if the constructor receives null; getCount then reports 0.
     */
    private ArrayList<Song> songs;

    public UsbSongAdapter(SyrevioRemoteActivity activity, ArrayList<Song> songs) {
        this.activity = activity;
        this.songs = songs;
    }

    @Override
    public int getCount() {
        return songs != null ? songs.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return songs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item id is just the row position.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        UsbSongHolder holder = null;
        // No recycled row: inflate the USB song layout and cache its views in a holder stored as
        // the tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.layout_item_usb_song, null);
            holder = new UsbSongHolder();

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

            holder.insertedIcon = holder.selectLayout.findViewById(R.id.ic_selected_inserted);
            holder.selectedIcon = holder.selectLayout.findViewById(R.id.ic_selected_selected);
        } else {
            holder = (UsbSongHolder) convertView.getTag();
        }

        // The listeners below capture this entry, so they are attached again on every bind,
        // including for recycled rows.
        final Song song = songs.get(position);
        String nameString = song.getTitle();
        holder.name.setText(nameString);
        // The singer line always shows the unknown-singer string; it is not read from the Song.
        holder.singer.setText(R.string.title_unknown);
        // Each bind starts with the panel hidden, so a reused row shows no panel until it is
        // tapped.
        holder.selectLayout.setVisibility(View.INVISIBLE);

        // getType() picks the icon: 1 is folder, 2 movie and 3 audio. Type 3 shows the midi icon
        // when the title contains ".mid" or ".MID", and only those two spellings match.
        int kind = song.getType();
        if (kind == 2) {
            holder.videoImage.setImageResource(R.drawable.movie);
        } else if (kind == 3) {
            if (nameString != null && (nameString.contains(".mid") || nameString.contains(".MID"))) {  // Midi
                holder.videoImage.setImageResource(R.drawable.midi);
            } else {
                holder.videoImage.setImageResource(R.drawable.xml_audio);
            }
        } else if (kind == 1) {
            holder.videoImage.setImageResource(R.drawable.icon_folder);
        }

        // The listeners need a final reference to this holder.
        final UsbSongHolder finalHolder = holder;
        holder.selectText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int orange = activity.getResources().getColor(R.color.orange);
                // Folders (type 1) never send add or insert. Orange text marks an entry already
                // sent, so repeat taps are ignored.
                if (finalHolder.selectText.getCurrentTextColor() != orange && song.getType() != 1) {
                    // change select icon and text
                    activity.sendAddDevice(finalHolder.videoImage, song, true);
                    finalHolder.selectedIcon.setBackgroundResource(R.drawable.icon_add_active);
                    finalHolder.selectText.setTextColor(activity.getResources().getColor(R.color.orange));
                }
            }
        });

        holder.insertText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int orange = activity.getResources().getColor(R.color.orange);
                // Uses the same folder and orange checks as add; a successful insert marks both
                // the add and insert controls orange, so later taps on either are ignored.
                if (finalHolder.insertText.getCurrentTextColor() != orange && song.getType() != 1) {
                    // change insert icon and text
                    activity.sendInsertDevice(finalHolder.videoImage, song, true);
                    finalHolder.selectedIcon.setBackgroundResource(R.drawable.icon_add_active);
                    finalHolder.selectText.setTextColor(activity.getResources().getColor(R.color.orange));
                    finalHolder.insertedIcon.setBackgroundResource(R.drawable.icon_insert_active);
                    finalHolder.insertText.setTextColor(activity.getResources().getColor(R.color.orange));
                }
            }
        });

        // on item click
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // reset input text
                activity.resetSearchInput();

                // check data
                if (song.getType() == 1) { //is folder
                    // change directory
                    activity.sendCommandSafe(17, String.valueOf(song.getId()));
                    // Folders stop here, so tapping one never opens a panel or changes
                    // selectedLayout.
                    return;
                }

                // Only one panel is open at a time: hide the previous one, then show and remember
                // this row's.
                if (selectedLayout != null) {
                    selectedLayout.setVisibility(View.INVISIBLE);
                }

                finalHolder.selectLayout.setVisibility(View.VISIBLE);
                selectedLayout = finalHolder.selectLayout;

                // Selection ids are the song id plus "_U", so id 42 is looked up as "42_U".
                if (activity.isSongIdSelected(String.valueOf(song.getId()) + "_U")) {
                    finalHolder.selectedIcon.setBackgroundResource(R.drawable.icon_add_active);
                    finalHolder.selectText.setTextColor(activity.getResources().getColor(R.color.orange));
                } else {
                    finalHolder.selectedIcon.setBackgroundResource(R.drawable.icon_add_normal);
                    finalHolder.selectText.setTextColor(activity.getResources().getColor(R.color.grey_text));
                }

                // The insert state is checked with the same suffixed id, separately from the add
                // state.
                if (activity.isSecondSongIdSelected(String.valueOf(song.getId()) + "_U")) {
                    // change insert icon and text
                    finalHolder.insertedIcon.setBackgroundResource(R.drawable.icon_insert_active);
                    finalHolder.insertText.setTextColor(activity.getResources().getColor(R.color.orange));
                } else {
                    finalHolder.insertedIcon.setBackgroundResource(R.drawable.icon_insert_normal);
                    finalHolder.insertText.setTextColor(activity.getResources().getColor(R.color.grey_text));
                }
            }
        });

        // alternative item layout
        if ((position % 2) == 1) {
            // Odd positions use item_row_2 and even ones item_row_1, so row 5 is item_row_2.
            convertView.setBackgroundColor(activity.getResources().getColor(R.color.item_row_2));
        } else {
            convertView.setBackgroundColor(activity.getResources().getColor(R.color.item_row_1));
        }

        return convertView;
    }

    public boolean setSongs(ArrayList<Song> songs) {
        if (songs == null) return false; // do not set or clear old songs when new song list isn't correct

        // The old list is emptied in place, so a reference obtained earlier from getSongs or kept
        // by the caller is emptied as well.
        if (this.songs != null) {
            this.songs.clear();
            this.songs = null;
        }
        // The remembered panel belonged to a row of the old list, so it is dropped.
        this.selectedLayout = null;
        this.songs = songs;
        this.notifyDataSetChanged();
        return true;
    }

    public ArrayList<Song> getSongs() {
        // Returns the adapter's list reference itself, not a copy.
        return songs;
    }

    /**
     * Empties the current list in place, then installs a fresh empty one, so getCount reports 0.
     * Because setSongs never stores null, getSongs never returns null after this call.
     */
    public void clearSongs() {
        if (songs != null) {
            songs.clear();
            songs = null;
        }
        this.selectedLayout = null;
        songs = new ArrayList<Song>();
        this.notifyDataSetChanged();
    }

    /**
     * Views of one USB row, cached at inflation and reused through the view tag.
     */
    private static class UsbSongHolder {
        public TextView name;
        public TextView singer;
        public TextView selectText;
        public TextView insertText;
        public ImageView videoImage;
        public View selectLayout;

        public ImageView insertedIcon, selectedIcon;

    }

}
