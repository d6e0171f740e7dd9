/*
 * Plays internet radio stations from a list as a bound service. A client gets the service through
 * LocalBinder, calls bindUi and setPlaylist, picks an index with setCurrentIndex, then calls
 * playCurrent. playCurrent starts StationFetchTask, which downloads the station's XSPF playlist on
 * a background thread and hands the first track location to the shared MediaPlayer through
 * prepareAsync. onPrepared then starts the sound and sets the UI flags, onCompletion moves on
 * through the list, and onError tears playback down. The static player, button and playing flag
 * are shared with the static stopPlayback and setPaused.
 */
package com.britetec.android.radio.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.StrictMode;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.TextView;

import com.britetec.android.radio.MainActivity;
import com.britetec.android.radio.model.Genre3;
import com.britetec.android.radio.util.AppUtils;
import com.ispl.android.radio.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URI;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PlayRadioService extends Service implements OnAudioFocusChangeListener, OnCompletionListener, OnErrorListener,
		OnPreparedListener {

	/**
	 * Null between stopPlayback and the next initPlayer. playCurrent rebuilds it on demand, so
	 * each station gets a fresh player with its listeners registered again.
	 */
	private static MediaPlayer mediaPlayer;
	private int currentIndex;
	private static ImageButton playButton;
	/**
	 * Starts true and is cleared only when togglePlayPause pauses. While it is false, setPaused
	 * does nothing, so focus changes never resume a pause the user chose.
	 */
	private static boolean playing = true;
	private TextView songTitleView;
	private String logTag = "FreeMusic";
	private boolean debugEnabled = AppUtils.DEBUG;
	
	/**
	 * onCompletion and playNext call size() on this, so setPlaylist must come before them.
	 */
	private List<Genre3> playlist;
	/**
	 * Set by playNext and playPrevious, and cleared once the chosen station is prepared. A
	 * completion before that replays the current index instead of advancing, and clears the flag.
	 */
	private boolean skipping = false;
	/**
	 * Cast to MainActivity wherever it is used. playCurrent does nothing until bindUi has set it.
	 */
	private FragmentActivity hostActivity;
	
	private final IBinder binder = new LocalBinder();
	
	@Override
	public void onCreate() {
		// detectAll with penaltyDeath means any VM policy violation this process detects is logged
		// and then ends the process.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
		.detectAll()
		.penaltyLog()
		.penaltyDeath()
		.build());
		super.onCreate();
		
		this.currentIndex = 0;
		initPlayer();
	}
	
	/**
	 * Creates a new player, requests music-stream focus with this service as the focus listener,
	 * and routes prepared, completion and error callbacks back here.
	 */
	public void initPlayer() {
		mediaPlayer = new MediaPlayer();
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
		    AudioManager.AUDIOFOCUS_GAIN);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
	}
	
	public void setPlaylist(List<Genre3> playlist) {
		this.playlist = playlist;
	}
	
	@Override
	public void onAudioFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
			//pause while focus is lost
			setPaused(true);
		} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			//resume playback
			setPaused(false);
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return this.binder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		return false;
	}
	
	/**
	 * Example: with index 3 whose station id is 123, this saves "3" as radio_position and requests
	 * the tunein URL ending in id=123. The stream starts later, in onPrepared.
	 */
	public void playCurrent() {
		if (hostActivity != null) {
			if (mediaPlayer == null) {
				initPlayer();
			}
			((MainActivity)hostActivity).showProgressDialog();
			if (debugEnabled) {
				Log.v(logTag, "Current Positioin : " + currentIndex);
			}
			AppUtils.putParam("radio_position", "" + currentIndex);
			if (playlist != null && currentIndex < playlist.size()) {
				Genre3 radioItem = playlist.get(currentIndex);
				
				if (radioItem != null) {
					String radioName = radioItem.getName();
					songTitleView.setText(radioName);
					
					
					AppUtils.putParam("radio_play_song", radioName);
					
					String stationId = radioItem.getId();
					Log.v("FreeMusic", "Song Id : "+ stationId);
					String dataPath = "http://yp.shoutcast.com/sbin/tunein-station.xspf?id=" + stationId;
					
					new StationFetchTask().execute(dataPath);
				}
			}
		}
	}
	
	public class LocalBinder extends Binder {
		
		public PlayRadioService getService() {
			return PlayRadioService.this;
		}
	}

	/**
	 * doInBackground runs the download off the main thread, and onPostExecute passes the lines to
	 * startStreaming on the main thread.
	 */
	public class StationFetchTask extends AsyncTask<String, Void, String[]> {
		@Override
		protected String[] doInBackground(String... params) {
			return fetchStationLines(params);
		}
		
		@Override
		protected void onPostExecute(String[] result) {
			startStreaming(result);
		}
		
		/**
		 * Trims each response line, skips blank lines and lines starting with '#', and URL-decodes
		 * the rest. Any exception returns null rather than an empty array, and startStreaming
		 * treats both as a failed station.
		 */
		protected String[] fetchStationLines(String... params) {
			Vector<String> stations = new Vector<String>();
			HttpClient client = null;
			HttpGet get = null;
			HttpResponse response = null;
			String stationsURI = params[0];
			BufferedReader rd = null;
			try {
				client = new DefaultHttpClient();
				get = new HttpGet();
				get.setURI(new URI(stationsURI));
				response = client.execute(get);
				rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				String line = null;
				
				while ((line = rd.readLine()) != null) {
					line = line.trim();
					if (line.equals("") || line.charAt(0) == '#')
						continue;
					line = Uri.decode(line);
					stations.add(line);
				}
				rd.close();
			} catch (Exception ex) {
				return null;
			}
			finally {
				if (rd != null) {
					try {
						rd.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return stations.toArray(new String[0]);
		}
		
		/**
		 * Only lines[0] is parsed, so the whole XML document must sit on the first kept line. XML
		 * split across lines fails to parse, and nothing is started: the user is told so.
		 */
		protected void startStreaming(String[] lines) {
			String firstStationStreamLocation = null;
			if (lines != null && lines.length > 0) {
				if (debugEnabled) {
					Log.v(logTag, "Line : " + lines[0]);
				}
				String xmlLine = lines[0];
				if (xmlLine != null) {
				 //Get the XML from the string
				    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				    // keep the remote document from pulling in external entities
				    try {
				    	dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				    } catch (ParserConfigurationException ex) {
				    	// feature not supported by this parser
				    }
				    dbf.setExpandEntityReferences(false);

				    try {
				    DocumentBuilder db = dbf.newDocumentBuilder();
				    InputSource is = new InputSource();
				    is.setCharacterStream(new StringReader(xmlLine));
				    
				    Document doc=null;
					// Takes the first location inside the first track. Example: a track whose
					// location text is a stream URL yields that URL, and a document with no track
					// element leaves the location null.
					if (is != null && (doc = db.parse(is)) != null ) {
					    Element contentDiv = null;
					    NodeList trackList = doc.getElementsByTagName("track");
					    if (trackList != null && trackList.getLength() > 0) {
					    	contentDiv = (Element) trackList.item(0);
					    	NodeList trackLocations = contentDiv.getElementsByTagName("location");
					    	
					    	if (trackLocations != null && trackLocations.getLength() > 0) {
					    		Element trackLocationElement = (Element) trackLocations.item(0);
					    		firstStationStreamLocation = getElementText(trackLocationElement);
					    		Log.v(logTag, "Location: " + firstStationStreamLocation);
					    	}
					    }
					}
					
				    } catch (ParserConfigurationException ex) {
				    	ex.printStackTrace();
				    } catch (SAXException ex) {
				    	ex.printStackTrace();
				    } catch (IOException ex) {
				    	ex.printStackTrace();
				    }
				}
				if (firstStationStreamLocation != null) {
					try {
						// setDataSource is only allowed on an idle player, so the reset must come
						// first. prepareAsync returns at once, and onPrepared or onError follows
						// later.
						mediaPlayer.reset();
						mediaPlayer.setDataSource(firstStationStreamLocation);
						mediaPlayer.prepareAsync();
					} catch (IllegalArgumentException ex) {
						ex.printStackTrace();
						onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
					} catch (SecurityException ex) {
						ex.printStackTrace();
						onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
					} catch (IllegalStateException ex) {
						ex.printStackTrace();
						onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
					} catch (IOException ex) {
						ex.printStackTrace();
						onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
					}
				}
			}
			// A failed download or a playlist with no track location plays nothing.
			if (firstStationStreamLocation == null) {
				onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
				AppUtils.showMessage(hostActivity, getString(R.string.server_error_message), false);
			}
		}
	}
	
	/**
	 * Returns the data of the first child only, so text split into several nodes yields just its
	 * first piece. An element with no children, or with an element as its first child, gives "".
	 * CDATA sections count as CharacterData.
	 */
	public static String getElementText(Element element) {
	    Node child = element.getFirstChild();
	    if (child instanceof CharacterData) {
	        CharacterData cd = (CharacterData) child;
	        return cd.getData();
	    }
	    return "";
	}
	
	public void setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (debugEnabled) {
			Log.v(logTag, "onCompletion Called");
		}
		// Nulls the player, which makes playCurrent build a fresh one.
		stopPlayback();
		if (skipping) {
			playCurrent();
			skipping = false;
		} else {
			if (currentIndex != (playlist.size() - 1)) {
			    currentIndex +=1;
				setCurrentIndex(currentIndex);
			    playCurrent();
			}
		}
	}

	@Override
	public void onDestroy() {
		if (debugEnabled) {
			Log.v(logTag, "PlayListMusicService OnDestroy Called");
		}
		stopPlayback();
		((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
	}
	
	/**
	 * Resets the shared UI flags first, so callers that only want the indicators cleared still get
	 * that when no player exists.
	 */
	public static void stopPlayback() {
		MainActivity.setPlayingAnimation(false);
		AppUtils.setActive(false);
		AppUtils.setPlayState(false);
		AppUtils.setLoading(false);
		if (mediaPlayer != null) {
			// stop throws while the player is idle, preparing or failed; reset stops it in any state.
			if (mediaPlayer.isPlaying()) mediaPlayer.stop();
			// A released player cannot be reused, so the field is nulled right after.
			mediaPlayer.reset();
			mediaPlayer.release();
		}
		mediaPlayer = null;
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (debugEnabled) {
			Log.v(logTag, "onError Called");
		}
		if (hostActivity != null) {
			((MainActivity)hostActivity).hideProgressDialog();
		}
		if (debugEnabled) {
			Log.v(logTag, "Error what : " + what);
			Log.v(logTag, "Error extra : " + extra);
			Log.v(logTag, String.format("Error(%s%s)", what, extra));
		}
		stopPlayback();
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		((MainActivity)hostActivity).hideProgressDialog();
		mp.start();
		skipping = false;
		MainActivity.setPlayingAnimation(true);
		AppUtils.setActive(false);
		AppUtils.setPlayState(true);
		AppUtils.setLoading(false);
	}
	
	/**
	 * playButton is static, so the last call wins for every path that updates the button.
	 */
	public void bindUi(TextView songTitle, ImageButton button, FragmentActivity hostActivity) {
		songTitleView = songTitle;
		playButton = button;
		this.hostActivity = hostActivity;
	}
	
	/**
	 * Pausing also clears playing, which stops setPaused from resuming on a later focus gain.
	 */
	public void togglePlayPause() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				playing = false;
				if (playButton != null) {
					playButton.setImageResource(R.drawable.btn_play);
					MainActivity.setPlayingAnimation(false);
					AppUtils.setActive(false);
					AppUtils.setPlayState(false);
					AppUtils.setLoading(false);
				}
			} else {
				mediaPlayer.start();
				playing = true;
				playButton.setImageResource(R.drawable.btn_pause);
				MainActivity.setPlayingAnimation(true);
				AppUtils.setActive(false);
				AppUtils.setPlayState(true);
				AppUtils.setLoading(false);
			}
		}
	}
	
	/**
	 * Static so it can act on the shared player. It works only while playing is true.
	 */
	public static void setPaused(boolean paused) {
		if (mediaPlayer != null) {
			if (playing) {
				if (paused) {
					mediaPlayer.pause();
					if (playButton != null) {
						playButton.setImageResource(R.drawable.btn_play);
						MainActivity.setPlayingAnimation(false);
						AppUtils.setActive(false);
						AppUtils.setPlayState(false);
					}
				} else {
					mediaPlayer.start();
					if (playButton != null) {
						playButton.setImageResource(R.drawable.btn_pause);
						MainActivity.setPlayingAnimation(true);
						AppUtils.setActive(false);
						AppUtils.setPlayState(true);
						AppUtils.setLoading(true);
					}
				}
			}
		}	
	}
	
	//skip to previous track
	public void playPrevious(){
		if (currentIndex != 0) {
			--currentIndex;
			setCurrentIndex(currentIndex);
			skipping = true;
			stopPlayback();
			playCurrent();
		}
	}
	
	//skip to next
	public void playNext(){
		if (currentIndex != (playlist.size() - 1)) {
			++currentIndex;
			setCurrentIndex(currentIndex);
			skipping = true;
			stopPlayback();
			playCurrent();
		}
	}
}
