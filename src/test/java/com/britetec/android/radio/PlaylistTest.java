/*
 * Drives MainActivity's playlist screens under Robolectric: creating playlists, adding a searched
 * song, filtering, removing, clearing, deleting, playing and editing song tags. Tests that need
 * existing playlists write them into SongStore with savePlaylist before AppHost.launch, so they
 * are in the store when the screens first read it. Each test then moves by drawer position and
 * visible labels and reaches the current screen, the newest dialog and the playlist ListView
 * through the helpers, which all read the activity field set by launch.
 */
package com.britetec.android.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.britetec.android.radio.model.Song;
import com.britetec.android.radio.util.AppUtils;
import com.britetec.android.radio.util.SongStore;
import com.ispl.android.radio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Playlists and their songs, kept by SongStore.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Tests save these in the order Summer Rain, Night Drive, Acoustic, and the positions and
     * title lists they assert follow that order; City Beat goes only into the Party playlist, so
     * its presence shows which playlist a list belongs to.
     */
    private static final Song SUMMER_RAIN = new Song("101", "Summer Rain", "Ava Stone", 185000, 120, 5400,
            "http://streams.music.example/101", "Pop", "original", "2019");
    private static final Song NIGHT_DRIVE = new Song("103", "Night Drive", "The Midnight Crew", 240000, 300, 12000,
            "http://streams.music.example/103", "Electronic", "original", "2018");
    /** Saved with no year. */
    private static final Song ACOUSTIC = new Song("102", "Summer Rain (Acoustic)", "Leo Grant", 201000, 45, 9800,
            "http://streams.music.example/102", "Pop", "remix", null);
    private static final Song CITY_BEAT = new Song("111", "City Beat", "MC Flow", 190000, 210, 8800,
            "http://streams.music.example/111", "Hip Hop", "original", "2018");

    private MainActivity activity;

    private static void savePlaylist(String name, Song... songs) {
        // createPlaylist returns a numeric id while addSong takes it as a string, hence the "" +
        // id; every test calls this before launching, so the playlists exist when the screens
        // first read the store.
        long id = SongStore.createPlaylist(name, RuntimeEnvironment.getApplication(), "Online");
        for (Song song : songs) {
            SongStore.addSong(song, "" + id, RuntimeEnvironment.getApplication());
        }
    }

    private View page() {
        return activity.findViewById(R.id.frame_container);
    }

    private static View dialog() {
        // Robolectric's latest dialog changes as soon as another dialog opens, so a dialog still
        // needed after that, such as the playlist picker, has to be captured before.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private void openPlaylist(String name) {
        // Drawer position 4 is the Playlist screen; the playlist is then opened by its name there.
        AppHost.chooseDrawerItem(activity, 4);
        AppHost.click(page(), name);
    }

    private ListView songList() {
        return (ListView) activity.findViewById(R.id.playlist_listview);
    }

    private List<String> songTitles() {
        List<String> titles = new ArrayList<>();
        // Reads the adapter rather than the visible rows, so the count reflects an active filter,
        // which the filter test relies on.
        for (int i = 0; i < songList().getAdapter().getCount(); i++) {
            titles.add(((Song) songList().getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    /** Taps a song of the open playlist, then a button of the dialog that asks what to do. */
    private void songAction(int position, String button) throws InterruptedException {
        songList().performItemClick(null, position, position);
        AppHost.click(dialog(), button);
        AppHost.waitForLoading();
    }

    private String field(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void addedPlaylistIsListedOnceByName() throws Exception {
        activity = AppHost.launch();
        AppHost.chooseDrawerItem(activity, 4);
        // The same name is saved twice: the second save must be refused with the exists message
        // and leave a single Road Trip row under the add row.
        for (int i = 0; i < 2; i++) {
            AppHost.click(page(), "+ Add playlist");
            ((EditText) dialog().findViewById(R.id.folder_name_edittext)).setText("Road Trip");
            AppHost.click(dialog(), "Save");
        }
        assertEquals(Arrays.asList("+ Add playlist", "Road Trip"), AppHost.texts(activity));
        assertTrue(AppHost.dialogTexts().contains(activity.getString(R.string.playlist_exists_message)));
    }

    @Test
    public void searchResultIsAddedToAPlaylistOnce() throws Exception {
        activity = AppHost.launch();
        AppHost.chooseDrawerItem(activity, 2);
        ((SearchView) activity.findViewById(R.id.item_search_view)).setQuery("night drive", true);
        AppHost.waitForLoading();

        activity.findViewById(R.id.add_playlist_imageview).performClick();
        AppHost.click(dialog(), "Add to playlist");
        // Kept because the create-playlist dialog opened next becomes the latest dialog, and the
        // picker is still checked and used after that dialog closes.
        Dialog picker = ShadowDialog.getLatestDialog();
        // With no playlist yet the picker shows its error line; once Drive is saved the line is
        // gone and Drive is offered as a row in the same picker.
        assertEquals(View.VISIBLE, picker.findViewById(R.id.playlist_error_textview).getVisibility());
        picker.findViewById(R.id.add_imageview).performClick();
        ((EditText) dialog().findViewById(R.id.folder_name_edittext)).setText("Drive");
        AppHost.click(dialog(), "Save");
        assertEquals(View.GONE, picker.findViewById(R.id.playlist_error_textview).getVisibility());
        AppHost.click(picker.getWindow().getDecorView(), "Drive");
        assertEquals(Arrays.asList(activity.getString(R.string.song_added_message), "OK"), AppHost.dialogTexts());
        AppHost.click(dialog(), "OK");
        assertTrue(!picker.isShowing());

        // Adding the same song to Drive again must be refused with the exists message, so opening
        // Drive afterwards lists one copy.
        activity.findViewById(R.id.add_playlist_imageview).performClick();
        AppHost.click(dialog(), "Add to playlist");
        AppHost.click(dialog(), "Drive");
        assertEquals(Arrays.asList(activity.getString(R.string.song_exists_message), "OK"), AppHost.dialogTexts());

        openPlaylist("Drive");
        assertEquals(Arrays.asList("Night Drive"), songTitles());
    }

    @Test
    public void openPlaylistFiltersEditsClearsAndDeletes() throws Exception {
        savePlaylist("Favourites", SUMMER_RAIN, NIGHT_DRIVE, ACOUSTIC);
        activity = AppHost.launch();
        openPlaylist("Favourites");
        assertEquals(Arrays.asList("Summer Rain", "Night Drive", "Summer Rain (Acoustic)"), songTitles());

        SearchView filter = (SearchView) activity.findViewById(R.id.item_search_view);
        // Matching ignores case and takes "(" literally: "RAIN (" is in "Summer Rain (Acoustic)"
        // but in neither "Summer Rain" nor "Night Drive". The query is not submitted, so the
        // filter follows typed text alone.
        filter.setQuery("RAIN (", false);
        assertEquals(Arrays.asList("Summer Rain (Acoustic)"), songTitles());
        AppHost.click(page(), "Cancel");
        assertEquals(3, songTitles().size());

        AppHost.click(page(), "Edit");
        // In edit mode each row shows a remove icon; child 1 is the second visible row, Night
        // Drive.
        View nightDriveRow = songList().getChildAt(1);
        assertEquals(View.VISIBLE, nightDriveRow.findViewById(R.id.playlist_imageview).getVisibility());
        nightDriveRow.findViewById(R.id.playlist_imageview).performClick();
        AppHost.click(page(), "Done");
        // Leaving for Genres and reopening makes the list come from the store again, so the check
        // shows the removal was saved, not just hidden.
        AppHost.chooseDrawerItem(activity, 0);
        openPlaylist("Favourites");
        assertEquals(Arrays.asList("Summer Rain", "Summer Rain (Acoustic)"), songTitles());

        // Clear empties the playlist but keeps it; Delete then removes it and returns to the
        // Playlist overview with only the add row left.
        AppHost.click(page(), "Clear");
        AppHost.click(dialog(), "Yes");
        assertEquals(0, songTitles().size());
        AppHost.click(page(), "Delete");
        AppHost.click(dialog(), "Yes");
        assertEquals("Playlist", AppHost.pageTitle(activity));
        assertEquals(Arrays.asList("+ Add playlist"), AppHost.texts(activity));
    }

    @Test
    public void playedSongShowsInThePlaylistPlayerAndBackReturnsWithItStillNowPlaying() throws Exception {
        // Party is saved only to be deleted later, showing that deleting another playlist leaves
        // the playing song and its position alone.
        savePlaylist("Party", CITY_BEAT);
        savePlaylist("Favourites", SUMMER_RAIN, NIGHT_DRIVE, ACOUSTIC);
        activity = AppHost.launch();
        openPlaylist("Favourites");
        songAction(1, "Play");

        assertEquals("Now Playing", AppHost.pageTitle(activity));
        assertEquals("Night Drive", field(R.id.song_name_textview));
        // Position 1 of three songs reads as "2 of 3".
        assertEquals("2 of 3", field(R.id.song_position_textview));
        // Back returns to the playlist with its order unchanged; the player is then reached again
        // through drawer position 3 and through the music icon, each showing the same song.
        activity.onBackPressed();
        AppHost.idle();
        assertEquals(Arrays.asList("Summer Rain", "Night Drive", "Summer Rain (Acoustic)"), songTitles());

        AppHost.chooseDrawerItem(activity, 3);
        assertEquals("Night Drive", field(R.id.song_name_textview));
        assertEquals("2 of 3", field(R.id.song_position_textview));
        activity.onBackPressed();
        AppHost.idle();
        activity.findViewById(R.id.music_imageview).performClick();
        AppHost.idle();
        assertEquals("Night Drive", field(R.id.song_name_textview));
        assertEquals("2 of 3", field(R.id.song_position_textview));

        openPlaylist("Party");
        AppHost.click(page(), "Delete");
        AppHost.click(dialog(), "Yes");
        AppHost.chooseDrawerItem(activity, 3);
        assertEquals("Night Drive", field(R.id.song_name_textview));
        assertEquals("2 of 3", field(R.id.song_position_textview));
    }

    @Test
    public void songThatCannotBeReadStopsLoading() throws Exception {
        // The test expects this song not to start: once the Play action has finished loading,
        // playlist playback must not be marked as running.
        savePlaylist("Favourites", new Song("112", "Lost Song", "Nobody", 1000, 0, 0,
                "http://streams.music.example/112", "Pop", "original", "2019"));
        activity = AppHost.launch();
        openPlaylist("Favourites");
        songAction(0, "Play");
        assertFalse(AppUtils.isPlaylistPlaying());
    }

    @Test
    public void editedTagsAreStored() throws Exception {
        savePlaylist("Favourites", SUMMER_RAIN, NIGHT_DRIVE, ACOUSTIC);
        activity = AppHost.launch();
        openPlaylist("Favourites");
        songAction(1, "Edit tag");
        assertEquals("Night Drive", field(R.id.song_title_edittext));
        assertEquals("The Midnight Crew", field(R.id.song_artist_edittext));
        // Next steps through the playlist in saved order and stays on the last song; Acoustic was
        // saved with a null year, which the year field shows as empty.
        AppHost.click(page(), "Next");
        assertEquals("Summer Rain (Acoustic)", field(R.id.song_title_edittext));
        assertEquals("", field(R.id.song_year_edittext));
        AppHost.click(page(), "Next");
        assertEquals("Summer Rain (Acoustic)", field(R.id.song_title_edittext));
        AppHost.click(page(), "Previous");
        AppHost.click(page(), "Previous");
        assertEquals("Summer Rain", field(R.id.song_title_edittext));

        // Saving with nothing changed is refused with a toast; after the album is set, saving
        // leads back to the playlist in its saved order, and the editor then reads the album back.
        AppHost.click(page(), "Save");
        assertEquals("Nothing to update", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.song_album_edittext)).setText("Seasons");
        AppHost.click(page(), "Save");
        assertEquals(Arrays.asList("Summer Rain", "Night Drive", "Summer Rain (Acoustic)"), songTitles());

        songAction(0, "Edit tag");
        assertEquals("Seasons", field(R.id.song_album_edittext));
    }

    @Test
    public void anotherPlaylistListsItsOwnSongsAfterPlayingAndEditing() throws Exception {
        savePlaylist("Favourites", SUMMER_RAIN, NIGHT_DRIVE);
        savePlaylist("Party", CITY_BEAT);
        activity = AppHost.launch();
        openPlaylist("Favourites");
        // Playing from Favourites and then editing a Party song must change neither playlist's
        // song list.
        songAction(0, "Play");
        openPlaylist("Party");
        assertEquals(Arrays.asList("City Beat"), songTitles());

        songAction(0, "Edit tag");
        openPlaylist("Favourites");
        assertEquals(Arrays.asList("Summer Rain", "Night Drive"), songTitles());
    }
}
