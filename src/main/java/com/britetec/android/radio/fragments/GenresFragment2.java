/*
 * Shows the radio stations of one genre as a list of tappable rows. initViews sets up the
 * activity's shared toolbar and reads the genre id and the last played station name from the
 * AppUtils parameter map. It then builds a Shoutcast advanced-search URL for fetchStations, which
 * makes one Volley GET behind a loading dialog and parses response.data.stationlist.station into
 * Genre3 name/id pairs. showStations adds one row per station. Tapping a row stops both playback
 * services, saves the list, the row position and the station name in AppUtils, and adds a
 * RadioPlayerFragment, which reads those values back.
 */
package com.britetec.android.radio.fragments;

import android.content.Context;
import android.content.Intent;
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
import com.britetec.android.radio.service.PlayListMusicService;
import com.britetec.android.radio.service.PlayRadioService;
import com.britetec.android.radio.util.AppUtils;
import com.britetec.android.radio.util.LoadingDialog;
import com.ispl.android.radio.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GenresFragment2 extends Fragment {

	/**
	 * Container that showStations appends one inflated row to for each station; this class only
	 * adds rows to it.
	 */
	private LinearLayout genresLayout;
	private String logTag = "FreeMusic";
	private boolean debug = AppUtils.DEBUG;
	/**
	 * Name of the station played last, read from the params map; showStations uses it together
	 * with radio_position to highlight that row.
	 */
	private String selectedSong = null;

	private Typeface typeface;

	private Context context;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_genres, container, false);
		initViews(view);
		return view;
	}

	private void initViews(View view) {
		// The application context is kept because the row click listeners use it later to stop the
		// playback services.
		context = getActivity().getApplicationContext();
		AppUtils.setFragmentVisible(true);
		((MainActivity) getActivity()).setAdVisibility(false);
		typeface = AppUtils.getTypeface();

		// These icons belong to the activity's layout, not this fragment's view, so they are
		// looked up through getActivity(); the null checks cover layouts that lack them.
		ImageView musicImageView = (ImageView) getActivity().findViewById(R.id.music_imageview);
		ImageView countryImageView = (ImageView) getActivity().findViewById(R.id.country_imageview);

		if (musicImageView != null) {
			musicImageView.setVisibility(View.VISIBLE);
		}

		if (countryImageView != null) {
			countryImageView.setVisibility(View.GONE);
		}

		genresLayout = (LinearLayout) view.findViewById(R.id.geners_list_linearlayout);

		TextView pageNameView = (TextView) getActivity().findViewById(R.id.page_name_textview);
		pageNameView.setTypeface(typeface);
		pageNameView.setText(getResources().getString(R.string.radio));

		// Genre "0" is used only when the params map itself is null; otherwise the map's genre_id
		// value replaces it.
		String radioGenreId = "0";
		Map<String, String> map = AppUtils.getParams();
		if (map != null) {
			radioGenreId = map.get("genre_id");
			selectedSong = map.get("radio_play_song");
		}

		String url = "http://api.shoutcast.com/station/advancedsearch?f=json&genre_id=" + radioGenreId
				+ "&k=YOUR_SHOUTCAST_API_KEY";
		fetchStations(url);

	}

	private void fetchStations(String url) {
		// Filled inside the response callback; it is final so the anonymous listener can capture
		// it.
		final List<Genre3> stations = new ArrayList<Genre3>();

		String msg = getResources().getString(R.string.loadig_radio);
		final LoadingDialog loadingDialog = new LoadingDialog(getActivity(), msg);
		loadingDialog.show();

		RequestQueue queue = Volley.newRequestQueue(getActivity());
		StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {

				if (debug) {
					Log.v(logTag, "Top 100 Itunes Response: " + response);
				}

				try {
					if (debug) {
						Log.v(logTag, "Response :" + response);
					}

					// The dialog is closed on every outcome: here before parsing, in the catch
					// block, and in the error listener.
					if (loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}

					JSONObject object = new JSONObject(response);
					if (object != null) {
						if (debug) {
							Log.v(logTag, "Object :" + object.toString());
						}

						JSONObject outerJsonObject = object.getJSONObject("response");

						String statusCode = outerJsonObject.getString("statusCode");
						if (debug) {
							Log.v(logTag, "Status Code : " + statusCode);
						}

						// The status code is compared as a string; for any other value no stations
						// are added, and showStations gets an empty list and adds no rows.
						if (statusCode.equals("200")) {
							JSONObject dataObject = outerJsonObject.getJSONObject("data");

							if (dataObject != null) {
								// With org.json, getJSONObject and getJSONArray throw
								// JSONException when a key is missing, so a missing key ends in
								// the catch block and no rows are shown.
								JSONObject stationListObject = dataObject.getJSONObject("stationlist");
								if (stationListObject != null) {
									JSONArray jsonArray = stationListObject.getJSONArray("station");

									if (jsonArray != null) {

										for (int i = 0; i < jsonArray.length(); i++) {
											JSONObject stationObject = jsonArray.getJSONObject(i);

											if (stationObject != null) {
												String name = stationObject.getString("name");
												String id = stationObject.getString("id");

												// Only this one entity is unescaped, e.g. "Rock
												// &amp; Roll" becomes "Rock & Roll".
												name = name.replace("&amp;", "&");

												Genre3 genre = new Genre3(name, id);
												stations.add(genre);
											}
										}
									}
								}
							}
						}

						showStations(stations);
					}

				} catch (Exception e) {
					// A parse failure only logs and closes the dialog; unlike the network error
					// path, the user sees no message.
					e.printStackTrace();

					if (debug) {
						Log.v(logTag, "Exception Message : " + e.getMessage());
					}

					if (loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
				}

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}

				// Network and HTTP failures reach this listener instead of onResponse, and
				// AppUtils turns the error into a message for the user.
				String message = AppUtils.getErrorMessage(error, getActivity());
				AppUtils.showMessage(getActivity(), message, false);
			}
		});

		// 50,000 ms timeout with one retry; Volley grows the timeout by 50,000 × 1.0 for that
		// retry, so a dead server is only reported after about 50 s + 100 s.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 1, 1.0F));

		queue.add(stringRequest);
	}

	private void showStations(final List<Genre3> stations) {

		if (stations != null) {

			// -1 matches no row index, so nothing is highlighted when no position was saved.
			int currentPosition = -1;
			Map<String, String> map = AppUtils.getParams();
			if (map != null) {
				String temp = map.get("radio_position");
				if ((temp != null) && (!temp.equals("null"))) {
					// The saved value was written as position + "" by a row click, so it parses
					// back to the row index, e.g. "4" → 4.
					currentPosition = Integer.parseInt(temp);
				}

			}

			Genre3 genre = null;
			Typeface typeface = AppUtils.getTypeface();

			if (stations != null) {
				if (stations.size() > 0) {

					for (int i = 0; i < stations.size(); i++) {
						genre = stations.get(i);

						String name = genre.getName();

						final LinearLayout row = (LinearLayout) View.inflate(getActivity(),
								R.layout.custom_billboard_detail_listview_row, null);
						// The row's view id carries its list index, so onClick gets the position
						// back from view.getId() without capturing i.
						row.setId(i);

						TextView nameView = (TextView) row.findViewById(R.id.name_textview);
						nameView.setText(name);
						nameView.setTextSize(15);
						nameView.setTypeface(typeface);

						// Both index and name must match, e.g. saved position 3 "Jazz FM": in
						// another genre's list where row 3 is a different station, nothing is
						// highlighted.
						if ((i == currentPosition) && (selectedSong != null) && (selectedSong.equals(name))) {
							row.setBackgroundColor(AppUtils.getThemeColor());
						}

						row.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View view) {
								// Any radio or playlist playback is stopped, and the services are
								// stopped, before the new station's player is shown.
								PlayRadioService.stopPlayback();
								context.stopService(new Intent(context, PlayRadioService.class));

								PlayListMusicService.releasePlayer();
								context.stopService(new Intent(context, PlayListMusicService.class));

								PlayListMusicService.releasePlayer();
								context.stopService(new Intent(context, PlayListMusicService.class));

								int position = view.getId();
								if (debug) {
									Log.v(logTag, "Position : " + position);
								}

								// RadioPlayerFragment reads this list back with
								// AppUtils.getStations and uses radio_position as the index into
								// it.
								AppUtils.setStations(stations);
								FragmentManager fragManager = getActivity().getSupportFragmentManager();

								FragmentTransaction transaction = fragManager.beginTransaction();
								String songName = "";

								TextView nameView = (TextView) row.findViewById(R.id.name_textview);
								if (nameView != null) {
									songName = nameView.getText().toString();
								}

								// These two params are what showStations later uses to highlight
								// the row again when this screen is rebuilt.
								AppUtils.putParam("radio_position", position + "");
								AppUtils.putParam("radio_play_song", songName);

								AppUtils.setPlayState(true);
								AppUtils.setLoading(true);

								// The fragments are removed on the same manager before the player
								// fragment is added to frame_container under the tag "PlayRadio".
								MainActivity.removeFragments(fragManager);

								RadioPlayerFragment fragment = new RadioPlayerFragment();
								if (fragment != null) {
									transaction.add(R.id.frame_container, fragment, "PlayRadio");
									transaction.show(fragment);
									transaction.commit();
								}
							}
						});

						genresLayout.addView(row);
					}
				}
			}
		}
	}
}
