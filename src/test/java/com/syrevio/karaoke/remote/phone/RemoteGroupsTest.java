/*
 * Opens the singers and genres tabs of the connected remote and reads what their expandable lists
 * hold. open() clicks a tab button by its position in the tab group and checks that the matching
 * list became visible. groups() and children() build each row through the adapter and read its
 * text, so they see what the adapter renders whatever is scrolled into view. waitForLoadedImage
 * turns the looper until an image view's placeholder has been replaced by a decoded bitmap.
 */
package com.syrevio.karaoke.remote.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrevio.karaoke.controller.SongLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemoteGroupsTest extends BoxSession {

    @Test
    public void singersTabListsSingersWithImagesExpandsToTheirSongsAndSearches() throws Exception {
        // Singer images are copied into place before connecting so that the singer rows have
        // images to load.
        SongLibrary.getInstance().copySingers(RuntimeEnvironment.getApplication(), null);
        connect();
        ExpandableListView singers = open(1, R.id.remote_list_singers);

        assertEquals(List.of("Anna Bell", "Tom Reed", "Mia Lane"), groups(singers, R.id.singer_name));
        View group = singers.getExpandableListAdapter().getGroupView(0, false, null, singers);
        waitForLoadedImage((ImageView) group.findViewById(R.id.singer_present_img));
        // Clicking the first group's view at position 0 with id 0 expands it, and its children are
        // that singer's songs in order.
        singers.performItemClick(group, 0, 0);
        assertTrue(singers.isGroupExpanded(0));
        assertEquals(List.of("Blue Morning", "Silver Rain", "Two Voices"), children(singers, 0));

        ((EditText) remote.findViewById(R.id.remote_input)).setText("mia");
        waitFor(() -> singers.getExpandableListAdapter().getGroupCount() == 1);
        assertEquals(List.of("Mia Lane"), groups(singers, R.id.singer_name));
    }

    @Test
    public void genresTabListsGenresWithImagesAndExpandsToTheirSongs() throws Exception {
        connect();
        ExpandableListView genres = open(2, R.id.remote_list_genres);

        // The favourites group heads the list, before the genres Pop and Rock.
        assertEquals(List.of(remote.getString(R.string.title_favorite), "Pop", "Rock"),
                groups(genres, R.id.genre_name));
        View group = genres.getExpandableListAdapter().getGroupView(1, false, null, genres);
        waitForLoadedImage((ImageView) group.findViewById(R.id.genre_present_img));
        // Position and id 1 select the Pop group, whose four songs are listed in this order.
        genres.performItemClick(group, 1, 1);
        assertTrue(genres.isGroupExpanded(1));
        assertEquals(List.of("Blue Morning", "Silver Rain", "Paper Stars", "Two Voices"), children(genres, 1));
    }

    private ExpandableListView open(int tab, int listId) {
        ((ViewGroup) remote.findViewById(R.id.radiogroupd_tabs)).getChildAt(tab).performClick();
        ExpandableListView list = (ExpandableListView) remote.findViewById(listId);
        assertEquals(View.VISIBLE, list.getVisibility());
        return list;
    }

    /** Waits until the image loader has put a decoded 48 px image in place of the placeholder. */
    private void waitForLoadedImage(ImageView image) {
        waitFor(() -> {
            Drawable drawable = image.getDrawable();
            // A BitmapDrawable that was not created from a resource id (-1) is the loaded image,
            // not a placeholder drawn from resources.
            return drawable instanceof BitmapDrawable && shadowOf(drawable).getCreatedFromResId() == -1;
        });
        assertEquals(48, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    private List<String> groups(ExpandableListView list, int nameId) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            // A null convert view makes the adapter inflate a fresh row for each group,
            // independent of recycling.
            View group = adapter.getGroupView(i, false, null, list);
            names.add(((TextView) group.findViewById(nameId)).getText().toString());
        }
        return names;
    }

    private List<String> children(ExpandableListView list, int group) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getChildrenCount(group); i++) {
            // Each child row carries the song title in song_name, for singers and genres alike.
            View child = adapter.getChildView(group, i, false, null, list);
            titles.add(((TextView) child.findViewById(R.id.song_name)).getText().toString());
        }
        return titles;
    }
}
