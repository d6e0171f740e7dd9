/*
 * Process-wide state held in plain static fields with no locking: the current activity, theme
 * colour, playback flags, lists handed between screens, a parameter map and a touch counter.
 * Settings live in the private "settings" SharedPreferences file. getMusicView needs setActivity
 * first. initSettings applies the saved colour and loads the playlists. initCountry should run
 * before loadCountries, so that a country is saved for loadCountries to mark as selected.
 */
package com.britetec.android.radio.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.britetec.android.radio.model.Country;
import com.britetec.android.radio.model.Genre3;
import com.britetec.android.radio.model.Playlist;
import com.britetec.android.radio.model.Song;
import com.ispl.android.radio.R;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * State the screens and services share, and small helpers. Values that one screen hands to the
 * next go through one map (putParam, getParams); settings are kept in SharedPreferences.
 */
public class AppUtils {

    public static final boolean DEBUG = false;

    /**
     * True until MainActivity.onUserInteraction has handled the first few touches of this run.
     */
    public static boolean firstLaunch = true;

    private static final String PREFERENCES = "settings";
    private static final int PAGE_SIZE = 50;

    /**
     * One map serves all screens. A value stays until another putParam overwrites it; only
     * clearPlaylistState removes a key.
     */
    private static final Map<String, String> params = new HashMap<>();

    /**
     * getMusicView searches this activity, so it throws a NullPointerException until setActivity
     * has been called.
     */
    private static Activity activity;
    private static ImageView playingIcon;
    /**
     * Black until setThemeColor runs, for example from initSettings with a saved colour.
     */
    private static int themeColor = Color.BLACK;
    /**
     * Raised by getCounter while counting is enabled, and reset to 0 by setCounterEnabled.
     */
    private static int counter = 0;
    private static boolean counterEnabled = true;
    private static boolean fragmentVisible = false;

    // Playback: active while the music service plays, playState while the radio plays. The
    // music service's songs come from the search or from a playlist.
    private static boolean active = false;
    private static boolean playState = false;
    private static boolean loading = false;
    private static boolean fromSearch = false;
    private static boolean fromPlaylist = false;

    private static List<Country> countries;
    private static List<Country> billboardCountries;
    private static List<Genre3> genres;
    private static List<Genre3> stations;
    private static List<Song> queue;
    private static List<Song> playlistSongs;
    private static List<Playlist> playlists;
    private static JSONObject feed;

    public static void setActivity(Activity activity) {
        AppUtils.activity = activity;
    }

    public static Typeface getTypeface() {
        return Typeface.DEFAULT;
    }

    public static void styleMusicIcon(ImageView icon) {
        icon.setImageResource(R.drawable.music);
    }

    public static ImageView getMusicView() {
        // Null when the current activity's layout has no view with that id.
        return (ImageView) activity.findViewById(R.id.music_imageview);
    }

    /**
     * The drawer's Now playing icon, set by the drawer adapter when it binds that row.
     */
    public static void setPlayingIcon(ImageView icon) {
        playingIcon = icon;
    }

    public static ImageView getPlayingIcon() {
        return playingIcon;
    }

    public static void setFragmentVisible(boolean visible) {
        fragmentVisible = visible;
    }

    // Values handed from one screen to the next.

    public static void putParam(String key, String value) {
        params.put(key, value);
    }

    /**
     * Returns the live map, so callers can both read and change it.
     */
    public static Map<String, String> getParams() {
        return params;
    }

    /**
     * Forgets the open playlist; the playing song's name and position stay for Now playing.
     */
    public static void clearPlaylistState(Context context) {
        // Only the open playlist's key is removed; every other parameter stays.
        params.remove("playlist_name_id");
    }

    // Playback state.

    public static void setActive(boolean active) {
        AppUtils.active = active;
    }

    public static void setPlayState(boolean playState) {
        AppUtils.playState = playState;
    }

    public static void setLoading(boolean loading) {
        AppUtils.loading = loading;
    }

    public static void setFromSearch(boolean fromSearch) {
        AppUtils.fromSearch = fromSearch;
    }

