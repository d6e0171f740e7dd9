/*
 * Tests the screens whose content the app loads over the network from StandInServer, driving
 * MainActivity through the drawer, row clicks, the back key and the search view. Each test
 * launches its own activity into the shared field. Every step that may load waits for the loading
 * dialog to go before reading the page, so the assertions see loaded lists rather than an empty
 * page.
 */
package com.britetec.android.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.britetec.android.radio.service.PlayRadioService;
import com.ispl.android.radio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.StandInServer;

/**
 * The screens that read the outside services, answered by the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineScreensTest {

    private MainActivity activity;

    private View page() {
        return activity.findViewById(R.id.frame_container);
    }

    /**
     * Clicks a row by its text inside the page area and waits out any loading it starts.
     */
    private void open(String row) throws InterruptedException {
        AppHost.click(page(), row);
        AppHost.waitForLoading();
    }

    private void back() throws InterruptedException {
        activity.onBackPressed();
        AppHost.waitForLoading();
    }

    /**
     * Setting the query with submit true fires the submit that a keyboard enter would.
     */
    private void search(String query) throws InterruptedException {
        ((SearchView) activity.findViewById(R.id.item_search_view)).setQuery(query, true);
        AppHost.waitForLoading();
    }

    /** The titles of the search result rows, top to bottom. */
    private List<String> resultTitles() {
        List<String> titles = new ArrayList<>();
        // Each child of song_list_linearlayout is one result row, read through its
        // song_title_textview.
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.song_list_linearlayout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.song_title_textview)).getText().toString());
        }
        return titles;
    }

    @Test
    public void topSongsFollowTheChosenCountryAndOpenTheSearch() throws Exception {
        activity = AppHost.launch();
        open("Top Songs");
        assertEquals("Top Songs", AppHost.pageTitle(activity));
        assertEquals(Arrays.asList("Summer Rain", "Night Drive", "Golden Hour"), AppHost.texts(activity));

        back();
        activity.findViewById(R.id.country_imageview).performClick();
        // The country choice is a dialog. Picking its first row changes the country that the next
        // Top Songs list is for, which the different list after it shows.
        ListView countries = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.country_name_listview);
        countries.performItemClick(null, 0, 0);
        AppHost.idle();
        open("Top Songs");
        assertEquals(Arrays.asList("Monsoon Melody", "Golden Hour"), AppHost.texts(activity));

        // A top song opens the search page with its title as the query, which here finds one
        // track.
        open("Golden Hour");
        assertEquals("Search", AppHost.pageTitle(activity));
        assertEquals(Arrays.asList("Golden Hour"), resultTitles());
    }

    @Test
    public void anotherGenreSearchesItsName() throws Exception {
        activity = AppHost.launch();
        // A genre other than Top Songs opens the search for the genre's name.
        open("Jazz");
        assertEquals("Search", AppHost.pageTitle(activity));
        assertEquals(Arrays.asList("Blue Morning", "Harbour Lights"), resultTitles());
    }

    @Test
    public void searchListsTracksByPlayCountOrReportsWhatFailed() throws Exception {
        activity = AppHost.launch();
        // Drawer row 2 is the search page.
        AppHost.chooseDrawerItem(activity, 2);
        search("summer rain");
        // The search view's text and its Cancel come first, then the texts of each row in turn.
        // The row ending in 9800 is above the one ending in 5400, so rows go by play count.
        assertEquals(Arrays.asList("summer rain", "Cancel", "Summer Rain (Acoustic)", "3:21", "Leo Grant", "45", "9800",
                "Summer Rain", "3:05", "Ava Stone", "120", "5400"), AppHost.texts(activity));

        search("no such song");
        // When the server answers with a failure, the list stays empty and the server error shows
        // as a toast.
        assertEquals(activity.getString(R.string.server_error_message), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("no such song", "Cancel"), AppHost.texts(activity));

        // With the server down, the failure shows as a dialog with the internet message instead.
        StandInServer.stop();
        try {
            search("rain");
            assertEquals(Arrays.asList(activity.getString(R.string.internet_message), "OK"), AppHost.dialogTexts());
        } finally {
            // Restarted even when an assertion fails, so the stop lasts only for this step.
            StandInServer.start();
        }
    }

    @Test
    public void billboardChartTitlesOpenTheSearchWithoutTheirRank() throws Exception {
        activity = AppHost.launch();
        // Drawer row 1 lists the Billboard countries.
        AppHost.chooseDrawerItem(activity, 1);
        assertEquals(Arrays.asList("United States", "United Kingdom", "Canada"), AppHost.texts(activity));

        open("United Kingdom");
        assertEquals("United Kingdom Billboard", AppHost.pageTitle(activity));
        assertEquals(Arrays.asList("1. London Lights", "2. Summer Rain"), AppHost.texts(activity));

        // Opening a ranked title searches for it without the "2. " prefix, so both Summer Rain
        // tracks come back.
        open("2. Summer Rain");
        assertEquals(Arrays.asList("Summer Rain (Acoustic)", "Summer Rain"), resultTitles());
    }

    /**
     * Reads the static mediaPlayer field of PlayRadioService by reflection; it is null until the
     * service makes a player. A reflection failure fails the test as an AssertionError.
     */
    private static MediaPlayer radioPlayer() {
        try {
            Field field = PlayRadioService.class.getDeclaredField("mediaPlayer");
            field.setAccessible(true);
            return (MediaPlayer) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void waitForStation(String name, String id) throws Exception {
        // Waits for the shadow's STARTED state rather than for a non-null player, so the stream
        // has really begun before the checks.
        AppHost.waitFor(() -> radioPlayer() != null && shadowOf(radioPlayer()).getState() == ShadowMediaPlayer.State.STARTED);
        // The stream URL is the radio base followed by the station id.
        assertEquals(DataSource.toDataSource("http://streams.radio.example/" + id), shadowOf(radioPlayer()).getDataSource());
        assertEquals(name, ((TextView) activity.findViewById(R.id.song_name_textview)).getText().toString());
    }

    @Test
    public void radioStreamsTheChosenStationAndMovesThroughTheList() throws Exception {
        activity = AppHost.launch();
        // Drawer row 5 lists the radio genres, which load from the network, hence the wait.
        AppHost.chooseDrawerItem(activity, 5);
        AppHost.waitForLoading();
        assertEquals(Arrays.asList("Rock", "Jazz", "Pop & Dance"), AppHost.texts(activity));
        open("Rock");
        assertEquals(Arrays.asList("Classic Rock", "Hard Rock"), AppHost.texts(activity));
        open("Classic Rock");
        assertEquals(Arrays.asList("Classic Rock Radio", "Seventies Rock", "Rock Legends"), AppHost.texts(activity));

        open("Seventies Rock");
        assertEquals("Now Playing", AppHost.pageTitle(activity));
        waitForStation("Seventies Rock", "1102");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        ImageButton play = (ImageButton) activity.findViewById(R.id.play_image_button);
        // Play toggles: the first tap pauses and shows btn_play, and the second resumes.
        play.performClick();
        assertFalse(radioPlayer().isPlaying());
        assertEquals(R.drawable.btn_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        assertTrue(radioPlayer().isPlaying());

        activity.findViewById(R.id.next_image_button).performClick();
        waitForStation("Rock Legends", "1103");
        // Next on the last station keeps it, so only an idle is needed, as nothing new loads.
        activity.findViewById(R.id.next_image_button).performClick();
        AppHost.idle();
        assertEquals("Rock Legends", ((TextView) activity.findViewById(R.id.song_name_textview)).getText().toString());
        activity.findViewById(R.id.previous_image_button).performClick();
        waitForStation("Seventies Rock", "1102");
        activity.findViewById(R.id.previous_image_button).performClick();
        waitForStation("Classic Rock Radio", "1101");
        // Previous on the first station stays there too.
        activity.findViewById(R.id.previous_image_button).performClick();
        AppHost.idle();
        assertEquals("Classic Rock Radio", ((TextView) activity.findViewById(R.id.song_name_textview)).getText().toString());
    }

    @Test
    public void backGoesWhereTheScreenCameFrom() throws Exception {
        activity = AppHost.launch();
        AppHost.chooseDrawerItem(activity, 5);
        AppHost.waitForLoading();
        open("Rock");
        open("Classic Rock");
        open("Rock Legends");
        // Back from the player returns to the station list, then to the sub-genres, then to the
        // genres.
        back();
        assertEquals(Arrays.asList("Classic Rock Radio", "Seventies Rock", "Rock Legends"), AppHost.texts(activity));
        back();
        assertEquals(Arrays.asList("Classic Rock", "Hard Rock"), AppHost.texts(activity));
        back();
        assertEquals(Arrays.asList("Rock", "Jazz", "Pop & Dance"), AppHost.texts(activity));

        AppHost.chooseDrawerItem(activity, 1);
        open("Canada");
        open("1. Northern Sky");
        // Back from a search opened from a chart returns to that chart, whose title names the
        // country.
        back();
        assertEquals("Canada Billboard", AppHost.pageTitle(activity));
        back();
        assertEquals(Arrays.asList("United States", "United Kingdom", "Canada"), AppHost.texts(activity));

        AppHost.chooseDrawerItem(activity, 0);
        open("Top Songs");
        open("Night Drive");
        back();
        assertEquals(Arrays.asList("Summer Rain", "Night Drive", "Golden Hour"), AppHost.texts(activity));
        // Back from Top Songs returns to the genres page, and so does back from a genre's search.
        back();
        assertEquals("Genres", AppHost.pageTitle(activity));
        open("Pop");
        back();
        assertEquals("Genres", AppHost.pageTitle(activity));
    }
}
