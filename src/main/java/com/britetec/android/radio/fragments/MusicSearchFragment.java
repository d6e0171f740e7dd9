/*
 * Searches a remote track catalogue and lets the user play a result or add it to a stored
 * playlist. A submitted query (typed, or restored from AppUtils params when the fragment reopens)
 * goes to searchSongs, which sends a Volley GET, parses the JSON array into the shared songs list,
 * sorts it by play count and calls showSongList to build one row per song. Row taps stop the radio
 * and playlist services, save the list, position and query into AppUtils, and swap in
 * MusicPlayerFragment. The add icon chains showSongOptions, showPlaylistPicker, addFolderRow or
 * showCreateFolderDialog, addSongToFolder and showResultDialog; the picker's dialog and row
 * container are kept in fields so those later steps reach the same open picker.
 */
package com.britetec.android.radio.fragments;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.britetec.android.radio.MainActivity;
import com.britetec.android.radio.model.Playlist;
import com.britetec.android.radio.model.Song;
import com.britetec.android.radio.service.PlayListMusicService;
import com.britetec.android.radio.service.PlayRadioService;
import com.britetec.android.radio.util.AppUtils;
import com.britetec.android.radio.util.LoadingDialog;
import com.britetec.android.radio.util.SongStore;
import com.ispl.android.radio.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicSearchFragment extends Fragment {

    /**
     * Results of the latest search, in display order; each row's tag or view id is an index into
     * this list, so it must not be reordered or replaced while rows from an earlier list are still
     * on screen.
     */
    private List<Song> songs = null;
    private Context context;

    private Typeface typeface;
    /**
     * Tag for the verbose log lines, which are written only when debug is true.
     */
    private String logTag = "FreeMusic";
    private boolean debug = AppUtils.DEBUG;
    /**
     * Last submitted query; row clicks store it as the "search_song" param so that reopening this
     * fragment reruns the same search.
     */
    private String searchQuery = null;

    private LinearLayout songListLayout;
    private LoadingDialog loadingDialog;
    /**
     * Index of the row to highlight as now playing; -1 means none, and it is only set from the
     * "position" param restored in setupViews.
     */
    private int playingPosition = -1;
    /**
     * Title expected at playingPosition; a row is highlighted only when both index and title
     * match, so a stale index alone highlights nothing.
     */
    private String playingSong = null;
    /**
     * Picker dialog shared by showPlaylistPicker, its Cancel button, folder row clicks and the
     * result dialog, which may dismiss it.
     */
    private Dialog playlistDialog = null;
    /**
     * Container of playlist rows inside the current picker; reassigned on each picker opening,
     * appended to by addFolderRow and repainted by clearFolderSelection.
     */
    private LinearLayout folderLayout = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_music_search, container, false);
        setupViews(view);
        return view;
    }

    private void setupViews(View view) {
        AppUtils.setFragmentVisible(true);
        // The application context is kept for stopping services, toasts and SongStore calls made
        // later from listeners.
        context = getActivity().getApplicationContext();
        ((MainActivity) getActivity()).setAdVisibility(false);
        typeface = AppUtils.getTypeface();
        // The activity's header icons are optional, so each is null-checked before the music icon
        // is shown and the country icon hidden.
        final ImageView musicImageView = (ImageView) getActivity().findViewById(R.id.music_imageview);
        ImageView countryImageView = (ImageView) getActivity().findViewById(R.id.country_imageview);
        if (musicImageView != null) {
            musicImageView.setVisibility(View.VISIBLE);
        }
        if (countryImageView != null) {
            countryImageView.setVisibility(View.GONE);
        }

        songListLayout = (LinearLayout) view.findViewById(R.id.song_list_linearlayout);

        TextView pageNameTextView = (TextView) getActivity().findViewById(R.id.page_name_textview);
        pageNameTextView.setTypeface(typeface);
        // The activity's shared header title is switched to the search label while this fragment
        // is shown.
        pageNameTextView.setText(getResources().getString(R.string.search));

        final SearchView searchView = (SearchView) view.findViewById(R.id.item_search_view);

        // Assumes current activity is the searchable activity
        SearchManager searchManager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);
        // Search configuration is read from the hosting activity's component, which must be
        // declared searchable for this to return useful info.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setFocusable(true);
        // Expanding the view and requesting focus puts the cursor in the field as soon as the
        // fragment opens.
        searchView.setIconified(false);
        searchView.requestFocusFromTouch();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to the default behaviour; searches run only on
                // submit.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                if (debug) {
                    Log.v(logTag, "on query submit: " + query);
                }
                // The query is saved before the request so row clicks can write it back into the
                // params.
                searchQuery = query;
                searchSongs(query);
                searchView.clearFocus();
                // Returning true marks the submit as handled, so SearchView does not fire its own
                // search intent.
                return true;
            }
        });

        // Params written by a row click on an earlier visit; they carry the query and the index
        // and title of the song that was opened.
        Map<String, String> earlierQuery = AppUtils.getParams();
        String query = "";
        if (earlierQuery != null) {
            query = earlierQuery.get("search_song");

            String formerPosition = earlierQuery.get("position");
            if (formerPosition != null) {
                // The stored position is always written as "" plus an int by the row click
                // listeners, for example "3", so it parses back to the same index.
                playingPosition = Integer.parseInt(earlierQuery.get("position"));
                playingSong = earlierQuery.get("playlist_song_name");
            }
        }

        // With submit set to true, setQuery triggers onQueryTextSubmit, so a restored query reruns
        // the search and rebuilds the list; when no params exist the query here is the empty
        // string.
        if (query != null) {
            searchView.setQuery(query, true);
        }

        TextView cancelTextView = (TextView) view.findViewById(R.id.cancel_textview);
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the text without submitting, so the current result rows stay on screen.
                searchView.setQuery("", false);
            }
        });
    }


    /**
     * Runs one search: shows a loading dialog, clears the old rows, sends the request and fills
     * songs asynchronously; the dialog is dismissed by the response or error handler.
     */
    private void searchSongs(String query) {
        String loadingDataMsg = getResources().getString(R.string.loadig_data);

        // A new dialog is created for each search and the field points at the newest one, which
        // the handlers below dismiss.
        loadingDialog = new LoadingDialog(getActivity(), loadingDataMsg);
        loadingDialog.show();
        // A fresh list is filled by the response handler; any earlier results and their rows are
        // dropped.
        songs = new ArrayList<Song>();
        songListLayout.removeAllViews();
        try {
            // The query is form-encoded before it goes into the URL, for example "daft punk"
            // becomes "daft+punk".
            String encodedQuery = URLEncoder.encode(query, "UTF-8");
            String searchUrl = AppUtils.getSearchUrl(encodedQuery, 1);
            if (debug) {
                Log.v(logTag, "SEarch Image Url : " + searchUrl);
            }

            if (URLUtil.isValidUrl(searchUrl)) {
                // A new request queue is created for every search.
                RequestQueue queue = Volley.newRequestQueue(getActivity());
                StringRequest searchRequest = new StringRequest(Request.Method.GET, searchUrl, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (debug) {
                            Log.v(logTag, "Top 100 Itunes Response: " + response);
                        }
                        try {
                            // The body must be a JSON array of track objects; any other shape
                            // throws JSONException and falls to the catch below, leaving the list
                            // empty.
                            JSONArray jsonArray = new JSONArray(response);

                            if (jsonArray != null) {
                                int jsonCount = jsonArray.length();
                                List<String> downloadSites = new ArrayList<String>();

                                String userName = null;
                                int duration = 0;
                                int likes = 0;
                                int playCount = 0;

                                // Every object is read field by field; a missing key keeps its
                                // default of "" or 0, while a present value that cannot be
                                // converted throws and abandons the whole response.
                                for (int index = 0; index < jsonCount; index++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(index);
                                    if (jsonObject != null) {
                                        // A missing count is 0, not the previous track's value.
                                        duration = 0;
                                        likes = 0;
                                        playCount = 0;

                                        String id = "";
                                        String title = "";
                                        String streamUrl = "";
                                        String genre = "";
                                        String trackType = "";
                                        String releaseYear = "";

                                        if (jsonObject.has("id")) {
                                            id = jsonObject.getString("id");
                                        }

                                        if (jsonObject.has("title")) {
                                            title = jsonObject.getString("title");
                                        }

                                        // When a user object is present its "username" key is
                                        // required; when absent the artist is the empty string.
                                        if (jsonObject.has("user")) {
                                            JSONObject userObject = jsonObject.getJSONObject("user");
                                            if (userObject != null) {
                                                userName = userObject.getString("username");
                                            }
                                        } else {
                                            userName = "";
                                        }

                                        if (jsonObject.has("duration")) {
                                            duration = jsonObject.getInt("duration");
                                        }

                                        if (jsonObject.has("favoritings_count")) {
                                            likes = jsonObject.getInt("favoritings_count");
                                        }

                                        if (jsonObject.has("playback_count")) {
                                            playCount = jsonObject.getInt("playback_count");
                                        }

                                        if (jsonObject.has("stream_url")) {
                                            streamUrl = jsonObject.getString("stream_url");
                                        }

                                        if (jsonObject.has("genre")) {
                                            genre = jsonObject.getString("genre");
                                        }

                                        if (jsonObject.has("track_type")) {
                                            trackType = jsonObject.getString("track_type");
                                        }

                                        if (jsonObject.has("release_year")) {
                                            releaseYear = jsonObject.getString("release_year");
                                        }

                                        // Each parsed track becomes a Song appended to the shared
                                        // list in response order, before sorting.
                                        Song song = new Song(id, title, userName, duration, likes, playCount, streamUrl, genre, trackType, releaseYear);
                                        songs.add(song);
                                    }
                                }

                                if (songs != null && songs.size() > 0) {
                                    if (debug) {
                                        Log.v(logTag, "Song List Size : " + songs.size());
                                    }

                                    // Sorts by play count, highest first: for counts 10 and 250
                                    // the comparison with s1 at 10 gives 250 - 10 = 240, which is
                                    // positive, so the 250-play song comes first.
                                    Collections.sort(songs, new Comparator() {
                                        public int compare(Object o1, Object o2) {
                                            return compareByPlayCount((Song) o1, (Song) o2);
                                        }

                                        public int compareByPlayCount(Song s1, Song s2) {
                                            return s2.getPlayCount() - s1.getPlayCount();
                                        }
                                    });

                                    // Rows are built only after sorting, so row index i matches
                                    // songs.get(i).
                                    showSongList();
                                } else {

                                    // An empty result shows the server error toast, but only when
                                    // the check on getActivity() and isAdded() passes.
                                    if ((getActivity() != null) && isAdded()) {
                                        Toast.makeText(context, getResources().getString(R.string.server_error_message), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            // The success path closes the loading dialog only after rows or the
                            // empty-result toast are done.
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                        } catch (JSONException e) {
                            // A malformed body still closes the loading dialog so the screen is
                            // not left blocked.
                            if (loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener()

                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and HTTP failures close the dialog and show a message that
                        // AppUtils builds from the Volley error.
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        String errorMessage = AppUtils.getErrorMessage(error, getActivity());
                        AppUtils.showMessage(getActivity(), errorMessage, false);
                    }
                });
                // Volley's retry policy here means a 50000 ms first timeout and one retry; with
                // multiplier 1.0 the retry's timeout grows to 50000 + 50000 * 1.0 = 100000 ms.
                searchRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 1, 1.0F));
                queue.add(searchRequest);
            } else {
                AppUtils.showMessage(getActivity(), getString(R.string.server_error_message), false);
            }

        } catch (UnsupportedEncodingException e) {
            // Java platforms always support UTF-8, so this catch is not reached in practice.
            e.printStackTrace();
        }
    }


    /**
     * Rebuilds every result row from songs; each row stores its list index so the click handlers
     * can find the song again.
     */
    private void showSongList() {
        if (songs != null) {
            songListLayout.removeAllViews();
            Typeface typeface = AppUtils.getTypeface();
            int color = AppUtils.getThemeColor();

            for (int i = 0; i < songs.size(); i++) {
                final int position = i;
                Song song = songs.get(position);
                RelativeLayout detailRow = (RelativeLayout) View.inflate(getActivity(), R.layout.custom_music_search_listview_row, null);

                ImageView songUserImageImg = (ImageView) detailRow.findViewById(R.id.song_imageview);
                TextView songDurationTxt = (TextView) detailRow.findViewById(R.id.song_duration_textview);
                ImageView addImg = (ImageView) detailRow.findViewById(R.id.add_playlist_imageview);
                addImg.setVisibility(View.VISIBLE);
                ImageView playImg = (ImageView) detailRow.findViewById(R.id.play_music_imageview);
                TextView titleTxt = (TextView) detailRow.findViewById(R.id.song_title_textview);
                TextView userTxt = (TextView) detailRow.findViewById(R.id.song_user_textview);
                ImageView likeImg = (ImageView) detailRow.findViewById(R.id.song_like_imageview);
                TextView likeCountTxt = (TextView) detailRow.findViewById(R.id.song_like_count_textview);
                ImageView playCountImg = (ImageView) detailRow.findViewById(R.id.song_play_imageview);
                TextView playCountTxt = (TextView) detailRow.findViewById(R.id.song_play_count_textview);
                RelativeLayout detailLayout = (RelativeLayout) detailRow.findViewById(R.id.song_detail_relativelayout);
                // The user image and add icon carry the index as a tag, and the detail layout
                // carries it as its view id; the click handlers read the index back from those two
                // places.
                songUserImageImg.setTag(position);
                detailLayout.setId(position);
                addImg.setTag(position);
                songDurationTxt.setTypeface(typeface);
                titleTxt.setTypeface(typeface);
                userTxt.setTypeface(typeface);
                likeCountTxt.setTypeface(typeface);
                playCountTxt.setTypeface(typeface);

                if (song != null) {
                    String duration = AppUtils.formatDuration(song.getDuration());
                    songDurationTxt.setText(duration);
                    titleTxt.setText(song.getTitle());
                    // The song id is kept on the artist text as its tag.
                    userTxt.setTag(song.getId());
                    userTxt.setText(song.getArtist());

                    String likes = song.getLikeCount() + "";
                    likeCountTxt.setText(likes);
                    String playCount = song.getPlayCount() + "";
                    playCountTxt.setText(playCount);

                    // Highlights the restored now-playing row: for example, with position 3 from
                    // the params and the same title at index 3 after the search reruns, that row
                    // gets the theme colour and white icons.
                    if (playingPosition != -1 && position == playingPosition && playingSong != null && playingSong.equals(song.getTitle())) {
                        detailRow.setBackgroundColor(color);
                        likeImg.setColorFilter(Color.WHITE);
                        playCountImg.setColorFilter(Color.WHITE);
                        userTxt.setTextColor(Color.WHITE);
                        addImg.setColorFilter(Color.WHITE);

                        // The equaliser animation appears only while music is actually playing; it
                        // is posted to the view's queue so it starts after this loop has added the
                        // row to the layout.
                        if (AppUtils.isMusicPlaying()) {
                            playImg.setVisibility(View.VISIBLE);
                            playImg.setImageResource(R.drawable.animation);
                            final AnimationDrawable animationDrawable = (AnimationDrawable) playImg.getDrawable();
                            playImg.post(new Runnable() {
                                public void run() {
                                    animationDrawable.setColorFilter(Color.WHITE,
                                            PorterDuff.Mode.SRC_ATOP);
                                    animationDrawable.start();
                                }
                            });
                        }
                    } else {
                        // Rows that are not playing get theme-tinted icons and no play indicator.
                        likeImg.setColorFilter(color);
                        playCountImg.setColorFilter(color);
                        playImg.setVisibility(View.GONE);
                        addImg.setColorFilter(color);
                    }
                }

                // The add icon opens the add-to-playlist options for the song at its tagged index.
                addImg.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        int tempPosition = (Integer) v.getTag();
                        if (debug) {
                            Log.v(logTag, "Position : " + tempPosition);
                        }
                        Song song = songs.get(tempPosition);
                        if (song != null) {
                            showSongOptions(song);
                        }
                    }
                });

                songUserImageImg.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        // All playlist and radio playback is stopped before a new track is opened,
                        // so only the player fragment's playback continues.
                        PlayListMusicService.releasePlayer();
                        context.stopService(new Intent(context, PlayListMusicService.class));
                        PlayRadioService.stopPlayback();
                        context.stopService(new Intent(context, PlayRadioService.class));
                        PlayListMusicService.releasePlayer();
                        context.stopService(new Intent(context, PlayListMusicService.class));
                        int tempPosition = (Integer) v.getTag();
                        if (debug) {
                            Log.v(logTag, "Position : " + tempPosition);
                        }
                        // The full sorted list, chosen index and query go into AppUtils for the
                        // player; the same params let this fragment restore and highlight its
                        // state later, and the flags mark the source as search, not a playlist.
                        AppUtils.setSongList(songs);
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        AppUtils.putParam("position", "" + tempPosition);
                        AppUtils.putParam("search_song", searchQuery);
                        AppUtils.setFromSearch(true);
                        AppUtils.setFromPlaylist(false);
                        // Existing fragments are removed before the player is added under the
                        // "PlayMusic" tag in the frame container.
                        MainActivity.removeFragments(fm);
                        MusicPlayerFragment musicPlayerFragment = new MusicPlayerFragment();
                        if (musicPlayerFragment != null) {
                            ft.add(R.id.frame_container, musicPlayerFragment, "PlayMusic");
                            ft.show(musicPlayerFragment);
                            ft.commit();
                        }
                    }
                });

                // Same hand-off to the player as the image click, but the index comes from the
                // layout's view id.
                detailLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        PlayListMusicService.releasePlayer();
                        context.stopService(new Intent(context, PlayListMusicService.class));
                        PlayRadioService.stopPlayback();
                        context.stopService(new Intent(context, PlayRadioService.class));
                        PlayListMusicService.releasePlayer();
                        context.stopService(new Intent(context, PlayListMusicService.class));
                        // The view id equals the row index set when the row was built.
                        int tempPosition = v.getId();
                        if (debug) {
                            Log.v(logTag, "Position : " + tempPosition);
                        }
                        AppUtils.setSongList(songs);
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        AppUtils.putParam("position", "" + tempPosition);
                        AppUtils.putParam("search_song", searchQuery);
                        AppUtils.setFromSearch(true);
                        AppUtils.setFromPlaylist(false);
                        MainActivity.removeFragments(fm);
                        MusicPlayerFragment musicPlayerFragment = new MusicPlayerFragment();
                        if (musicPlayerFragment != null) {
                            ft.add(R.id.frame_container, musicPlayerFragment, "PlayMusic");
                            ft.show(musicPlayerFragment);
                            ft.commit();
                        }
                    }
                });
                songListLayout.addView(detailRow);
            }
        }
    }

    /**
     * Two-button prompt: Cancel closes it, and Add closes it before opening the playlist picker
     * for the same song.
     */
    private void showSongOptions(final Song song) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.custom_add_to_playlist_alert_dialog);
        Window window = dialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        Button addBtn = (Button) dialog.findViewById(R.id.add_to_playlist_button);
        addBtn.setTypeface(typeface);

        Button cancelBtn = (Button) dialog.findViewById(R.id.cancel_button);
        cancelBtn.setTypeface(typeface);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showPlaylistPicker(song);
            }
        });
        dialog.show();
    }

    /**
     * Full-screen picker listing stored playlists; the plus icon opens the create dialog, and the
     * empty-state text is shown when AppUtils returns null or no playlists.
     */
    private void showPlaylistPicker(final Song song) {
        playlistDialog = new Dialog(getActivity());
        playlistDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        playlistDialog.setCanceledOnTouchOutside(false);
        playlistDialog.setContentView(R.layout.custom_add_to_playlist_dialog);
        Window window = playlistDialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        int color = AppUtils.getThemeColor();

        ImageView addImg = (ImageView) playlistDialog.findViewById(R.id.add_imageview);
        addImg.setColorFilter(color);

        final TextView errorText = (TextView) playlistDialog.findViewById(R.id.playlist_error_textview);

        Button cancelButton = (Button) playlistDialog.findViewById(R.id.cancel_button);
        cancelButton.setTextColor(color);
        cancelButton.setTypeface(typeface);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playlistDialog.dismiss();
            }
        });

        addImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCreateFolderDialog(song, errorText);
            }
        });

        // Rows for this song go into the current picker's container; rows created later by
        // showCreateFolderDialog land here too.
        folderLayout = (LinearLayout) playlistDialog.findViewById(R.id.add_song_linearlayout);
        List<Playlist> playlistItems = AppUtils.getPlaylists();
        if (playlistItems != null) {
            if (playlistItems.size() > 0) {
                errorText.setVisibility(View.GONE);
            } else {
                errorText.setVisibility(View.VISIBLE);
            }

            for (Playlist item : playlistItems) {
                String playlistName = item.getName();
                long playlistId = item.getId();
                // Playlists without a name get no row.
                if (playlistName != null) {
                    addFolderRow(playlistName, song, playlistId);
                }
            }
        } else {
            errorText.setVisibility(View.VISIBLE);
        }

        playlistDialog.show();
    }

    /**
     * Builds one playlist row: the row's tag holds the song and its name text's tag holds the
     * playlist id, which the click handler reads back to add the song.
     */
    private void addFolderRow(String folderName, final Song song, final long folderId) {
        final Typeface typeface = AppUtils.getTypeface();
        final LinearLayout row = (LinearLayout) View.inflate(getActivity(), R.layout.custom_billboard_detail_listview_row, null);
        row.setTag(song);

        TextView nameText = (TextView) row.findViewById(R.id.name_textview);
        nameText.setText(folderName);
        nameText.setTextSize(20);
        nameText.setTag(folderId);
        nameText.setTypeface(typeface);

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Other rows are reset before this one is marked, so normally only the tapped row
                // is highlighted.
                clearFolderSelection();
                row.setBackgroundColor(getResources().getColor(R.color.sky_blue));
                TextView name = (TextView) row.findViewById(R.id.name_textview);
                // The tag was stored as an autoboxed long, so unboxing it as Long returns the same
                // id.
                long selectedFolderId = (Long) name.getTag();
                if (debug) {
                    Log.v(logTag, "Selected Folder Id : " + selectedFolderId);
                }

                addSongToFolder(row, selectedFolderId, playlistDialog);
            }
        });
        folderLayout.addView(row);
    }

    /**
     * Repaints every picker row white, but only when there are at least two rows; with a single
     * row nothing is reset. Every child is cast to LinearLayout, so the container must hold only
     * such rows.
     */
    private void clearFolderSelection() {
        if (folderLayout != null) {
            int childCount = folderLayout.getChildCount();
            if (childCount > 1) {
                for (int index = 0; index < childCount; index++) {
                    LinearLayout folderRow = (LinearLayout) folderLayout.getChildAt(index);
                    if (folderRow != null) {
                        folderRow.setBackgroundColor(Color.WHITE);
                    }
                }
            }
        }
    }

    /**
     * Stores the song under the chosen playlist id, passed as a string; a returned row id of 0 is
     * reported as "already exists" and leaves the picker open, any other value reports success and
     * closes the picker when OK is pressed.
     */
    private void addSongToFolder(final LinearLayout row, long selectedFolderId, Dialog playlistDialog) {
        Song song = (Song) row.getTag();
        long songRowId = SongStore.addSong(song, "" + selectedFolderId, context);
        if (songRowId == 0) {
            showResultDialog(getActivity(), getResources().getString(R.string.song_exists_message), playlistDialog, false);
        } else {
            showResultDialog(getActivity(), getResources().getString(R.string.song_added_message), playlistDialog, true);
        }
    }


    /**
     * Modal message with one OK button; dismissParent decides whether OK also closes the picker
     * passed in.
     */
    private void showResultDialog(Context context, String message, final Dialog playlistDialog, final boolean dismissParent) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_alert_dialog);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Typeface typeface = AppUtils.getTypeface();

        TextView errorMessageTextView = (TextView) dialog.findViewById(R.id.alert_message_textview);
        Button okButton = (Button) dialog.findViewById(R.id.ok_button);
        okButton.setTypeface(typeface);
        errorMessageTextView.setText(message);
        errorMessageTextView.setTypeface(typeface);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (dismissParent) {
                    playlistDialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    /**
     * Asks for a new playlist name; Save closes this dialog, creates the playlist with type
     * "Online" and, on a positive id, adds its row to the open picker for the same song, otherwise
     * shows the "playlist exists" message.
     */
    private void showCreateFolderDialog(final Song song, final TextView errorText) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.custom_create_playlist_folder_dialog);
        Window window = dialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        final EditText folderNameEdit = (EditText) dialog.findViewById(R.id.folder_name_edittext);
        Button saveButton = (Button) dialog.findViewById(R.id.save_button);
        saveButton.setTypeface(typeface);

        Button cancelButton = (Button) dialog.findViewById(R.id.cancel_button);
        cancelButton.setTypeface(typeface);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                String folderName = folderNameEdit.getText().toString();
                long insertedFolderId = SongStore.createPlaylist(folderName, context, "Online");
                if (insertedFolderId > 0) {
                    // The cached playlist list is reloaded so the next picker opening includes the
                    // new playlist.
                    AppUtils.reloadPlaylists(context);
                    // The empty-state text is hidden because the picker now has at least this new
                    // row.
                    errorText.setVisibility(View.GONE);
                    addFolderRow(folderName, song, insertedFolderId);
                } else {
                    AppUtils.showMessage(getActivity(), getResources().getString(R.string.playlist_exists_message), false);
                }
            }
        });
        dialog.show();
    }
}
