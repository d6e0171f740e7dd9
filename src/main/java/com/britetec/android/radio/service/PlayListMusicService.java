/*
 * Plays a list of songs from their file paths through one static MediaPlayer and mirrors playback
 * in views handed in from the activity. Clients bind through LocalBinder, then call setSongList,
 * bindViews and setCurrentIndex before playCurrentSong, because loading a song needs the activity
 * and the bound text views and seek bar. playCurrentSong resets the player and prepares it
 * asynchronously; onPrepared starts playback and the progressUpdater loop, onCompletion releases
 * the player and picks the next index from the shuffle flag and repeatMode, and onError releases
 * it. The player, visualizer, seek bar, time texts and play button are static so that the static
 * releasePlayer, pauseOrResume and progressUpdater can reach them. The visualizer is rebuilt with
 * each new player, and the equalizer is too once a layout is bound, because both attach to the
 * player's audio session.
 */
package com.britetec.android.radio.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.britetec.android.radio.MainActivity;
import com.britetec.android.radio.VisualizerView;
import com.britetec.android.radio.model.Song;
import com.britetec.android.radio.util.AppUtils;
import com.britetec.android.radio.fragments.PlaylistSearchFragment;
import com.ispl.android.radio.R;

import java.io.IOException;
import java.util.List;
import java.util.Random;