    public static void setFromPlaylist(boolean fromPlaylist) {
        AppUtils.fromPlaylist = fromPlaylist;
    }

    public static boolean isMusicPlaying() {
        // The flags are independent, so fromSearch and fromPlaylist can both be true. Each check
        // also needs active.
        return active && fromSearch;
    }

    public static boolean isPlaylistPlaying() {
        return active && fromPlaylist;
    }

    public static boolean isRadioPlaying() {
        // Radio state is tracked apart from active, so radio and music checks can both return
        // true.
        return playState;
    }

    // Touches counted for the interstitial.

    public static int getCounter() {
        // Each call counts one touch and returns the new total: after setCounterEnabled(true),
        // three calls return 1, 2 and 3. While counting is disabled, the count stays at 0.
        if (counterEnabled) {
            counter++;
        }
        return counter;
    }

    public static void setCounterEnabled(boolean enabled) {
        counterEnabled = enabled;
        // The count resets to 0 both when counting is enabled and when it is disabled.
        counter = 0;
    }

    // Settings.

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static void savePreference(String key, String value, Context context) {
        // apply writes to disk in the background, but the new value can be read from the
        // preferences at once.
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static void savePreference(String key, boolean value, Context context) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static boolean isFirstTime(Context context) {
        // Returns true until first_time_installed is saved as false.
        return getPreferences(context).getBoolean("first_time_installed", true);
    }

    /**
     * Once the app has been rated, back on a top-level screen no longer asks to exit.
     */
    public static boolean isBackgroundAllowed(Context context) {
        return getPreferences(context).getBoolean("rate_app_dialog", false);
    }

    public static boolean isPasswordEnabled(Context context) {
        return getPreferences(context).getBoolean("password", false);
    }

    public static String getPassword(Context context) {
        // Null when no password has been saved.
        return getPreferences(context).getString("password_value", null);
    }

    /**
     * The device's country until one is chosen in the country dialog.
     */
    public static void initCountry(Context context) {
        if (!getPreferences(context).contains("country")) {
            // Stores the default locale's country code in lower case, so a locale of en_US saves
            // "us". Because of the contains check, any value already saved, even one from the
            // dialog, is never overwritten.
            savePreference("country", Locale.getDefault().getCountry().toLowerCase(Locale.US), context);
        }
    }

    public static String getSelectedCountry(Context context) {
        return getPreferences(context).getString("country", "");
    }

    /**
     * Applies the saved theme colour and reads the saved playlists.
     */
    public static void initSettings(Context context) {
        // The stored value is a colour string for Color.parseColor, such as "#FF0000". A malformed
        // value throws IllegalArgumentException.
        String color = getPreferences(context).getString("color", null);
        if (color != null) {
            setThemeColor(color);
        }
        reloadPlaylists(context);
    }

    public static int getColorByName(Context context, String name) {
        Resources resources = context.getResources();
        // getIdentifier returns 0 when no colour has that name, and getColor then throws
        // Resources.NotFoundException.
        return resources.getColor(resources.getIdentifier(name, "color", context.getPackageName()));
    }

    public static void setThemeColor(int color) {
        themeColor = color;
    }

    public static void setThemeColor(String colorCode) {
        themeColor = Color.parseColor(colorCode);
    }

    public static int getThemeColor() {
        return themeColor;
    }

    // Lists read from the resources.

    public static void loadCountries(Context context, TypedArray icons) {
        // Names, ids and icons are paired by index, and the name array decides how many countries
        // there are.
        countries = readCountries(context, R.array.country_name_array, R.array.country_id_array, icons);
        String selected = getSelectedCountry(context);
        for (Country country : countries) {
            // Selection is worked out again from the saved preference on every load: exactly the
            // countries whose id equals it are marked.
            country.setSelected(country.getId().equals(selected));
        }
    }

    public static List<Country> getCountries() {
        return countries;
    }

    public static void loadBillboardCountries(Context context) {
        TypedArray icons = context.getResources().obtainTypedArray(R.array.billboard_icon_array);
        billboardCountries = readCountries(context, R.array.billboard_name_array, R.array.billboard_id_array, icons);
    }

    public static List<Country> getBillboardCountries() {
        return billboardCountries;
    }

    private static List<Country> readCountries(Context context, int namesId, int idsId, TypedArray icons) {
        String[] names = context.getResources().getStringArray(namesId);
        String[] ids = context.getResources().getStringArray(idsId);
        List<Country> list = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            list.add(new Country(names[i], ids[i], icons.getResourceId(i, 0)));
        }
        // The TypedArray is recycled here, so callers must not use icons after passing it in.
        icons.recycle();
        return list;
    }

