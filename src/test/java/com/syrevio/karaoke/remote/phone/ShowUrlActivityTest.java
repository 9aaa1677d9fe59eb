package com.syrevio.karaoke.remote.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShowUrlActivityTest {

    @Test
    public void showsItsHeaderAndTheBackKeyFinishesIt() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowUrlActivity.class)
                .putExtra("KEY_URL", "https://example.com/news").putExtra("KEY_HEADER", "News");
        ShowUrlActivity page = Robolectric.buildActivity(ShowUrlActivity.class, intent).setup().get();
        assertEquals("News", ((TextView) page.findViewById(R.id.tv_header)).getText().toString());

        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(page.isFinishing());
    }
}
