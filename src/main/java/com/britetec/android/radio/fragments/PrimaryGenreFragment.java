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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is fragment to show list of primary generes.
 */

public class PrimaryGenreFragment extends Fragment {

	private LinearLayout genresLayout;
	private String logTag = "FreeMusic";
	private boolean debugEnabled = AppUtils.DEBUG;
	private Context appContext;
	private Typeface typeface;

	/**
	 * Builds the view from fragment_genres and starts the genre request right away, so every
	 * creation of this view fires a new network load.
	 */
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
		// The header views below are looked up on the host activity, not on contentView, so they
		// must already exist in the activity layout. Unlike the image views, the page header is
		// used without a null check.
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

		// Runs last because the response handler appends rows to genresLayout, which must be
		// assigned first.
		loadGenres();
	}

	/**
	 * This method is to load genres from server;
	 */
	private void loadGenres() {
		final List<Genre3> genres = new ArrayList<Genre3>();
		String loadingMessage = getResources().getString(R.string.loadig_radio);
		final LoadingDialog loadingDialog = new LoadingDialog(getActivity(),
				loadingMessage);
		loadingDialog.show();
		RequestQueue requestQueue = Volley.newRequestQueue(getActivity());
		StringRequest jsonRequest = new StringRequest(
				Request.Method.GET,
				"http://api.shoutcast.com/genre/primary?f=json&k=eFg94o4uyaevuNRF",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {

							if (debugEnabled) {
								Log.v(logTag, "Response :" + response);
							}
							// The dialog is closed before parsing so it never stays open when the
							// JSON turns out bad. The catch closes it again only if it is still
							// showing.
							if (loadingDialog.isShowing()) {
								loadingDialog.dismiss();
							}
							JSONObject rootObject = new JSONObject(response);
							if (rootObject != null) {
								if (debugEnabled) {
									Log.v(logTag, "Object :"
											+ rootObject.toString());
								}
								JSONObject responseObject = rootObject
										.getJSONObject("response");
								String statusCode = responseObject
										.getString("statusCode");
								if (debugEnabled) {
									Log.v(logTag, "Status Code : " + statusCode);
								}
								// The status arrives as a string. Any value other than "200" skips
								// parsing, and an empty list is passed on, which shows no rows and
								// no message.
								if (statusCode.equals("200")) {
									JSONObject dataObject = responseObject
											.getJSONObject("data");
									if (dataObject != null) {
										// org.json getters throw when a key is missing instead of
										// returning null, so an absent field falls into the catch
										// below with no rows added.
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
														// Every entry needs both "name" and "id". One bad
														// entry throws and discards all genres parsed so
														// far, since rows are built only after the loop.
														String name = oneGenreObject
																.getString("name");
														String id = oneGenreObject
																.getString("id");
														// Only the "&amp;" escape is decoded, so "Rock &amp;
														// Roll" becomes "Rock & Roll". Other entities stay
														// as they arrive.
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
							e.printStackTrace();
							if (debugEnabled) {
								Log.v(logTag,
										"Exception Message : " + e.getMessage());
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
						String message = AppUtils.getErrorMessage(error, getActivity());
						AppUtils.showMessage(getActivity(), message, false);
					}
				});

		jsonRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 1, 1));
		requestQueue.add(jsonRequest);
	}

	/**
	 * This method is to bind values into custom view(list view row).On onw row
	 * of list view to show one genre name. This method also sets on click
	 * listener for perticular row to show secondary genres based on primary
	 * genre.
	 * 
	 * @param genres
	 *            : List to genre objects.Positions in the list and rows in
	 *            list-view wull be same.
	 */
	private void showGenres(List<Genre3> genres) {
		if (genres != null) {
			Typeface typeface = AppUtils.getTypeface();
			if (genres != null && genres.size() > 0) {
				// Rows are appended in list order, so screen order matches the server's array
				// order. An empty list adds nothing.
				for (Genre3 genre : genres) {
					String name = genre.getName();
					// Inflated with no parent, so the row's XML root layout params are not applied
					// and addView gives it the LinearLayout defaults.
					final LinearLayout custom_row = (LinearLayout) View
							.inflate(
									getActivity(),
									R.layout.custom_billboard_detail_listview_row,
									null);
					// The genre id rides on the row tag and is read back from the clicked view in
					// the listener.
					custom_row.setTag(genre.getId());
					TextView tv_name = (TextView) custom_row
							.findViewById(R.id.name_textview);
					tv_name.setText(name);
					tv_name.setTextSize(15);
					tv_name.setTypeface(typeface);
					custom_row.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {

							custom_row.setBackgroundColor(getResources().getColor(
									R.color.sky_blue));
							String id = (String) view.getTag();
							FragmentManager fragmentManager = getActivity()
									.getSupportFragmentManager();
							FragmentTransaction fragmentTransaction = fragmentManager
									.beginTransaction();
							MainActivity.removeFragments(fragmentManager);
							// SecondaryGenreFragment reads this "id" back through
							// AppUtils.getParams() as the parent id for its request.
							AppUtils.putParam("id", id);
							SecondaryGenreFragment secondaryGenresFragment = new SecondaryGenreFragment();
							if (secondaryGenresFragment != null) {
								fragmentTransaction.add(
										R.id.frame_container,
										secondaryGenresFragment, "RadioList");
								fragmentTransaction
										.show(secondaryGenresFragment);
								fragmentTransaction.commit();
							}

						}
					});

					genresLayout.addView(custom_row);

				}
			}
		}

	}

}