    public static void loadGenres(Context context) {
        genres = new ArrayList<>();
        for (String name : context.getResources().getStringArray(R.array.genre_array)) {
            genres.add(new Genre3(name, null));
        }
    }

    public static List<Genre3> getGenres() {
        return genres;
    }

    // Lists handed from a list screen to its player.

    public static void setFeed(JSONObject feed) {
        AppUtils.feed = feed;
    }

    public static JSONObject getFeed() {
        return feed;
    }

    public static void setSongList(List<Song> songs) {
        // The list is stored as is, so the screen that hands it over and the player share the same
        // list.
        queue = songs;
    }

    public static List<Song> getQueue() {
        return queue;
    }

    public static void setStations(List<Genre3> stations) {
        AppUtils.stations = stations;
    }

    public static List<Genre3> getStations() {
        return stations;
    }

    /**
     * Reads the playlists again from the store. The songs handed over by setPlaylistSongs stay.
     */
    public static void reloadPlaylists(Context context) {
        // This replaces the list with a fresh read. Anyone still holding the old list keeps its
        // old contents.
        playlists = SongStore.getPlaylists(context);
    }

    public static List<Playlist> getPlaylists() {
        return playlists;
    }

    public static void setPlaylistSongs(List<Song> songs) {
        playlistSongs = songs;
    }

    public static List<Song> getPlaylistSongs() {
        return playlistSongs;
    }

    // Network.

    public static String getTopSongsUrl(String country) {
        return "http://itunes.apple.com/" + country + "/rss/topsongs/limit=100/json";
    }

    /**
     * The query must already be URL-encoded. Pages count from 1.
     */
    public static String getSearchUrl(String query, int page) {
        // The offset skips the earlier pages: page 1 gives offset 0, and page 3 gives offset 100.
        return "http://api.soundcloud.com/tracks?q=" + query + "&limit=" + PAGE_SIZE + "&offset=" + (page - 1) * PAGE_SIZE;
    }

    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Returns false when there is no active network, because getActiveNetworkInfo then returns
        // null.
        return info != null && info.isConnected();
    }

    public static String getErrorMessage(VolleyError error, Context context) {
        // A missing connection or a timeout shows the internet message; every other VolleyError
        // shows the server message.
        if (error instanceof NoConnectionError || error instanceof TimeoutError) {
            return context.getString(R.string.internet_message);
        }
        return context.getString(R.string.server_error_message);
    }

    // Views.

    /**
     * Shows the message with an OK button; with finish true, OK also closes the activity.
     */
    public static void showMessage(final Context context, String message, final boolean finish) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_alert_dialog);
        // A touch outside the dialog does not close it, but the back button still can, since the
        // dialog stays cancelable.
        dialog.setCanceledOnTouchOutside(false);

        TextView messageTextView = (TextView) dialog.findViewById(R.id.alert_message_textview);
        messageTextView.setText(message);
        messageTextView.setTypeface(getTypeface());

        Button okButton = (Button) dialog.findViewById(R.id.ok_button);
        okButton.setTypeface(getTypeface());
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // When finish is true, context must be an Activity, or the cast throws
                // ClassCastException.
                if (finish) {
                    ((Activity) context).finish();
                }
            }
        });
        dialog.show();
    }

    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Large and xlarge screens count as large; small and normal screens do not.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Milliseconds as minutes and seconds, e.g. 185000 gives "3:05".
     */
    public static String formatDuration(int milliseconds) {
        // Integer division drops leftover milliseconds, so 185999 also gives "3:05". Minutes never
        // roll over into hours: 3725000 gives "62:05".
        int seconds = milliseconds / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