public class PlayListMusicService extends Service implements AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener,
        SeekBar.OnSeekBarChangeListener {

    /**
     * Clients in the same process cast the IBinder from onBind to LocalBinder and call getService
     * to reach this instance directly.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Set to null by releasePlayer and onUnbind; playCurrentSong then builds a fresh one through
     * initPlayer, and progressUpdater stops rescheduling while it is null.
     */
    private static MediaPlayer mediaPlayer;
    /**
     * Held by reference from setSongList; currentIndex indexes into it and onCompletion reads its
     * size, so it must be set before any song completes.
     */
    private List<Song> songList;
    private String tag = "FreeMusic";
    private boolean debugEnabled = AppUtils.DEBUG;
    private Context context;
    /**
     * Position in songList of the song being played; playCurrentSong saves it as the
     * "playlist_song_position" parameter.
     */
    private int currentIndex;
    /**
     * Attached to the audio session of the current player and released together with it in
     * releasePlayer and onUnbind.
     */
    private static Visualizer visualizer;
    /**
     * Set by playNext and playPrevious, and cleared once the chosen song is prepared. Read and
     * cleared only in the shuffle-off, repeat-off branch of onCompletion.
     */
    private boolean skipRequested = false;
    /**
     * Non-static views from bindViews, used only by the instance toggles and playCurrentSong.
     */
    private ImageView artView, shuffleButton, repeatButton, visualizerButton, equalizerButton;

    /**
     * Flipped by toggleShuffle; when true, onCompletion picks a random index instead of the next
     * one.
     */
    private boolean shuffleEnabled = false;

    /**
     * Static because the static progressUpdater rewrites the two time texts on every tick.
     */
    private static TextView currentTimeText = null, durationText = null, trackCountText = null;
    /**
     * Starts true; togglePlayPause sets it false on a user pause, and while it is false
     * pauseOrResume does nothing, so focus changes never restart a song the user paused.
     */
    private static boolean playing = true;
    /**
     * Its range is fixed at 0 to 100 by playCurrentSong, so its progress is a percentage of the
     * song.
     */
    private static SeekBar seekBar;
    private static ImageButton playButton;
    private VisualizerView visualizerView;
    private FragmentActivity activity;

    /**
     * Track which panel the user switched on; the toggles read both flags to decide whether the
     * art, the visualizer or the equalizer layout is shown.
     */
    private boolean equalizerVisible = false, visualizerVisible = false;

    /**
     * Container that setupEqualizerViews fills with a header and one labelled slider row per band.
     */
    private LinearLayout equalizerLayout;


    /**
     * Rebuilt by setupEqualizerViews on each new player; set to null when building fails.
     */
    private Equalizer equalizer;
    /**
     * 0: repeat off, repeat shuffle
     * 1: repeat current song
     * 2: repeat all songs
     */

    private int repeatMode = 0;

    /**
     * Receives the song title in playCurrentSong, which does not check it for null.
     */
    private TextView titleText;

    /**
     * Created with the no-argument constructor, so its callbacks run on the looper of the thread
     * that first initialised this class; progressUpdater is posted to it.
     */
    public static final Handler handler = new Handler();

    public class LocalBinder extends Binder {
        public PlayListMusicService getService() {
            return PlayListMusicService.this;
        }
    }

    public PlayListMusicService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A fresh service always starts at the first song until setCurrentIndex is called.
        currentIndex = 0;
        // The application context outlives any activity, unlike the activity held from bindViews.
        context = getApplicationContext();
        initPlayer();
    }

    /**
     * The visualizer is set up after the player because it attaches to the player's audio session
     * id. Each call replaces the static player and visualizer, and the equalizer once views are bound.
     */
    public void initPlayer() {
        // Replaces the static player; every later call on it goes through the listeners set below.
        mediaPlayer = new MediaPlayer();
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Registers this service as the focus listener, so onAudioFocusChange receives later
        // losses and gains for the music stream.
        audioManager.requestAudioFocus(this,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);

        // The listeners are set before any prepareAsync call, so onPrepared, onCompletion and
        // onError reach this player.
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        // Must follow the creation of the player, because the visualizer reads its audio session
        // id.
        setupVisualizer();
        // On the first call from onCreate no layout is bound yet, so the equalizer views are built
        // later by bindViews.
        if (equalizerLayout != null) setupEqualizerViews();
    }

    /**
     * Does not reset currentIndex, so a stale index past the new list's end makes playCurrentSong
     * load nothing.
     */
    public void setSongList(List<Song> songList) {
        this.songList = songList;
    }

    /**
     * Acts only through pauseOrResume, which checks the playing flag first.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {

        // Loss pauses and regained focus resumes. Ducking leaves playback as it is.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // Pause playback.
            pauseOrResume(true);
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // Resume playback.
            pauseOrResume(false);
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Stops and frees the player when the last client unbinds; returning false means onRebind is
     * not called for later binds.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (visualizer != null)
            visualizer.release();
        return false;
    }

    /**
     * Does nothing unless bindViews has supplied an activity; a released player is recreated
     * first, so this also serves after onCompletion or a skip.
     */
    public void playCurrentSong() {
        if (activity != null) {
            if (mediaPlayer == null) initPlayer();
            // Marks playback active and not loading; onPrepared sets the same flags again once the
            // song starts.
            AppUtils.setPlayState(false);
            AppUtils.setActive(true);
            AppUtils.setLoading(false);

            ((MainActivity) activity).showProgressDialog();

            //Saving songList current index
            if (debugEnabled) Log.v(tag, "Current Positioin : " + currentIndex);

            // Stored as a string because putParam takes string values.
            AppUtils.putParam("playlist_song_position", currentIndex + "");

            // An index at or past the list's size, or a null list, skips loading entirely.
            if (songList != null && currentIndex < songList.size()) {
                Song song = songList.get(currentIndex);

                if (song != null) {
                    String songName = song.getTitle();
                    // With currentIndex 2 in a list of 5 the counter below reads "3 of 5".
                    titleText.setText(songName); /// Updating textView Name of song.

                    /*** Update track counter ***/
                    trackCountText.setText((currentIndex + 1) + " of " + (songList.size()));

                    // Saving current song name
                    AppUtils.putParam("playlist_song_name", songName);

                    String songPath = song.getPath();

                    currentTimeText.setText("0:00");
                    // Shows the duration from the song's metadata until progressUpdater overwrites
                    // it with the player's own duration.
                    durationText.setText(formatTime(song.getDuration()));

                    /** Setting Progress Bar **/
                    seekBar.setOnSeekBarChangeListener(this);
                    // Reset to the start before loading, so the bar does not show the previous
                    // song's position.
                    seekBar.setProgress(0);
                    seekBar.setMax(100);

                    try {
                        // Returns the player to the idle state, which setDataSource requires when
                        // a previous song was loaded.
                        mediaPlayer.reset();
                        mediaPlayer.setDataSource(songPath);
                        // Returns at once. onPrepared starts playback and hides the progress
                        // dialog; failures, here or later, go to onError.
                        mediaPlayer.prepareAsync();
                        // Runs right after the asynchronous load is queued, before the song has
                        // started.
                        PlaylistSearchFragment.updateSongName();

                    } catch (IllegalArgumentException e) {
                        // Every load failure is routed to onError, which hides the progress dialog
                        // and releases the player.
                        e.printStackTrace();
                        onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                    } catch (SecurityException e) {
                        e.printStackTrace();
                        onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                    } catch (IOException e) {
                        e.printStackTrace();
                        onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                    }
                }
            }
        }
    }


    /**
     * No bounds check; playCurrentSong ignores an index outside the list.
     */
    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }


    /**
     * Returning true from onError keeps errors out of this method, so it runs only after a song
     * ends normally. The player is released first so that playCurrentSong builds a fresh one.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (debugEnabled)
            Log.v(tag, "onCompletion Called");

        releasePlayer();
        // Kept so updateListHighlight can clear the row of the song that just ended.
        int lastPosition = currentIndex;
        if (shuffleEnabled) {

            /** Shuffle: pick a random song other than the current one **/
            if (repeatMode == 0) {
                Random rand = new Random();
                int shuffleValue = currentIndex;

                // Redraws until the index differs from the current one; with 4 songs and current
                // index 2 it keeps drawing until it gets 0, 1 or 3. With one song, or an empty
                // list, the loop is skipped and the index stays.
                while (songList.size() > 1 && shuffleValue == currentIndex) {
                    shuffleValue = rand.nextInt(songList.size());
                }

                if (debugEnabled)
                    Log.v(tag, "Shuffle Song Position : " + shuffleValue);

                setCurrentIndex(shuffleValue);
                playCurrentSong();
                // Called with the same value twice when the index did not change, which resets the
                // row and then highlights it again.
                updateListHighlight(currentIndex, lastPosition);

            } else if (repeatMode == 1) {

                /** OnComplete Of Shuffle:ON Repeat:Repeat One **/

                playCurrentSong();
                updateListHighlight(currentIndex, lastPosition);

            } else if (repeatMode == 2) {

                /** OnComplete Of Shuffle:ON Repeat:Repeat All **/

                Random rand = new Random();
                int shuffleValue = currentIndex;
                while (songList.size() > 1 && shuffleValue == currentIndex) {
                    shuffleValue = rand.nextInt(songList.size());
                }

                if (debugEnabled)
                    Log.v(tag, "Shuffle Song Position : " + shuffleValue);

                setCurrentIndex(shuffleValue);
                playCurrentSong();
                updateListHighlight(currentIndex, lastPosition);
            }
        } else {
            /** OnComplete Of Shuffle:OFF Repeat:Repeat One */
            if (repeatMode == 1) {
                playCurrentSong();
                updateListHighlight(currentIndex, lastPosition);

            } else if (repeatMode == 2) {

                /** OnComplete Of Shuffle:OFF Repeat:Repeat All */
                if (currentIndex == songList.size() - 1) {
                    currentIndex = 0;
                    playCurrentSong();
                    updateListHighlight(currentIndex, lastPosition);
                } else if (currentIndex != songList.size() - 1) {
                    currentIndex++;
                    setCurrentIndex(currentIndex);
                    playCurrentSong();
                    updateListHighlight(currentIndex, lastPosition);
                }

            } else {
                /** OnComplete Of Shuffle:OFF Repeat:Repeat Off */
                if (skipRequested) {
                    /** Release Player and play current song */
                    playCurrentSong();
                    skipRequested = false;
                } else {
                    // At the last song nothing plays; the saved song name is cleared and the
                    // fragment refreshed.
                    if (currentIndex != songList.size() - 1) {
                        currentIndex++;
                        setCurrentIndex(currentIndex);
                        playCurrentSong();
                    } else {
                        AppUtils.putParam("playlist_song_name", "");
                        PlaylistSearchFragment.updateSongName();
                    }
                }

                updateListHighlight(currentIndex, lastPosition);
            }
        }
    }

    /**
     * Frees the player and gives up the focus requested in initPlayer, so no focus callbacks reach
     * a destroyed service.
     */
    @Override
    public void onDestroy() {
        if (debugEnabled)
            Log.v(tag, "PlayListMusicService OnDestroy Called");
        releasePlayer();
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);

    }

    /**
     * Shared teardown for completion, errors, skips and destruction: it stops the progress loop,
     * clears the play-state flags and frees the player and visualizer. The player is set to null
     * last so the next playCurrentSong recreates it.
     */
    public static void releasePlayer() {

        MainActivity.setPlayingAnimation(false);

        AppUtils.setPlayState(false);
        AppUtils.setActive(false);
        AppUtils.setLoading(false);

        // Removed before the player is freed so no pending tick reads a released player.
        if (handler != null) handler.removeCallbacks(progressUpdater);

        if (mediaPlayer != null) {
            // stop throws while the player is idle, preparing or failed; reset stops it in any state.
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
        }

        // Released with the player because it is bound to that player's audio session.
        if (visualizer != null)
            visualizer.release();

        mediaPlayer = null;
    }

    /**
     * Returning true tells MediaPlayer the error is handled, so onCompletion is not called
     * afterwards.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        if (debugEnabled)
            Log.v(tag, "onError Called");

        if (activity != null)
            ((MainActivity) activity).hideProgressDialog();

        if (debugEnabled) {
            Log.v(tag, "Error what : " + what);
            Log.v(tag, "Error extra : " + extra);
            // The two codes are joined without a separator, e.g. what 1 and extra 0 log as
            // "Error(10)".
            Log.v(tag, String.format("Error(%s%s)", what, extra));
        }
        releasePlayer();
        return true;
    }

    /**
     * Runs once prepareAsync finishes; the cast assumes bindViews supplied a MainActivity.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        ((MainActivity) activity).hideProgressDialog();
        mp.start();
        // Clearing here means a skip counts only until its song is ready.
        skipRequested = false;
        // Starts the loop that moves the seek bar and time texts every 100 ms.
        startProgressUpdates();
        MainActivity.setPlayingAnimation(true);
        AppUtils.setPlayState(false);
        AppUtils.setActive(true);
        AppUtils.setLoading(false);
    }

    /**
     * Must be called before playCurrentSong and the toggles, which use these views without null
     * checks. The seek bar, play button and time texts go into static fields for the static
     * members.
     */
    public void bindViews(TextView tv, ImageView imageView, SeekBar bar, ImageButton playPauseButton,
                          TextView startTV, TextView endTV,
                          ImageView repeat, ImageView shuffle,
                          VisualizerView visualizerView, ImageView visualizerButton, FragmentActivity activity,
                          ImageView equalizerButton, LinearLayout equalizerLayout, TextView trackCountText) {

        this.titleText = tv;
        this.artView = imageView;
        seekBar = bar;
        playButton = playPauseButton;
        currentTimeText = startTV;
        durationText = endTV;
        this.repeatButton = repeat;
        this.shuffleButton = shuffle;
        this.visualizerView = visualizerView;
        this.visualizerButton = visualizerButton;
        this.activity = activity;

        this.equalizerButton = equalizerButton;
        this.equalizerLayout = equalizerLayout;

        // Builds the equalizer panel now if a player already exists; otherwise toggleEqualizer
        // builds it when the panel is first shown.
        setupEqualizerViews();

        // Assigned through the class name because the parameter shadows the static field.
        PlayListMusicService.trackCountText = trackCountText;
    }

    /**
     * Requires a positive duration, so a player still loading or holding no song is left as it is.
     */
    public void togglePlayPause() {

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying() && mediaPlayer.getDuration() > 0) {
                mediaPlayer.pause();
                // Clearing the flag stops audio focus changes from resuming this pause.
                playing = false;
                if (playButton != null) {
                    playButton.setImageResource(R.drawable.btn_play);
                    MainActivity.setPlayingAnimation(false);
                    AppUtils.setPlayState(false);
                    AppUtils.setActive(false);
                    AppUtils.setActive(false);
                }
            } else if (mediaPlayer.getDuration() > 0) {
                mediaPlayer.start();
                // Setting the flag again lets focus changes pause and resume playback.
                playing = true;
                playButton.setImageResource(R.drawable.btn_pause);
                MainActivity.setPlayingAnimation(true);
                AppUtils.setPlayState(false);
                AppUtils.setLoading(false);
                AppUtils.setActive(true);
            }
        }
    }

    /**
     * Static so focus handling can reach it; it leaves the playing flag unchanged, so a pause from
     * a focus loss is undone by the next focus gain.
     */
    public static void pauseOrResume(boolean pause) {
        if (mediaPlayer != null && playing) {
            if (pause) {
                mediaPlayer.pause();
                if (playButton != null) {
                    playButton.setImageResource(R.drawable.btn_play);
                    MainActivity.setPlayingAnimation(false);
                    AppUtils.setPlayState(false);
                    AppUtils.setLoading(false);
                    AppUtils.setActive(false);
                }
            } else {
                mediaPlayer.start();
                if (playButton != null) {
                    playButton.setImageResource(R.drawable.btn_pause);

                    MainActivity.setPlayingAnimation(true);

                    AppUtils.setPlayState(false);
                    AppUtils.setLoading(false);
                    AppUtils.setActive(true);
                }
            }
        }
    }


    /**
     * At the first song nothing happens; the index never wraps backwards.
     */
    public void playPrevious() {
        if (currentIndex != 0) {
            currentIndex--;
            setCurrentIndex(currentIndex);
            // Marks the skip so that, with shuffle and repeat off, a completion before this song
            // is ready replays it instead of advancing.
            skipRequested = true;

            // The old player is freed before the new song loads, so two songs never play at once.
            releasePlayer();
            playCurrentSong();

        }
    }

    /**
     * At the last song nothing happens; songList must already be set.
     */
    public void playNext() {
        if (currentIndex != songList.size() - 1) {
            currentIndex++;
            setCurrentIndex(currentIndex);
            skipRequested = true;

            releasePlayer();
            playCurrentSong();

        }
    }

    /**
     * The ON state shows a white icon on an accent-tinted background, the OFF state an accent icon
     * on a white background; a fresh background drawable is tinted on each call.
     */
    public void toggleShuffle() {

        int accentColor = AppUtils.getThemeColor();
        if (shuffleEnabled) {
            shuffleEnabled = false;
            Toast.makeText(getApplicationContext(), "Shuffle is OFF", Toast.LENGTH_SHORT).show();
            shuffleButton.setColorFilter(accentColor);

            Drawable bg = getResources().getDrawable(R.drawable.imageview_shape);
            bg.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            shuffleButton.setBackgroundDrawable(bg);
        } else {
            shuffleEnabled = true;
            Toast.makeText(getApplicationContext(), "Shuffle is ON", Toast.LENGTH_SHORT).show();
            shuffleButton.setColorFilter(Color.WHITE);

            Drawable bg = getResources().getDrawable(R.drawable.imageview_shape);
            bg.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
            shuffleButton.setBackgroundDrawable(bg);
        }
    }

    /**
     * Cycles repeatMode 0 to 1 to 2 and back to 0, showing the repeat-one icon for mode 1 and the
     * repeat icon for modes 2 and 0, with the same tint scheme as the shuffle button.
     */
    public void cycleRepeatMode() {

        int accentColor = AppUtils.getThemeColor();

        if (repeatMode == 0) {
            if (debugEnabled)
                Log.v(tag, "Repeat of Current Song");
            repeatMode = 1;
            // setting repeat current song icon
            Drawable drawable = getResources().getDrawable(R.drawable.repeat_one);
            repeatButton.setImageDrawable(drawable);
            repeatButton.setColorFilter(Color.WHITE);
            Drawable bg = getResources().getDrawable(R.drawable.imageview_shape);
            bg.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
            repeatButton.setBackgroundDrawable(bg);
        } else if (repeatMode == 1) {
            if (debugEnabled)
                Log.v(tag, "Repeat of All Song");
            repeatMode = 2;
            // setting repeat all songs
            Drawable drawable = getResources().getDrawable(R.drawable.repeat);
            repeatButton.setImageDrawable(drawable);
            repeatButton.setColorFilter(Color.WHITE);
            Drawable bg = getResources().getDrawable(R.drawable.imageview_shape);
            bg.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
            repeatButton.setBackgroundDrawable(bg);
        } else if (repeatMode == 2) {
            if (debugEnabled)
                Log.v(tag, "Repeat off");
            repeatMode = 0;
            // setting repeat off
            Drawable drawable = getResources().getDrawable(R.drawable.repeat);
            repeatButton.setColorFilter(accentColor);
            Drawable bg = getResources().getDrawable(R.drawable.imageview_shape);
            bg.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            repeatButton.setBackgroundDrawable(bg);
            repeatButton.setImageDrawable(drawable);
        }
    }

    /**
     * Turning the visualizer off restores the equalizer panel if its flag is still set, otherwise
     * the art; turning it on hides the equalizer layout but leaves equalizerVisible as it was.
     */
    public void toggleVisualizer() {
        int accentColor = AppUtils.getThemeColor();

        if (visualizerVisible) {
            visualizerVisible = false;
            visualizerView.setVisibility(View.GONE);
            visualizerButton.setColorFilter(accentColor);
            if (equalizerVisible) {
                artView.setVisibility(View.GONE);
                equalizerLayout.setVisibility(View.VISIBLE);
            } else {
                artView.setVisibility(View.VISIBLE);
                equalizerLayout.setVisibility(View.GONE);
            }
            Drawable bg = getResources().getDrawable(R.drawable.imageview_shape);
            bg.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            visualizerButton.setBackgroundDrawable(bg);
        } else {
            visualizerVisible = true;
            visualizerView.setVisibility(View.VISIBLE);
            // The art stays visible under the visualizer rather than being replaced.
            artView.setVisibility(View.VISIBLE);
            visualizerButton.setColorFilter(Color.WHITE);
            equalizerLayout.setVisibility(View.GONE);
            Drawable bg = getResources().getDrawable(R.drawable.imageview_shape);
            bg.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
            visualizerButton.setBackgroundDrawable(bg);
        }
    }

    /**
     * Showing the equalizer hides both the art and the visualizer view without clearing
     * visualizerVisible, so hiding it again brings the visualizer back if it was on.
     */
    public void toggleEqualizer() {

        int accentColor = AppUtils.getThemeColor();

        if (equalizerVisible) {
            equalizerVisible = false;
            equalizerButton.setColorFilter(accentColor);
            equalizerLayout.setVisibility(View.GONE);
            artView.setVisibility(View.VISIBLE);

            if (visualizerVisible) {
                visualizerView.setVisibility(View.VISIBLE);
            } else {
                visualizerView.setVisibility(View.GONE);
            }
            Drawable bg = getResources().getDrawable(R.drawable.imageview_shape);
            bg.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            equalizerButton.setBackgroundDrawable(bg);
        } else {
            equalizerVisible = true;

            // Builds the sliders on first use when bindViews ran before a player existed or an
            // earlier build failed.
            if (equalizerLayout != null && equalizerLayout.getChildCount() == 0) {
                setupEqualizerViews();
            }

            equalizerButton.setColorFilter(Color.WHITE);
            equalizerLayout.setVisibility(View.VISIBLE);
            artView.setVisibility(View.GONE);
            visualizerView.setVisibility(View.GONE);

            Drawable bg = getResources().getDrawable(R.drawable.imageview_shape);
            bg.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
            equalizerButton.setBackgroundDrawable(bg);
        }

    }

    /**
     * Both values are cut to whole seconds before dividing, e.g. 107500 of 215400 ms gives 107 /
     * 215 × 100 = 49.77, returned as 49. Under one second of duration the divisor is 0 and the
     * double division yields NaN or infinity instead of throwing.
     */
    private static int progressPercent(long currentDuration, long totalDuration) {
        long currentSeconds = (int) (currentDuration / 1000);
        long totalSeconds = (int) (totalDuration / 1000);

        // calculating percentage
        Double percentage = (((double) currentSeconds) / totalSeconds) * 100;

        // return percentage
        return percentage.intValue();
    }

    // Starts the periodic seekbar progress updates
    public void startProgressUpdates() {
        // The first tick runs after 100 ms; each tick then posts the next one itself.
        handler.postDelayed(progressUpdater, 100);
    }

    /**
     * Stops the loop so it does not move the thumb while the user drags it.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // remove message handler from updating progress bar
        handler.removeCallbacks(progressUpdater);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        PlayListMusicService.seekBar.setProgress(progress);
    }

    /**
     * Seeks to the released thumb's position and restarts the loop; with no player the loop stays
     * stopped.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (handler != null)
            handler.removeCallbacks(progressUpdater);
        if (mediaPlayer != null) {
            int totalDuration = mediaPlayer.getDuration();
            // The bar holds a percentage, so it is converted back to milliseconds of the player's
            // duration.
            int currentPosition = progressToMillis(seekBar.getProgress(), totalDuration);
            mediaPlayer.seekTo(currentPosition);
            startProgressUpdates();
        }
    }

    /**
     * totalMillis holds milliseconds, as passed from getDuration. The result is cut to whole seconds,
     * e.g. progress 50 of 215400 ms gives 215 × 0.5, which becomes 107, then 107000 ms.
     */
    private int progressToMillis(int progress, int totalMillis) {
        int totalSeconds = totalMillis / 1000;
        return (int) (totalSeconds * (progress / 100.0)) * 1000;
    }

    /**
     * Static so releasePlayer can remove it from the shared handler; it reschedules itself every
     * 100 ms while a player exists and stops for good once the player is null.
     */
    public static Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null) {
                long totalDuration = mediaPlayer.getDuration();
                long currentDuration = mediaPlayer.getCurrentPosition();

                // Uses the statically held views, so bindViews must have run before the first
                // tick.
                currentTimeText.setText(formatTime(currentDuration));
                durationText.setText(formatTime(totalDuration));

                // Updating progress bar
                int progress = progressPercent(currentDuration, totalDuration);
                seekBar.setProgress(progress);

                // Running this again after 100 milliseconds
                handler.postDelayed(this, 100);
            }
        }
    };


    /**
     * Splits milliseconds into hours, minutes and seconds; only seconds are zero-padded and hours
     * appear only when non-zero, e.g. 215400 gives "3:35" and 3725000 gives "1:2:05".
     */
    private static String formatTime(long milliseconds) {
        int hours = (int) (milliseconds / (1000 * 60 * 60));
        int minutes = (int) (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = (int) ((milliseconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);
        String secondsString = (seconds < 10 ? "0" + seconds : "" + seconds);
        String hoursString = (hours > 0 ? hours + ":" : "");
        return hoursString + minutes + ":" + secondsString;
    }


    /**
     * Captures waveform data from the player's audio session and hands each buffer to
     * visualizerView; any failure in setup leaves visualizer null, so the rest of playback carries
     * on without it.
     */
    private void setupVisualizer() {

        if (mediaPlayer != null) {
            try {
                visualizer = new Visualizer(mediaPlayer.getAudioSessionId());
                // Uses the largest capture size the device allows, the second entry of the range.
                visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
                // The rate is half the maximum, and the two flags request waveform data but not
                // FFT data, so only the waveform callback receives bytes.
                visualizer.setDataCaptureListener(
                        new Visualizer.OnDataCaptureListener() {
                            public void onWaveFormDataCapture(Visualizer visualizer,
                                                              byte[] bytes, int samplingRate) {
                                if (visualizerView != null)
                                    visualizerView.setWaveform(bytes);
                            }

                            public void onFftDataCapture(Visualizer visualizer,
                                                         byte[] bytes, int samplingRate) {
                            }
                        }, Visualizer.getMaxCaptureRate() / 2, true, false);
                visualizer.setEnabled(true);
            } catch (Exception e) {
                visualizer = null;
            }
        }
    }


    /**
     * Replaces the panel's contents and the previous equalizer with a new one on the player's
     * session, then adds a header and, for each band, a frequency label and a row of minimum
     * level, slider and maximum level. Any exception leaves equalizer null.
     */
    private void setupEqualizerViews() {

        int accentColor = AppUtils.getThemeColor();

        if (mediaPlayer != null) {
            if (equalizerLayout != null) {
                // Cleared first so a rebuild never stacks a second set of rows.
                equalizerLayout.removeAllViews();
            }
            try {

                // Frees the effect tied to an earlier player before attaching to the new session.
                if (equalizer != null) equalizer.release();
                equalizer = new Equalizer(0, mediaPlayer.getAudioSessionId());
                equalizer.setEnabled(true);

                // Header
                TextView equalizerHeader = new TextView(this);
                equalizerHeader.setText("Equalizer:");
                equalizerHeader.setTextColor(accentColor);
                equalizerHeader.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                equalizerHeader.setGravity(Gravity.CENTER);

                if (AppUtils.isLargeScreen(getApplicationContext())) {
                    equalizerHeader.setTextSize(25f);
                } else {
                    equalizerHeader.setTextSize(20f);
                }
                equalizerLayout.addView(equalizerHeader);

                final short bands = equalizer.getNumberOfBands();

                // Band levels are in millibels; the range is read once and shared by every band's
                // slider.
                final short minEQLevel = equalizer.getBandLevelRange()[0];
                final short maxEQLevel = equalizer.getBandLevelRange()[1];

                for (short i = 0; i < bands; i++) {

                    final short band = i;

                    // Band frequency label
                    TextView equalizerLabel = new TextView(this);
                    equalizerLabel.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    equalizerLabel.setGravity(Gravity.CENTER_HORIZONTAL);
                    // Center frequencies come in milliHertz, so dividing by 1000 gives Hz, e.g.
                    // 60000 is shown as "60 Hz".
                    equalizerLabel.setText((equalizer.getCenterFreq(band) / 1000) + " Hz");
                    equalizerLabel.setTextColor(accentColor);
                    if (AppUtils.isLargeScreen(getApplicationContext())) {
                        equalizerLabel.setTextSize(20f);
                    } else {
                        equalizerLabel.setTextSize(16f);
                    }
                    equalizerLayout.addView(equalizerLabel);

                    // Row with min level, band slider and max level
                    LinearLayout bandRow = new LinearLayout(this);
                    bandRow.setOrientation(LinearLayout.HORIZONTAL);

                    TextView lowBand = new TextView(this);
                    lowBand.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    lowBand.setTextColor(accentColor);
                    // Millibels divided by 100 give decibels, e.g. -1500 is shown as "-15 dB".
                    lowBand.setText((minEQLevel / 100) + " dB");

                    TextView hiBand = new TextView(this);
                    hiBand.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    hiBand.setTextColor(accentColor);
                    hiBand.setText((maxEQLevel / 100) + " dB");

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
                            (LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Weight 1 makes the slider take the width left between the two level labels.
                    layoutParams.weight = 1;

                    SeekBar bar = new SeekBar(this);
                    bar.setLayoutParams(layoutParams);
                    // Shifts the signed level range to start at 0, e.g. -1500 to 1500 mB becomes 0
                    // to 3000.
                    bar.setMax(maxEQLevel - minEQLevel);

                    // Set before the listener is attached, so showing the current level does not
                    // write it back to the equalizer.
                    bar.setProgress(equalizer.getBandLevel(band) - minEQLevel);

                    bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Maps progress back to a level, e.g. progress 2000 with a minimum of
                            // -1500 sets 500 mB.
                            equalizer.setBandLevel(band, (short) (minEQLevel + progress));
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

                    if (AppUtils.isLargeScreen(getApplicationContext())) {
                        lowBand.setTextSize(20f);
                        hiBand.setTextSize(20f);
                    } else {
                        lowBand.setTextSize(16f);
                        hiBand.setTextSize(16f);
                    }

                    bandRow.addView(lowBand);
                    bandRow.addView(bar);
                    bandRow.addView(hiBand);

                    equalizerLayout.addView(bandRow);

                }
            } catch (Exception e) {
                equalizer = null;
            }
        }
    }

    /**
     * Works only while the fragment tagged "SearchMusic" is visible; its list's children are
     * indexed by song position, so the row at lastPosition is reset and the row at currentIndex
     * highlighted. getChildAt returns null for an index past the children, and such rows are
     * skipped.
     */
    private void updateListHighlight(int currentIndex, int lastPosition) {

        if (debugEnabled) {
            Log.v(tag, "Last Position : " + lastPosition);
            Log.v(tag, "Current Position : " + currentIndex);
        }

        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("SearchMusic");

        if (fragment != null && fragment.isVisible()) {

            View view = fragment.getView();

            final LinearLayout layout = (LinearLayout) view.findViewById(R.id.song_list_linearlayout);

            if (layout != null && layout.getChildCount() > 0) {

                //Set default background color to the last element (Song that was selected to play by user)
                RelativeLayout lastRowLayout = (RelativeLayout) layout.getChildAt(lastPosition);
                if (lastRowLayout != null) {
                    ImageView imageView = (ImageView) lastRowLayout.findViewById(R.id.play_music_imageview);
                    TextView textView = (TextView) lastRowLayout.findViewById(R.id.song_user_textview);
                    ImageView favoriteImageView = (ImageView) lastRowLayout.findViewById(R.id.song_like_imageview);
                    ImageView playlistImageView = (ImageView) lastRowLayout.findViewById(R.id.song_play_imageview);

                    int accentColor = AppUtils.getThemeColor();

                    // Restores the unselected look: white background, accent icons and black text.
                    lastRowLayout.setBackgroundColor(Color.WHITE);
                    favoriteImageView.setColorFilter(accentColor);
                    playlistImageView.setColorFilter(accentColor);
                    textView.setTextColor(Color.BLACK);

                    // Stops the playing indicator and hides it only if an animation is attached to
                    // the image.
                    Animation imageAnimation = imageView.getAnimation();
                    if (imageAnimation != null) {
                        imageAnimation.cancel();
                        imageView.setVisibility(View.GONE);
                    }

                    layout.invalidate();
                }

                RelativeLayout rowLayout = (RelativeLayout) layout.getChildAt(currentIndex);

                if (rowLayout != null) {
                    ImageView imageView = (ImageView) rowLayout.findViewById(R.id.play_music_imageview);
                    TextView textView = (TextView) rowLayout.findViewById(R.id.song_user_textview);
                    ImageView favoriteImageView = (ImageView) rowLayout.findViewById(R.id.song_like_imageview);
                    ImageView playlistImageView = (ImageView) rowLayout.findViewById(R.id.song_play_imageview);

                    int accentColor = AppUtils.getThemeColor();

                    // The playing row inverts the colours: accent background with white icons and
                    // text.
                    rowLayout.setBackgroundColor(accentColor);
                    favoriteImageView.setColorFilter(Color.WHITE);
                    playlistImageView.setColorFilter(Color.WHITE);
                    textView.setTextColor(Color.WHITE);
                    imageView.setVisibility(View.VISIBLE);

                    imageView.setImageResource(R.drawable.animation);
                    final AnimationDrawable frameAnimation =
                            (AnimationDrawable) imageView.getDrawable();

                    final PorterDuff.Mode mode = PorterDuff.Mode.SRC_ATOP;

                    // Posted to the view's queue so the frame animation starts on a later pass,
                    // after the new drawable is set on the view.
                    imageView.post(new Runnable() {
                        @Override
                        public void run() {
                            frameAnimation.setColorFilter(Color.WHITE, mode);
                            frameAnimation.start();
                        }
                    });

                    layout.invalidate();
                }
            }
        }
    }
}
