/*
 * Shows the top-songs feed for the user's selected country as a tappable list of names, and opens
 * a music search for the tapped name. When the view is created, setupViews updates the host
 * activity's header and, if the network is up, fetchTopSongs sends a Volley GET request. A
 * successful response's "feed" object is stored with AppUtils.setFeed and read back by
 * buildGenreList, which fills the genres list and inflates one row per item. Each row's view id is
 * its index in genres, so the click handler depends on the list and the rows being built together.
 */
package com.britetec.android.radio.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.britetec.android.radio.MainActivity;
import com.britetec.android.radio.model.Genre3;
import com.britetec.android.radio.util.AppUtils;
import com.britetec.android.radio.util.LoadingDialog;
import com.ispl.android.radio.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenresFragment extends Fragment {

    /**
     * Stays null until buildGenreList runs; row click handlers index into it by view id.
     */
    private List<Genre3> genres = null;
    private String logTag = "FreeMusic";
    private Context context;
    private Typeface typeface;
    /**
     * Copied from AppUtils.DEBUG when the fragment is constructed, so later changes to that flag
     * don't affect this instance.
     */
    private boolean debugEnabled = AppUtils.DEBUG;
    private LinearLayout genresListLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_genres, container, false);
        setupViews(rootView);
        return rootView;
    }

    private void setupViews(View rootView) {
        AppUtils.setFragmentVisible(true);
        ((MainActivity) getActivity()).setAdVisibility(false);

        // The application context is kept for the selected-country lookup, not the activity.
        context = getActivity().getApplicationContext();
        typeface = AppUtils.getTypeface();

        ImageView musicImageView = (ImageView) getActivity().findViewById(R.id.music_imageview);
        ImageView countryImageView = (ImageView) getActivity().findViewById(R.id.country_imageview);

        if (musicImageView != null) musicImageView.setVisibility(View.VISIBLE);
        if (countryImageView != null) countryImageView.setVisibility(View.GONE);

        Map<String, String> map = AppUtils.getParams();


        // Falls back to an empty title when there is no params map.
        String title = "";
        if (map != null) {
            title = map.get("title");
        }

        genresListLayout = (LinearLayout) rootView.findViewById(R.id.geners_list_linearlayout);

        // Set type face
        TextView pageTitleTextView = (TextView) getActivity().findViewById(R.id.page_name_textview);
        pageTitleTextView.setTypeface(typeface);
        pageTitleTextView.setText(title);

        String selectedCountry = AppUtils.getSelectedCountry(context);
        if (debugEnabled) Log.v(logTag, "Selected Country : " + selectedCountry);

        // When offline, no request is sent, so the list stays empty and only the message is shown.
        if (AppUtils.isInternetAvailable(getActivity())) {
            fetchTopSongs(selectedCountry);
        } else {
            String internetMessage = getResources().getString(R.string.internet_message);
            AppUtils.showMessage(getActivity(), internetMessage, false);
        }

    }

    // Fetch top songs
    private void fetchTopSongs(String selectedCountry) {
        String message = getResources().getString(R.string.loadig_genres);
        // The dialog is shown before the request is queued, and every callback path dismisses it
        // when it is still showing.
        final LoadingDialog dialog = new LoadingDialog(getActivity(), message);
        dialog.show();

        // Build URL
        String requestUrl = AppUtils.getTopSongsUrl(selectedCountry);

        // A new request queue is created on each call.
        RequestQueue queue = Volley.newRequestQueue(getActivity());

        StringRequest request = new StringRequest(Request.Method.GET, requestUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String responseString) {
                if (dialog.isShowing()) dialog.dismiss();

                if (debugEnabled) Log.v(logTag, "Top 100 Itunes Response: " + responseString);

                // Parsing json
                try {
                    JSONObject responseObj = new JSONObject(responseString);
                    // The JSONObject constructor either returns an object or throws, and
                    // getJSONObject throws when "feed" is missing, so any parse failure goes to
                    // the catch block.
                    if (responseObj != null) {
                        JSONObject feedObj = responseObj.getJSONObject("feed");
                        if (feedObj != null) {
                            // Store feed object
                            AppUtils.setFeed(feedObj);
                            // buildGenreList reads the feed back through AppUtils.getFeed rather
                            // than taking it as an argument, so it must run after setFeed.
                            buildGenreList();
                        }
                    }
                } catch (Exception e) {
                    if (dialog.isShowing()) dialog.dismiss();
                    e.printStackTrace();
                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (dialog.isShowing()) dialog.dismiss();
                String errorMessage = AppUtils.getErrorMessage(volleyError, getActivity());
                AppUtils.showMessage(getActivity(), errorMessage, false);
            }
        });

        // Volley's policy here allows a 50000 ms first attempt and one retry; with multiplier 1.0
        // the retry's timeout grows by 50000 to 100000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(50000, 1, 1.0F));

        queue.add(request);
    }

    private void buildGenreList() {
        // Missing "im:name" or "label" keys make getJSONObject or getString throw, which ends the
        // loop. Entries parsed before that point stay in genres and still get rows.
        String genreName = null;
        // A fresh list on each call keeps the row ids, which start at 0, aligned with the list
        // indexes.
        genres = new ArrayList<>();
        JSONObject feedObj = AppUtils.getFeed();
        if (feedObj != null) {
            try {
                JSONArray entryArray = feedObj.getJSONArray("entry");
                if (entryArray != null) {
                    for (int i = 0; i < entryArray.length(); i++) {
                        JSONObject entryObj = entryArray.getJSONObject(i);
                        if (entryObj != null) {
                            JSONObject nameObj = entryObj.getJSONObject("im:name");
                            if (nameObj != null) {
                                genreName = nameObj.getString("label");
                            }
                            if (genreName != null) {
                                // Only the name is known from the feed, so the second field is
                                // left null.
                                Genre3 genre = new Genre3(genreName, null);
                                genres.add(genre);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Add to list
        for (int i = 0; i < genres.size(); i++) {
            addGenreRow(genres.get(i), i);
        }
    }

    private void addGenreRow(Genre3 genre, int id) {
        final RelativeLayout genresListItemLayout = (RelativeLayout) View.inflate(getActivity(), R.layout.custom_category_listview_row, null);
        // The id is the row's position in genres; the click handler uses view.getId() to find its
        // entry again.
        genresListItemLayout.setId(id);

        // Set Type face
        TextView categoryTextView = (TextView) genresListItemLayout.findViewById(R.id.category_name_textview);
        ImageView arrowImageView = (ImageView) genresListItemLayout.findViewById(R.id.category_imageview);

        arrowImageView.setVisibility(View.GONE);

        categoryTextView.setTypeface(AppUtils.getTypeface());
        if (genre != null) {
            categoryTextView.setText(genre.getName());
        }

        genresListItemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Highlights the tapped row before the screen changes.
                genresListItemLayout.setBackgroundColor(getResources().getColor(R.color.sky_blue));

                // Open the search screen for the selected entry
                Genre3 genre = genres.get(view.getId());
                if (genre != null) {
                    String selectedGenreName = genre.getName();
                    if (debugEnabled) Log.v(logTag, "Song Name : " + selectedGenreName);
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    // Existing fragments are removed on the same manager before the search
                    // fragment is added, so only the new screen stays in frame_container.
                    MainActivity.removeFragments(fm);

                    MusicSearchFragment fragment = new MusicSearchFragment();
                    // The selected name and the "Top100Search" marker are put into AppUtils'
                    // shared params before the transaction commits.
                    AppUtils.putParam("search_song", selectedGenreName);
                    AppUtils.putParam("from_search", "Top100Search");
                    if (fragment != null) {
                        ft.add(R.id.frame_container, fragment, "SearchMusic");
                        ft.show(fragment);
                        ft.commit();
                    }
                }

            }
        });

        //Add to layout
        genresListLayout.addView(genresListItemLayout);

    }
}
