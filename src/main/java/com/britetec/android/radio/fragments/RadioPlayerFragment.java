/*
 * Plays the station chosen on the genre list through a bound PlayRadioService. initViews reads
 * radio_position and the station list that the row click in GenresFragment2 stored in AppUtils,
 * shows that station's name, then binds and starts the service. onServiceConnected gives the
 * service the list, the name view, the play button and the start index, and starts playback. After
 * that, the previous, play and next buttons each call the matching service method.
 */
package com.britetec.android.radio.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.britetec.android.radio.MainActivity;
import com.britetec.android.radio.model.Genre3;
import com.britetec.android.radio.service.PlayRadioService;
import com.britetec.android.radio.util.AppUtils;
import com.ispl.android.radio.R;

import java.util.List;
import java.util.Map;

public class RadioPlayerFragment extends Fragment implements View.OnClickListener {

	/**
	 * Shared list from AppUtils.getStations, passed to the service on connect so previous and next
	 * can move through it.
	 */
	private List<Genre3> stations = null;
	private String logTag = "FreeMusic";
	private boolean debug = AppUtils.DEBUG;
	private Typeface typeface;

	private TextView songNameView = null;

	private ImageButton previousButton = null;
	private ImageButton playButton = null;
	private ImageButton nextButton = null;

	private Context context;
	/**
	 * Null until onServiceConnected runs; onClick ignores taps until then.
	 */
	private PlayRadioService radioService;

	/**
	 * Index into stations of the station to play first.
	 */
	private int position = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_radio_player, container, false);
		view.setBackgroundColor(Color.WHITE);

		initViews(view);
		return view;
	}

	private void initViews(View view) {
		typeface = AppUtils.getTypeface();
		AppUtils.setFragmentVisible(true);
		context = getActivity().getApplicationContext();
		((MainActivity) getActivity()).setAdVisibility(true);

		songNameView = (TextView) view.findViewById(R.id.song_name_textview);
		songNameView.setTypeface(typeface);

		previousButton = (ImageButton) view.findViewById(R.id.previous_image_button);
		previousButton.setOnClickListener(this);

		playButton = (ImageButton) view.findViewById(R.id.play_image_button);
		playButton.setOnClickListener(this);

		nextButton = (ImageButton) view.findViewById(R.id.next_image_button);
		nextButton.setOnClickListener(this);

		Map<String, String> map = AppUtils.getParams();
		if (map != null) {
			String temp = map.get("radio_position");
			// The string "null" is treated like a missing value; both give index 0.
			if ((temp != null) && (!temp.equals("null"))) {
				position = Integer.parseInt(temp);
			} else {
				position = 0;
			}
		}

		if (debug) {
			Log.v(logTag, "Current Position : " + position);
		}

		stations = AppUtils.getStations();
		if (stations != null) {
			// A saved index past the end falls back to the first station, e.g. 5 stations and a
			// saved position of 7 → position 0.
			if (position >= stations.size()) {
				position = 0;
			}

			Genre3 station = stations.get(position);
			if (station != null) {
				String name = station.getName();
				songNameView.setText(name);
			}
		}

		TextView pageNameView = (TextView) getActivity().findViewById(R.id.page_name_textview);
		pageNameView.setTypeface(typeface);
		pageNameView.setText(getResources().getString(R.string.now_playing));

		// Binding creates the service if needed, and startService keeps it running as a started
		// service after the fragment unbinds.
		Intent start = new Intent(getActivity(), PlayRadioService.class);
		context.bindService(start, serviceConnection, Context.BIND_AUTO_CREATE);
		context.startService(start);
	}

	@Override
	public void onClick(View view) {
		// radioService is assigned only in onServiceConnected; until then a tap does nothing.
		if (radioService == null) {
			return;
		}
		switch (view.getId()) {
		case R.id.previous_image_button:
			radioService.playPrevious();
			break;

		case R.id.play_image_button:
			radioService.togglePlayPause();
			break;

		case R.id.next_image_button:
			radioService.playNext();
			break;
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName className) {

		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// get service
			PlayRadioService.LocalBinder binder = (PlayRadioService.LocalBinder) service;
			radioService = binder.getService();

			// The list and UI are given to the service before the index is set, so playCurrent can
			// find and show the chosen station.
			radioService.setPlaylist(stations);
			radioService.bindUi(songNameView, playButton, getActivity());

			radioService.setCurrentIndex(position);
			radioService.playCurrent();

		}
	};
}
