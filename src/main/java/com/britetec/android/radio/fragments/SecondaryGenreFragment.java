/*
 * Shows the secondary genres under the primary genre picked earlier. initViews reads the parent id
 * from the shared AppUtils parameter map, builds the request URL and starts one Volley GET through
 * loadGenres. The response listener walks response.data.genrelist.genre, builds a Genre3 per
 * entry, and passes the list to showGenres, which inflates one clickable row per genre into
 * genresLayout. A row click stores its id under "genre_id" in the same shared map and swaps in
 * GenresFragment2. The loading dialog is shown before the request and dismissed on success, on a
 * parse failure and on a network error.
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
import org.json.JSONObject;

/**
 * This class is fragment to show list of secondary generes.
 */

public class SecondaryGenreFragment extends Fragment {

	/**
	 * Row container that showGenres fills; it is assigned in initViews before the request starts,
	 * so the response handler always has a target.
	 */
	private LinearLayout genresLayout;
	private String logTag = "FreeMusic";
	private boolean debugEnabled = AppUtils.DEBUG;
	private Context appContext;
	private Typeface typeface;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_genres,
				container, false);
		initViews(contentView);
		return contentView;
	}

	/**
	 * This method is to get all views from XML file and set text,typeface or
	 * other properties.
	 * 
	 * @param contentView
	 *            : main view to get the other views from main view.
	 */
	private void initViews(View contentView) {
		appContext = this.getActivity().getApplicationContext();
		AppUtils.setFragmentVisible(true);
		((MainActivity) getActivity()).setAdVisibility(false);
		typeface = AppUtils.getTypeface();
		ImageView musicImageView = (ImageView) getActivity().findViewById(
				R.id.music_imageview);
		ImageView countryImageView = (ImageView) getActivity().findViewById(
				R.id.country_imageview);
		if (musicImageView != null) {
			musicImageView.setVisibility(View.VISIBLE);
		}
		if (countryImageView != null) {
			countryImageView.setVisibility(View.GONE);
		}

		genresLayout = (LinearLayout) contentView
				.findViewById(R.id.geners_list_linearlayout);

		TextView pageHeader = (TextView) getActivity().findViewById(
				R.id.page_name_textview);
		pageHeader.setTypeface(typeface);
		pageHeader.setText(getResources().getString(R.string.radio));
		// The "0" default is used only when the map itself is null; a map without an "id" key
		// gives a null parentId, and the URL then ends in "parentid=null".
		Map<String, String> params = AppUtils.getParams();
		String parentId = "0";
		if (params != null) {
			parentId = params.get("id");
		}
		String url = "http://api.shoutcast.com/genre/secondary?f=json&k=eFg94o4uyaevuNRF&parentid="
				+ parentId;
		// Runs last because the response handler appends rows to genresLayout, which is assigned
		// above.
		loadGenres(url);
	}

	/**
	 * This method is to load genres from server;
	 */
	private void loadGenres(String url) {
		// Filled only inside the response callback; if the status is not "200" it stays empty and
		// showGenres adds no rows.
		final List<Genre3> genres = new ArrayList<Genre3>();
		String loadingMessage = getResources().getString(R.string.loadig_radio);
		final LoadingDialog loadingDialog = new LoadingDialog(getActivity(),
				loadingMessage);
		// Each exit path below checks isShowing before dismissing, so the dialog is dismissed at
		// most once.
		loadingDialog.show();
		// A new queue is created on every call.
		RequestQueue requestQueue = Volley.newRequestQueue(getActivity());
		// Method 0 is Volley's Request.Method.GET.
		StringRequest jsonRequest = new StringRequest(
				0, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {

							if (debugEnabled) {
								Log.v(logTag, "Response :" + response);
							}
							// Dismissed before parsing, so the dialog closes even when the JSON is
							// malformed and the catch runs.
							if (loadingDialog.isShowing()) {
								loadingDialog.dismiss();
							}
							JSONObject rootObject = new JSONObject(response);
							if (rootObject != null) {
								Log.v(logTag, "Object :" + rootObject.toString());
								JSONObject responseObject = rootObject
										.getJSONObject("response");
								String statusCode = responseObject
										.getString("statusCode");
								Log.v(logTag, "Status Code : " + statusCode);
								// The status is compared as a string; any other value skips
								// parsing, but showGenres still runs with the empty list.
								if (statusCode.equals("200")) {
									JSONObject dataObject = responseObject
											.getJSONObject("data");
									if (dataObject != null) {
										JSONObject genreListObject = dataObject
												.getJSONObject("genrelist");
										if (genreListObject != null) {
											JSONArray genreJsonArray = genreListObject
													.getJSONArray("genre");
											if (genreJsonArray != null) {
												for (int i = 0; i < genreJsonArray
														.length(); i++) {
													JSONObject oneGenreObject = genreJsonArray
															.getJSONObject(i);
													if (oneGenreObject != null) {
														// getString throws if "name" or "id" is missing,
														// which abandons the whole loop and jumps to the
														// catch.
														String name = oneGenreObject
																.getString("name");
														String id = oneGenreObject
																.getString("id");
														// Only "&amp;" is decoded, so "Pop &amp; Dance"
														// becomes "Pop & Dance".
														name = name.replace(
																"&amp;", "&");
														Genre3 genre = new Genre3(
																name, id);
														genres
																.add(genre);
													}
												}
											}
										}
									}
								}
								showGenres(genres);
							}
						} catch (Exception e) {
							// Any parse error lands here, and genres already collected are dropped
							// because showGenres is never reached.
							e.printStackTrace();
							Log.v(logTag,
									"Exception Message : " + e.getMessage());
							if (loadingDialog.isShowing()) {
								loadingDialog.dismiss();
							}
						}
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Called on a network error or a timeout once the retry is used up.
						if (loadingDialog.isShowing()) {
							loadingDialog.dismiss();
						}
						String message = AppUtils.getErrorMessage(error, getActivity());
						AppUtils.showMessage(getActivity(), message, false);
					}
				});

		// Timeout of 50000 ms, one retry, and a backoff multiplier of 1, so the retry also waits
		// 50000 ms, about 100 seconds in the worst case.
		jsonRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 1, 1));
		requestQueue.add(jsonRequest);

	}

	/**
	 * This method is to bind values into custom view(list view row).On onw row
	 * of list view to show one genre name. This method also sets on click
	 * listener for perticular row to show radios based on secondary genre.
	 * 
	 * @param genres
	 *            : List to genre objects.Positions in the list and rows in
	 *            list-view wull be same.
	 */
	private void showGenres(List<Genre3> genres) {
		if (genres != null) {
			Typeface typeface = AppUtils.getTypeface();
			// This check is the one that skips an empty list.
			if (genres != null && genres.size() > 0) {
				for (Genre3 genre : genres) {
					String name = genre.getName();
					final LinearLayout custom_row = (LinearLayout) View
							.inflate(
									getActivity(),
									R.layout.custom_billboard_detail_listview_row,
									null);
					// The tag carries the genre id, so the click handler reads it back from the
					// clicked view.
					custom_row.setTag(genre.getId());
					TextView tv_name = (TextView) custom_row
							.findViewById(R.id.name_textview);
					tv_name.setText(name);
					tv_name.setTextSize(15);
					tv_name.setTypeface(typeface);
					custom_row.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {

							// Highlights the tapped row before navigating away.
							custom_row.setBackgroundColor(getResources().getColor(
									R.color.sky_blue));
							String genreId = (String) view.getTag();
							FragmentManager fragmentManager = getActivity()
									.getSupportFragmentManager();
							FragmentTransaction fragmentTransaction = fragmentManager
									.beginTransaction();
							// Fragments already added are cleared before GenresFragment2 goes into
							// frame_container under the tag "RadioDetails".
							MainActivity.removeFragments(fragmentManager);
							// The id reaches GenresFragment2 through AppUtils' shared parameter
							// map under "genre_id", not through fragment arguments.
							AppUtils.putParam("genre_id", genreId);
							GenresFragment2 genresFragment2 = new GenresFragment2();
							if (genresFragment2 != null) {
								fragmentTransaction.add(
										R.id.frame_container, genresFragment2,
										"RadioDetails");
								fragmentTransaction.show(genresFragment2);
								fragmentTransaction.commit();
							}

						}
					});

					// Rows are appended in list order, which matches the order of the server's
					// array.
					genresLayout.addView(custom_row);
				}
			}
		}

	}

}
