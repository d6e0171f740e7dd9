/*
 * Drives the now-playing screen for a queue played by PlayListMusicService. onCreateView inflates
 * the layout, and setupViews finds every view, reads the start index from AppUtils params and the
 * queue from AppUtils.getQueue, shows the current title, then binds and starts the service. When
 * the binding arrives, onServiceConnected gives the service the queue, the views it will update
 * and the index, and starts playback; after that onClick forwards each control to the service.
 * Volume stays local: the volume seek bar and the plus and minus icons act on the music stream
 * through AudioManager.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.britetec.android.radio.MainActivity;
import com.britetec.android.radio.VisualizerView;
import com.britetec.android.radio.model.Song;
import com.britetec.android.radio.util.AppUtils;
import com.britetec.android.radio.service.PlayListMusicService;
import com.ispl.android.radio.R;

import java.util.List;
import java.util.Map;

/**
 * Now-playing screen for the PlayListMusicService queue. It binds the service, hands it the views to
 * update, and forwards every control to it.
 */
public class MusicPlayerFragment extends Fragment implements OnClickListener {

	// Application Context
	private Context context = null;
	
	// Songs
	private List<Song> songs = null;
	
	// Tag For Debugging Purposes
	private String tag = "FreeMusic";
	
	// Debug Mode
	private boolean debug = AppUtils.DEBUG;
	
	// Now Playing Service
	private PlayListMusicService musicService = null;
	
	// Typeface
	private Typeface typeface = null;
	
	// Seek Bars
	private SeekBar songSeekBar = null;
	/**
	 * Its progress is the music stream volume index, from 0 up to the stream maximum set in
	 * setupViews.
	 */
	private SeekBar volumeSeekBar = null;
	
	// Text Views
	private TextView songNameView = null;
	/**
	 * The start and end time views are only handed to the service in onServiceConnected; this
	 * class never writes them.
	 */
	private TextView startTimeView = null;
	private TextView endTimeView = null;
	private TextView positionView = null;
	
	// Buttons
	private ImageButton previousButton = null;
	private ImageButton playButton = null;
	private ImageButton nextButton = null;
	
	// ImageView
	private ImageView songImageView = null;
	private ImageView repeatImageView = null;
	private ImageView shuffleImageView = null;
	private ImageView visualizerImageView = null;
	private ImageView equalizerImageView = null;
	
	
	// Current Position
	private int currentPosition = 0;
	
	// Audio Manager
	private AudioManager audioManager = null;
	
	// Visualizer View
	private VisualizerView visualizerView = null;
	
	/**
	 * Passed to the service together with the equalizer icon; the fragment does not touch it
	 * otherwise.
	 */
	private LinearLayout equalizerLayout = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Inflated with attachToRoot false because the fragment manager adds the returned view to
		// the container itself.
		View view = inflater.inflate(R.layout.fragment_music_player, container, false);
		
		// Set the Background to White
		view.setBackgroundColor(Color.WHITE);
		
		// setupViews runs before the view is returned, so every view field is set before the user
		// can click anything.
		setupViews(view);
		
