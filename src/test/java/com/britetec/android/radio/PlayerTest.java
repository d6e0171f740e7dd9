/*
 * Tests the music and radio players through the screen and through the static mediaPlayer fields
 * of the services, read by reflection. Playback runs on ShadowMediaPlayer with the stream
 * durations that AppHost.launch registers. A song therefore ends only when the main looper's clock
 * moves past its remaining time, which is what playTheRestOfTheSong does. Audio focus changes are
 * made by calling the app's last focus listener directly. Each test first launches an activity
 * into the shared field, which the helpers use.
 */
package com.britetec.android.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.britetec.android.radio.model.Song;
import com.britetec.android.radio.service.PlayListMusicService;
import com.britetec.android.radio.service.PlayRadioService;
import com.britetec.android.radio.util.AppUtils;
import com.britetec.android.radio.util.SongStore;
import com.ispl.android.radio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import stub.StandInServer;

/**
 * The players: the music player of the search results and of the playlists, the radio player,
 * and Now playing.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private MainActivity activity;

    private View page() {
        return activity.findViewById(R.id.frame_container);
    }

    /**
     * Reads the static mediaPlayer field of the given service class, null until that service
     * creates its player. A reflection failure becomes an AssertionError, so the test fails rather
     * than erroring.
     */
    private static MediaPlayer player(Class<?> service) {
        try {
            Field field = service.getDeclaredField("mediaPlayer");
            field.setAccessible(true);
            return (MediaPlayer) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void waitForPlaying(Class<?> service, String stream) throws InterruptedException {
        // Waits until the service has a player that plays, then checks that it was given this
        // stream URL.
        AppHost.waitFor(() -> player(service) != null && player(service).isPlaying());
        assertEquals(DataSource.toDataSource(stream), shadowOf(player(service)).getDataSource());
    }

    /** Searches "summer rain", which finds the acoustic version (9800 plays) above the other. */
    private void searchSummerRain() throws InterruptedException {
        AppHost.chooseDrawerItem(activity, 2);
        ((SearchView) activity.findViewById(R.id.item_search_view)).setQuery("summer rain", true);
        AppHost.waitForLoading();
    }

    /**
     * Clicking a result row also opens Now Playing, as the first test asserts.
     */
    private void playSearchResult(String title, String stream) throws InterruptedException {
        AppHost.click(page(), title);
        waitForPlaying(PlayListMusicService.class, stream);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        AppHost.idle();
    }

    private static int imageOf(View view) {
        // getCreatedFromResId gives the resource the drawable was loaded from, so icons compare as
        // resource ids.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private static PorterDuffColorFilter tint(int color) {
        // Builds the filter that the repeat icon's own filter is compared against by value.
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    private static void playTheRestOfTheSong() {
        MediaPlayer player = player(PlayListMusicService.class);
        // ShadowMediaPlayer fires completion by the main looper's clock, so idling for the time
        // left plus 100 ms passes the end. For example, at 65000 ms into a 200000 ms stream it
        // idles 135100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(player.getDuration() - player.getCurrentPosition() + 100));
    }

    @Test
    public void searchResultPlaysWithItsControls() throws Exception {
        activity = AppHost.launch();
        searchSummerRain();
        // The acoustic track is row 1 of 2, first by its plays, and plays stream 102.
        playSearchResult("Summer Rain (Acoustic)", "http://streams.music.example/102");
        assertEquals("Now Playing", AppHost.pageTitle(activity));
        assertEquals("Summer Rain (Acoustic)", text(R.id.song_name_textview));
        assertEquals("1 of 2", text(R.id.song_position_textview));
        // Moves the clock by 65.5 s: the start time reads 1:05, and 65.5 s of the 3:21 (201 s)
        // length is 32 as a whole percentage.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(65500));
        assertEquals("1:05", text(R.id.start_time_textview));
        assertEquals("3:21", text(R.id.end_time_textview));
        assertEquals(32, ((SeekBar) activity.findViewById(R.id.song_seekbar)).getProgress());

        click(R.id.play_image_button);
        assertFalse(player(PlayListMusicService.class).isPlaying());
        assertEquals(R.drawable.btn_play, imageOf(activity.findViewById(R.id.play_image_button)));
        click(R.id.play_image_button);
        assertEquals(R.drawable.btn_pause, imageOf(activity.findViewById(R.id.play_image_button)));

        // Previous on the first song stays on it. Next moves to stream 101, and Next on the last
        // song stays at 2 of 2.
        click(R.id.previous_image_button);
        assertEquals("1 of 2", text(R.id.song_position_textview));
        click(R.id.next_image_button);
        waitForPlaying(PlayListMusicService.class, "http://streams.music.example/101");
        assertEquals("Summer Rain", text(R.id.song_name_textview));
        click(R.id.next_image_button);
        assertEquals("2 of 2", text(R.id.song_position_textview));

        click(R.id.shuffle_imageview);
        assertEquals("Shuffle is ON", ShadowToast.getTextOfLatestToast());
        click(R.id.shuffle_imageview);
        assertEquals("Shuffle is OFF", ShadowToast.getTextOfLatestToast());

        ImageView repeat = (ImageView) activity.findViewById(R.id.repeat_imageview);
        // Three taps cycle the repeat icon: repeat_one in white, repeat in white, then repeat
        // tinted in the theme color.
        int[] icons = {R.drawable.repeat_one, R.drawable.repeat, R.drawable.repeat};
        int[] tints = {Color.WHITE, Color.WHITE, AppUtils.getThemeColor()};
        for (int i = 0; i < 3; i++) {
            click(R.id.repeat_imageview);
            assertEquals(icons[i], imageOf(repeat));
            assertEquals(tint(tints[i]), repeat.getColorFilter());
        }

        View art = activity.findViewById(R.id.song_imageview);
        View equalizer = activity.findViewById(R.id.equalizer_linearlayout);
        View visualizer = activity.findViewById(R.id.visualizerview);
        // The equalizer replaces the song art. The visualizer then replaces the equalizer, and a
        // second tap on it brings the equalizer back.
        click(R.id.equalizer_imageview);
        assertEquals(View.VISIBLE, equalizer.getVisibility());
        assertEquals(View.GONE, art.getVisibility());
        click(R.id.visualizer_imageview);
        assertEquals(View.VISIBLE, visualizer.getVisibility());
        assertEquals(View.GONE, equalizer.getVisibility());
        click(R.id.visualizer_imageview);
        assertEquals(View.GONE, visualizer.getVisibility());
        assertEquals(View.VISIBLE, equalizer.getVisibility());

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        SeekBar volume = (SeekBar) activity.findViewById(R.id.volume_seekbar);
        int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Each plus or minus moves the music stream volume by one, and the volume seek bar follows
        // it. Two up and one down leaves it one above the start.
        click(R.id.plus_imageview);
        click(R.id.plus_imageview);
        assertEquals(before + 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        click(R.id.minus_imageview);
        assertEquals(before + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(before + 1, volume.getProgress());

        // The last song, reached with Next, ends and nothing follows it.
        playTheRestOfTheSong();
        AppHost.idle();
        assertFalse(AppUtils.isMusicPlaying());
    }

    /**
     * Only the row at that position has the theme color background, and every other row is white.
     * The cast needs each row background to be a plain ColorDrawable.
     */
    private void assertMarkedRow(int position) {
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.song_list_linearlayout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            int background = ((ColorDrawable) rows.getChildAt(i).getBackground()).getColor();
            assertEquals(i == position ? AppUtils.getThemeColor() : Color.WHITE, background);
        }
    }

    @Test
    public void endedSongIsFollowedAsRepeatSaysAndMarkedInTheSearchList() throws Exception {
        activity = AppHost.launch();
        searchSummerRain();
        playSearchResult("Summer Rain (Acoustic)", "http://streams.music.example/102");
        // Two taps set the repeat mode in which the list wraps: 102, then 101, then 102 again.
        click(R.id.repeat_imageview);
        click(R.id.repeat_imageview);
        // Back leaves Now Playing for the result list while the song keeps playing.
        activity.onBackPressed();
        AppHost.waitForLoading();
        assertMarkedRow(0);

        playTheRestOfTheSong();
        waitForPlaying(PlayListMusicService.class, "http://streams.music.example/101");
        assertMarkedRow(1);
        playTheRestOfTheSong();
        waitForPlaying(PlayListMusicService.class, "http://streams.music.example/102");
        assertMarkedRow(0);

        // The music icon reopens Now Playing for the song already playing, which is still stream
        // 102.
        activity.findViewById(R.id.music_imageview).performClick();
        waitForPlaying(PlayListMusicService.class, "http://streams.music.example/102");
        // One more tap gives the mode in which the list plays through once: 102, then 101, then
        // nothing.
        click(R.id.repeat_imageview);
        activity.onBackPressed();
        AppHost.waitForLoading();
        playTheRestOfTheSong();
        waitForPlaying(PlayListMusicService.class, "http://streams.music.example/101");
        playTheRestOfTheSong();
        AppHost.idle();
        assertFalse(AppUtils.isMusicPlaying());
    }

    /** Opens the radio stations of a genre from the drawer. */
    private void openStations(String genre, String subgenre) throws InterruptedException {
        AppHost.chooseDrawerItem(activity, 5);
        AppHost.waitForLoading();
        AppHost.click(page(), genre);
        AppHost.waitForLoading();
        AppHost.click(page(), subgenre);
        AppHost.waitForLoading();
    }

    /** Opens a player through the view with that text and taps Play at once, before the player's service has bound. */
    private void openPlayerAndTapPlayAtOnce(View root, String text) {
        View view = AppHost.find(root, text);
        // No idle comes after the click, so the service's bind is not yet delivered when Play is
        // tapped. executePendingTransactions only commits the player fragment, so its play button
        // exists.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        activity.findViewById(R.id.play_image_button).performClick();
    }

    private String nowPlayingTag() {
        // Checks the tags in this order and returns the first whose fragment is present, or null.
        for (String tag : new String[]{"PlayMusic", "PlayPlayList", "PlayRadio"}) {
            if (activity.getSupportFragmentManager().findFragmentByTag(tag) != null) {
                return tag;
            }
        }
        return null;
    }

    /** Whether the drawer's Now playing icon animates once shown, as it is when the drawer opens. */
    private static boolean drawerIconAnimates() {
        // setVisible(true, false) does what showing the icon in the drawer does; isRunning then
        // tells whether the app left the animation started.
        AnimationDrawable animation = (AnimationDrawable) AppUtils.getPlayingIcon().getDrawable();
        animation.setVisible(true, false);
        return animation.isRunning();
    }

    @Test
    public void nowPlayingOpensThePlayerThatPlays() throws Exception {
        // The playlist and its one song are stored before launch, so the playlist page lists
        // Party.
        long id = SongStore.createPlaylist("Party", RuntimeEnvironment.getApplication(), "Online");
        SongStore.addSong(new Song("111", "City Beat", "MC Flow", 190000, 210, 8800, "http://streams.music.example/111",
                "Hip Hop", "original", "2018"), "" + id, RuntimeEnvironment.getApplication());
        activity = AppHost.launch();
        // Before anything plays, the music icon shows a dialog with song_playing_message.
        activity.findViewById(R.id.music_imageview).performClick();
        assertTrue(AppHost.dialogTexts().contains(activity.getString(R.string.song_playing_message)));

        searchSummerRain();
        openPlayerAndTapPlayAtOnce(page(), "Summer Rain");
        waitForPlaying(PlayListMusicService.class, "http://streams.music.example/101");
        assertTrue(drawerIconAnimates());
        // Leaving the player and then using the icon reopens PlayMusic with the song that plays.
        // Pausing it then stops the drawer icon.
        AppHost.chooseDrawerItem(activity, 0);
        activity.findViewById(R.id.music_imageview).performClick();
        AppHost.idle();
        assertEquals("PlayMusic", nowPlayingTag());
        assertEquals("Summer Rain", text(R.id.song_name_textview));
        click(R.id.play_image_button);
        assertFalse(drawerIconAnimates());

        // Drawer row 4 lists the playlists. The first song of Party opens a dialog whose Play
        // button starts it.
        AppHost.chooseDrawerItem(activity, 4);
        AppHost.click(page(), "Party");
        ((ListView) activity.findViewById(R.id.playlist_listview)).performItemClick(null, 0, 0);
        openPlayerAndTapPlayAtOnce(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Play");
        waitForPlaying(PlayListMusicService.class, "http://streams.music.example/111");
        AppHost.chooseDrawerItem(activity, 0);
        // Drawer row 3 is Now Playing, which here shows the playlist player's fragment.
        AppHost.chooseDrawerItem(activity, 3);
        assertEquals("PlayPlayList", nowPlayingTag());
        assertEquals("City Beat", text(R.id.song_name_textview));

        openStations("Jazz", "Smooth Jazz");
        openPlayerAndTapPlayAtOnce(page(), "Smooth Jazz Lounge");
        waitForPlaying(PlayRadioService.class, "http://streams.radio.example/2101");
        AppHost.chooseDrawerItem(activity, 0);
        activity.findViewById(R.id.music_imageview).performClick();
        AppHost.idle();
        assertEquals("PlayRadio", nowPlayingTag());
        assertTrue(drawerIconAnimates());
    }

    private static void changeAudioFocus(int focusChange) {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Calls the listener of the app's most recent focus request, as the system would, then
        // runs what that posted.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(focusChange);
        AppHost.idle();
    }

    private void assertFocusPausesAndResumes(Class<?> service) throws InterruptedException {
        // Pause and then play, so the player is playing from a tap before focus changes.
        click(R.id.play_image_button);
        click(R.id.play_image_button);
        changeAudioFocus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player(service).isPlaying());
        changeAudioFocus(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player(service).isPlaying());

        // A pause made by the user holds: regaining focus does not restart playback.
        click(R.id.play_image_button);
        changeAudioFocus(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(player(service).isPlaying());

        click(R.id.play_image_button);
        changeAudioFocus(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(player(service).isPlaying());
    }

    @Test
    public void stationThatCannotBeFetchedIsReported() throws Exception {
        activity = AppHost.launch();
        openStations("Jazz", "Smooth Jazz");
        // The server stops only after the station list has loaded, so only the station's own fetch
        // fails; the next launch starts the server again.
        StandInServer.stop();
        AppHost.click(page(), "Smooth Jazz Lounge");
        AppHost.waitForLoading();
        assertEquals(Arrays.asList(activity.getString(R.string.server_error_message), "OK"), AppHost.dialogTexts());
        assertFalse(AppUtils.isRadioPlaying());
    }

    @Test
    public void audioFocusLostPausesUntilItReturns() throws Exception {
        activity = AppHost.launch();
        searchSummerRain();
        playSearchResult("Summer Rain", "http://streams.music.example/101");
        assertFocusPausesAndResumes(PlayListMusicService.class);

        // Switches to radio while music plays; the radio service makes its own player, and the
        // focus checks run on that player.
        openStations("Rock", "Hard Rock");
        AppHost.click(page(), "Hard Rock Hits");
        waitForPlaying(PlayRadioService.class, "http://streams.radio.example/1201");
        assertNotNull(player(PlayRadioService.class));
        assertFocusPausesAndResumes(PlayRadioService.class);
    }
}
