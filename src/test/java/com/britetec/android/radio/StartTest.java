/*
 * Checks the first screen and the drawer: launch must show the Genres page listing genre_array
 * with Top Songs first, and each drawer position must open its titled page. Positions 3 and 6 are
 * checked after the loop instead, by the song-playing message and by the store intent.
 */
package com.britetec.android.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ispl.android.radio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsTheGenresOfTheResources() throws Exception {
        MainActivity activity = AppHost.launch();

        assertEquals("Genres", AppHost.pageTitle(activity));
        assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.genre_array)), AppHost.texts(activity));
        assertEquals("Top Songs", AppHost.texts(activity).get(0));
    }

    @Test
    public void everyDrawerEntryOpensItsScreen() throws Exception {
        MainActivity activity = AppHost.launch();
        // null marks the positions that have no page title to compare.
        String[] titles = {"Genres", "Billboard", "Search", null, "Playlist", "Radio", null, "Privacy Policy", "Settings"};
        for (int position = 0; position < titles.length; position++) {
            AppHost.chooseDrawerItem(activity, position);
            // Lets each screen finish loading before its title is read.
            AppHost.waitForLoading();
            if (titles[position] != null) {
                assertEquals(titles[position], AppHost.pageTitle(activity));
            }
        }
        AppHost.chooseDrawerItem(activity, 3);
        assertTrue(AppHost.dialogTexts().contains(activity.getString(R.string.song_playing_message)));

        AppHost.chooseDrawerItem(activity, 6);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.ispl.android.radio&hl=en", rate.getDataString());
    }
}
