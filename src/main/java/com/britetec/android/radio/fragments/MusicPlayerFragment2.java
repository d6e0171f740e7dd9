/*
 * Drives the playlist player screen through a bound PlayListMusicService. initViews looks up and
 * tints the controls, and links the volume seek bar to the music stream of AudioManager. It reads
 * the start index and song list from AppUtils, shows that song's title, then binds and starts the
 * service. When onServiceConnected runs, the service gets the song list, every view it updates,
 * and the start index, and begins playing. After that, transport, shuffle, repeat, equalizer and
 * visualizer taps go to the service, while the plus and minus icons change the volume through the
 * seek bar.
 */
package com.britetec.android.radio.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.britetec.android.radio.MainActivity;
import com.britetec.android.radio.VisualizerView;
import com.britetec.android.radio.model.Song;
import com.britetec.android.radio.service.PlayListMusicService;
import com.britetec.android.radio.util.AppUtils;
import com.ispl.android.radio.R;

import java.util.List;
import java.util.Map;

public class MusicPlayerFragment2 extends Fragment implements View.OnClickListener {

	/**
	 * Set from AppUtils in initViews before the service is bound, so onServiceConnected hands the
	 * service this list; it may be null.
	 */
	private List<Song> songs = null;
	private String logTag = "FreeMusic";
	private boolean debug = AppUtils.DEBUG;

	private Typeface typeface;

	private SeekBar songSeekBar = null;
	private SeekBar volumeSeekBar = null;
	private TextView songNameView = null;
	private TextView startTimeView = null;
	private TextView endTimeView = null;
	private TextView songPositionView = null;

	private ImageButton previousButton = null;
	private ImageButton playButton = null;
	private ImageButton nextButton = null;

	private ImageView songImageView = null;
	private ImageView repeatImageView = null;
	private ImageView shuffleImageView = null;
	private ImageView visualizerImageView = null;
	private ImageView equalizerImageView = null;

	/**
	 * Null until onServiceConnected runs; onClick checks it before any control that calls the
	 * service.
	 */
	private PlayListMusicService playlistService;
	private LinearLayout equalizerLayout;
	private VisualizerView visualizerView;

