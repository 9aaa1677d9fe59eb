/*
 * Shared constants: three parallel arrays indexed by tab (song, singer, genre, selected) give each
 * tab's title, normal icon and focused icon, plus the content URI of a data provider.
 */
package com.syrevio.karaoke.callback;

import android.net.Uri;

import com.syrevio.karaoke.remote.phone.R;

public interface MainTabs {

	int[] TAB_TITLES = { R.string.title_song, R.string.title_singer, R.string.title_genre, R.string.title_selected };
	int[] TAB_ICONS_NORMAL = { R.drawable.tab_song_normal, R.drawable.tab_singer_normal, R.drawable.tab_genre_normal, R.drawable.tab_selected_normal };
	int[] TAB_ICONS_FOCUS = { R.drawable.tab_song_focus, R.drawable.tab_singer_focus, R.drawable.tab_genre_focus, R.drawable.tab_selected_focus };

	Uri PROVIDER_URI = Uri.parse("content://com.syrevio.karaoke.remote.phone.provider/data");
}