		return view;
	}
	
	/**
	 * Steps depend on order: context must be set before the audio manager and the binding, and
	 * songs and currentPosition must be set before bindService, because onServiceConnected reads
	 * both when the connection arrives on the main thread after this method returns.
	 */
	private void setupViews(View view) {
		
		//Get the Font Styles
		typeface = AppUtils.getTypeface();
		
		//Start the loading
		AppUtils.setLoading(true);
		
		 
		context = getActivity().getApplicationContext();
		
		((MainActivity) getActivity()).setAdVisibility(true);
		
		songNameView = (TextView) view.findViewById(R.id.song_name_textview);
		songNameView.setTypeface(typeface);
		
		startTimeView = (TextView) view.findViewById(R.id.start_time_textview);
		startTimeView.setTypeface(typeface);
		
		endTimeView = (TextView) view.findViewById(R.id.end_time_textview);
		endTimeView.setTypeface(typeface);
		
		songImageView = (ImageView) view.findViewById(R.id.song_imageview);
		
		positionView = (TextView) view.findViewById(R.id.song_position_textview);	
		positionView.setTypeface(typeface);
		
		visualizerView = (VisualizerView) view.findViewById(R.id.visualizerview);
		
		// Only the four mode icons are tinted; the plus and minus icons keep their drawn colour.
		int themeColor = AppUtils.getThemeColor();
		
		repeatImageView = (ImageView) view.findViewById(R.id.repeat_imageview);
		repeatImageView.setOnClickListener(this);
		repeatImageView.setColorFilter(themeColor);
		
		visualizerImageView = (ImageView) view.findViewById(R.id.visualizer_imageview);
		visualizerImageView.setOnClickListener(this);
		visualizerImageView.setColorFilter(themeColor);
		
		equalizerImageView = (ImageView) view.findViewById(R.id.equalizer_imageview);
		equalizerImageView.setOnClickListener(this);
		equalizerImageView.setColorFilter(themeColor);
		
		shuffleImageView = (ImageView) view.findViewById(R.id.shuffle_imageview);
		shuffleImageView.setOnClickListener(this);
		shuffleImageView.setColorFilter(themeColor);
		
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
		
		// Seek Bars
		songSeekBar = (SeekBar) view.findViewById(R.id.song_seekbar);
		volumeSeekBar = (SeekBar) view.findViewById(R.id.volume_seekbar);
		
		// Set the Volume
		volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		// With a stream maximum of 15 and a current volume of 7, the bar starts with its thumb at
		// 7 of 15.
		volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		
		volumeSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			// Runs for drags and for setProgress calls alike, so the plus and minus icons change
			// the volume by moving this bar; flag 0 sets the volume without showing the system
			// volume UI.
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Change the Volume
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			}
		});
		
	    // Now playing information
	    Map<String, String> nowPlayingInformation = AppUtils.getParams();

		// Without params currentPosition keeps its value, 0 on first creation.
		if(nowPlayingInformation != null)
		{
		    String currentPositionValue = nowPlayingInformation.get("position");
		    
		    // The text "null" is treated like a missing value and gives index 0; other non-numeric
		    // text makes parseInt throw NumberFormatException.
		    if(currentPositionValue != null && !currentPositionValue.equals("null"))
		    	currentPosition = Integer.parseInt(currentPositionValue);
		    else
		    	currentPosition = 0;
		}
		
		if(debug)
			Log.v(tag, "Current Position : " + currentPosition);
		
	    // Retrieve the queued songs
	    songs = AppUtils.getQueue();
	    
	    // Guards the title lookup: with 3 songs and position 5 the title stays empty, while the
	    // same index is still passed to the service on connect.
	    if(songs != null && songs.size() > 0 && currentPosition < songs.size())
	    {
	    	Song currentSong = songs.get(currentPosition);
	    	String songName = null;
	    	
	    	if(currentSong != null)
	    	{
	    		songName = currentSong.getTitle();
	    		
	    		// Set the Song Name
	    		songNameView.setText(songName);
	    	}
	    }
	    
		// The page title view belongs to the activity layout, so it is looked up on the activity
		// rather than on the inflated view.
		TextView pageTitleTextView = (TextView) getActivity().findViewById(R.id.page_name_textview);
		pageTitleTextView.setTypeface(typeface);
		pageTitleTextView.setText(getResources().getString(R.string.now_playing));
		
		// Music Service Intent
		Intent playMusicIntent = new Intent(getActivity(), PlayListMusicService.class);
		
		// BIND_AUTO_CREATE creates the service for the binding; startService also marks it
		// started, so it keeps running if the binding goes away.
		context.bindService(playMusicIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		context.startService(playMusicIntent);
	}
	
	// ServiceConnection
    private ServiceConnection serviceConnection = new ServiceConnection() {
		
		// Nothing is reset here, so musicService keeps the reference it got on connect.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			// The cast holds only when the service returns its LocalBinder, which hands back the
			// service instance itself.
			PlayListMusicService.LocalBinder binder = (PlayListMusicService.LocalBinder) service;
			musicService = binder.getService();
		

			// Set the List of Songs in the Service
			musicService.setSongList(songs);
			
			// Bind the Views
			musicService.bindViews(songNameView, songImageView, songSeekBar, 
					playButton, startTimeView, endTimeView, repeatImageView, shuffleImageView,
					visualizerView, visualizerImageView, getActivity(), equalizerImageView, equalizerLayout, positionView);
			
			// Set the current index
			musicService.setCurrentIndex(currentPosition);
			// Called only after the list, the views and the index have been set, in that order.
			musicService.playCurrentSong();
		}
	};
	
	@Override
	public void onClick(View view) {
		// musicService is assigned only in onServiceConnected; until then only the volume icons act.
		if(musicService == null && view.getId() != R.id.plus_imageview && view.getId() != R.id.minus_imageview)
			return;
		// Each branch acts on one control; ids not listed do nothing.
		switch(view.getId())
		{
			case R.id.play_image_button:
				musicService.togglePlayPause();
				break;
			case R.id.next_image_button:
				musicService.playNext();
				break;
			case R.id.previous_image_button:
				musicService.playPrevious();
				break;
			case R.id.plus_imageview:
				// At volume 14 of 15 the bar moves to 15 and onProgressChanged applies it; at 15
				// nothing changes.
				int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				
				if(debug)
					Log.v(tag, "Current Volume : " + currentVolume);
				
				if(currentVolume < audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC))
					volumeSeekBar.setProgress(currentVolume + 1);
				break;
			case R.id.minus_imageview:
				int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				
				if(debug)
					Log.v(tag, "Current Volume : " + volume);
				
				// At volume 3 the bar moves to 2; at 0 nothing changes, so the index never goes
				// below the bar's minimum.
				if(volume > 0)
					volumeSeekBar.setProgress(volume - 1);
				break;
			// Shuffle, equalizer, visualizer and repeat state are kept in the service; the
			// fragment only forwards the tap.
			case R.id.shuffle_imageview:
				musicService.toggleShuffle();
				break;
			case R.id.equalizer_imageview:
				musicService.toggleEqualizer();
				break;
			case R.id.visualizer_imageview:
				musicService.toggleVisualizer();
				break;
			case R.id.repeat_imageview:
				musicService.cycleRepeatMode();
				break;
		}
	}
}