	/**
	 * Index of the song to start with; it stays 0 when the params map is null or holds no usable
	 * value.
	 */
	private int playlistPosition = 0;
	private AudioManager audioManager = null;
	private Context context;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_music_player, container, false);
		view.setBackgroundColor(Color.WHITE);

		initViews(view);
		return view;
	}

	private void initViews(View view) {
		typeface = AppUtils.getTypeface();
		AppUtils.setFragmentVisible(true);
		// bindService and startService are called on the application context, so the binding is
		// held by that context and not by the activity.
		context = getActivity().getApplicationContext();
		((MainActivity) getActivity()).setAdVisibility(true);

		songNameView = (TextView) view.findViewById(R.id.song_name_textview);
		songNameView.setTypeface(typeface);

		startTimeView = (TextView) view.findViewById(R.id.start_time_textview);
		startTimeView.setTypeface(typeface);

		endTimeView = (TextView) view.findViewById(R.id.end_time_textview);
		endTimeView.setTypeface(typeface);

		songImageView = (ImageView) view.findViewById(R.id.song_imageview);

		songPositionView = (TextView) view.findViewById(R.id.song_position_textview);
		songPositionView.setTypeface(typeface);

		visualizerView = (VisualizerView) view.findViewById(R.id.visualizerview);

		// The theme colour tints the four toggle icons; the service receives these same views and
		// may change them later.
		int imageFilterColor = AppUtils.getThemeColor();

		repeatImageView = (ImageView) view.findViewById(R.id.repeat_imageview);
		repeatImageView.setOnClickListener(this);
		repeatImageView.setColorFilter(imageFilterColor);

		visualizerImageView = (ImageView) view.findViewById(R.id.visualizer_imageview);
		visualizerImageView.setOnClickListener(this);
		visualizerImageView.setColorFilter(imageFilterColor);

		equalizerImageView = (ImageView) view.findViewById(R.id.equalizer_imageview);
		equalizerImageView.setOnClickListener(this);
		equalizerImageView.setColorFilter(imageFilterColor);

		shuffleImageView = (ImageView) view.findViewById(R.id.shuffle_imageview);
		shuffleImageView.setOnClickListener(this);
		shuffleImageView.setColorFilter(imageFilterColor);

		ImageView plusImageView = (ImageView) view.findViewById(R.id.plus_imageview);
		plusImageView.setOnClickListener(this);

		ImageView minusImageView = (ImageView) view.findViewById(R.id.minus_imageview);
		minusImageView.setOnClickListener(this);

		previousButton = (ImageButton) view.findViewById(R.id.previous_image_button);
		previousButton.setOnClickListener(this);

		playButton = (ImageButton) view.findViewById(R.id.play_image_button);
		playButton.setOnClickListener(this);

		nextButton = (ImageButton) view.findViewById(R.id.next_image_button);
		nextButton.setOnClickListener(this);

		equalizerLayout = (LinearLayout) view.findViewById(R.id.equalizer_linearlayout);

		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		songSeekBar = (SeekBar) view.findViewById(R.id.song_seekbar);

		volumeSeekBar = (SeekBar) view.findViewById(R.id.volume_seekbar);
		// The bar's range is the music stream's own steps, so progress maps one to one onto volume
		// levels, e.g. a max of 15 gives positions 0 to 15.
		volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// fromUser is not checked, so the setProgress calls from the plus and minus icons
				// also change the volume here; flag 0 shows no system volume UI.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			}
		});

		Map<String, String> map = AppUtils.getParams();
		if (map != null) {
			// The string "null" is treated like a missing value, and both fall back to index 0.
			String temp = map.get("playlist_song_position");
			if ((temp != null) && (!temp.equals("null"))) {
				playlistPosition = Integer.parseInt(temp);
			} else {
				playlistPosition = 0;
			}
		}

		if (debug) {
			Log.v(logTag, "Current Position : " + playlistPosition);
		}

		songs = AppUtils.getPlaylistSongs();
		if (songs != null) {
			if (songs.size() > 0) {
				// An index past the end of the list leaves the title text unchanged here; the
				// service still receives the same index on connect.
				if (playlistPosition < songs.size()) {
					Song song = songs.get(playlistPosition);
					if (song != null) {
						String songName = song.getTitle();
						songNameView.setText(songName);
					}

				}
			}
		}

		TextView pageNameView = (TextView) getActivity().findViewById(R.id.page_name_textview);
		pageNameView.setTypeface(typeface);
		pageNameView.setText(getResources().getString(R.string.now_playing));

		// Binding with BIND_AUTO_CREATE creates the service, and startService also makes it a
		// started service, so it keeps running after it is unbound.
		Intent play = new Intent(getActivity(), PlayListMusicService.class);
		context.bindService(play, serviceConnection, Context.BIND_AUTO_CREATE);
		context.startService(play);

	}

	@Override
	public void onClick(View view) {
		// The service-backed controls need playlistService, which is set only in
		// onServiceConnected; until then they do nothing. The volume icons use only audioManager.
		if (playlistService == null && view.getId() != R.id.plus_imageview && view.getId() != R.id.minus_imageview) {
			return;
		}
		switch (view.getId()) {
		case R.id.previous_image_button:
			playlistService.playPrevious();
			break;

		case R.id.play_image_button:
			playlistService.togglePlayPause();
			break;

		case R.id.next_image_button:
			playlistService.playNext();
			break;

		case R.id.plus_imageview:
			// One step up, applied through the seek bar listener, e.g. volume 7 of 15 →
			// setProgress(8) → stream volume 8; at the max nothing changes.
			int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

			if (debug) {
				Log.v(logTag, "Current Volume : " + volume);
			}

			if (volume < audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
				volumeSeekBar.setProgress(volume + 1);
			}
			break;

		case R.id.minus_imageview:
			int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

			if (debug) {
				Log.v(logTag, "Current Volume : " + currentVolume);
			}

			// One step down, stopping at 0 so the progress never goes negative.
			if (currentVolume > 0) {
				volumeSeekBar.setProgress(currentVolume - 1);
			}
			break;

		case R.id.shuffle_imageview:
			playlistService.toggleShuffle();
			break;

		case R.id.equalizer_imageview:
			playlistService.toggleEqualizer();
			break;

		case R.id.visualizer_imageview:
			playlistService.toggleVisualizer();
			break;

		case R.id.repeat_imageview:
			playlistService.cycleRepeatMode();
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
			PlayListMusicService.LocalBinder binder = (PlayListMusicService.LocalBinder) service;
			playlistService = binder.getService();

			// The order matters: the list and views must be in place before the index is set and
			// playCurrentSong starts playback.
			playlistService.setSongList(songs);
			playlistService.bindViews(songNameView, songImageView, songSeekBar, playButton, startTimeView, endTimeView,
					repeatImageView, shuffleImageView, visualizerView, visualizerImageView, getActivity(), equalizerImageView,
					equalizerLayout, songPositionView);
			playlistService.setCurrentIndex(playlistPosition);
			playlistService.playCurrentSong();

		}
	};

}
