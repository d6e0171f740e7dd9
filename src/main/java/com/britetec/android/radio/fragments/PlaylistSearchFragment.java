/*
 * Lists the songs of one stored playlist with a live text filter, an edit mode and actions on each
 * song. setupViews reads the playlist id and the selected song name from AppUtils params, keeps
 * the SongStore songs whose playlist id matches, and gives them to a PlaylistAdapter that the
 * search box filters as the text changes. Tapping a row opens a dialog that stores the adapter's
 * songs and the row index in AppUtils and swaps in MusicPlayerFragment2 or EditTagFragment. Clear
 * and Delete go through a confirm dialog that removes data from SongStore, stops the playlist
 * service when the list last handed to the player holds a song of this playlist, and reloads the
 * playlists. The list, search view and adapter are static so updateSongName can reach the adapter
 * without an instance.
 */
package com.britetec.android.radio.fragments;

import android.app.Dialog;
import android.app.SearchManager;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.TextView;

import com.britetec.android.radio.MainActivity;
import com.britetec.android.radio.adapter.PlaylistAdapter;
import com.britetec.android.radio.model.Song;
import com.britetec.android.radio.util.AppUtils;
import com.britetec.android.radio.util.SongStore;
import com.britetec.android.radio.service.PlayListMusicService;
import com.britetec.android.radio.service.PlayListMusicService;
import com.britetec.android.radio.service.PlayRadioService;
import com.ispl.android.radio.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The static adapter is shared across instances, so updateSongName reaches the adapter of the most
 * recently set up screen.
 */
public class PlaylistSearchFragment extends Fragment {

	// Tag For Debugging Purpose
	private String tag = "FreeMusic";
	
	// Debug Mode
	private boolean debug = AppUtils.DEBUG;
	
	// Context
	private Context context = null;
	
	// Typeface
	private Typeface typeface = null;
	
	// ListView
	private static ListView playlistListView = null;
	
	// Search View 
	private static SearchView searchView = null;
	
	// Playlist adapter
	private static PlaylistAdapter adapter = null;
	
	// Selected song name
	private String songName = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_playlist_music_search, container, false);
		setupViews(view);
		return view;
	}
	
	/**
	 * The adapter is created before any listener that uses it is set, so the search, Done and Edit
	 * handlers find an adapter already in place once the user can reach them.
	 */
	private void setupViews(View view) {
		//Start the loading
	   	AppUtils.setLoading(true);
		((MainActivity) getActivity()).setAdVisibility(false);
		
		// Set the Font Styles
		typeface = AppUtils.getTypeface();
		// The application context serves the store, the search manager and every stopService call
		// made from the dialogs.
		context = getActivity().getApplicationContext();
		
		// Title and logo views live in the activity layout and may be absent, hence the null
		// checks; the music icon is shown and the country logo hidden.
		ImageView titleImageView = (ImageView) getActivity().findViewById(R.id.music_imageview);
		ImageView logoImageView = (ImageView) getActivity().findViewById(R.id.country_imageview);
		
		if(titleImageView != null)
			titleImageView.setVisibility(View.VISIBLE);
		if(logoImageView != null)
			logoImageView.setVisibility(View.GONE);
		
		TextView playListNameTextView = (TextView) getActivity().findViewById(R.id.page_name_textview);
		playListNameTextView.setTypeface(typeface);
		playListNameTextView.setText(getResources().getString(R.string.playlist));
		
		Map<String, String> playlistInformation = AppUtils.getParams();
		
		// PlayList Id
		String playList = "0";
		
		// With no params the id stays "0"; with params but no "playlist_name_id" key it becomes
		// null.
		if(playlistInformation != null)
		{
			playList = playlistInformation.get("playlist_name_id");
			
			// Song Name
			songName = playlistInformation.get("playlist_song_name");
			
			if(debug)
				Log.v(tag, "PlayList Id : " + playList);
			
			
		}
		
		// List View
		playlistListView = (ListView) view.findViewById(R.id.playlist_listview);
		
		// List of songs
		List<Song> songs = new ArrayList<Song>();
		
		// The songs are read from the store, so the list Play handed to the player stays.
		List<Song> allSongs = SongStore.getSongs(context);
		
		// A null or empty store leaves songs empty, and the adapter shows no rows.
		if(allSongs != null && allSongs.size() > 0)
		{
			for(int i=0; i< allSongs.size(); i++)
			{
				Song selectedSong = allSongs.get(i);
				
				// Matching ignores case, so "Rock" matches "rock"; a null playList matches nothing
				// because equalsIgnoreCase returns false for null, leaving the list empty.
				if(selectedSong.getPlaylistId().equalsIgnoreCase(playList))
					songs.add(selectedSong);
			}
		}
		
		// The adapter gets the filtered list plus the song name from params.
		adapter = new PlaylistAdapter(context, songs, songName, getActivity());
		playlistListView.setAdapter(adapter);
		
		playlistListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				if(debug)
					Log.v(tag, "Selected Item Position : " + position);
				
				// Open the dialog box
				showSongActionDialog(position);
			}
		});
		
	    searchView = (SearchView) view.findViewById(R.id.item_search_view);
				
		// Retrieve the SearchManager
        SearchManager searchManager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);
        // Specify the searchable activity name
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        
        searchView.setFocusable(false);
        // setIconified(false) shows the search box expanded; the focus calls that follow leave it
        // expanded without focus.
        searchView.setIconified(false);
        searchView.requestFocusFromTouch();
        searchView.clearFocus(); 
                
        OnQueryTextListener queryTextListener = new OnQueryTextListener() {
			
			// Returning true marks the submit as handled, so SearchView does not fire its own
			// search intent at the searchable activity.
			@Override
			public boolean onQueryTextSubmit(String query) {
				return true;
			}
			
			@Override
			public boolean onQueryTextChange(String searchText) {
				
				if(adapter != null)
				{
					// Runs on every keystroke with lower-cased text, e.g. "Love" becomes "love";
					// clearing the box passes an empty string.
					adapter.filterSongs(searchText.toLowerCase(Locale.getDefault()));
				}
					
				return true;
			}
		};
		
		searchView.setOnQueryTextListener(queryTextListener);
		
		// Text View
		TextView cancelTextView = (TextView) view.findViewById(R.id.cancel_textview);
		
		// Add the listener to the Text View
		cancelTextView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				// false clears the query without submitting; the change listener still sees the
				// empty text and refilters.
				searchView.setQuery("", false);
			    searchView.clearFocus();
			   
			}
		});
		
		// Layout holding the Edit and Clear buttons
		final LinearLayout textLinearLayout = (LinearLayout) view.findViewById(R.id.textview_linearlayout);
		
	    // Done Text View
		final TextView doneTextView = (TextView) view.findViewById(R.id.done_textview);
		
		// Get the theme Color
		int themeColor = AppUtils.getThemeColor();
		
		doneTextView.setTextColor(themeColor);
		doneTextView.setTypeface(typeface);
		
		// Done ends edit mode as the reverse of the Edit handler below: the Edit and Clear row
		// comes back, and Done and the row delete buttons are hidden.
		doneTextView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Show the Edit and the Clear Button
				textLinearLayout.setVisibility(View.VISIBLE);
				doneTextView.setVisibility(View.GONE);
				adapter.hideDeleteButtons();
				// The playlists are reloaded on Done, after the delete buttons are hidden again.
				AppUtils.reloadPlaylists(context);
			}
		});
		

		// Edit Text View
		TextView editTextView = (TextView) view.findViewById(R.id.edit_textview);
		editTextView.setTextColor(themeColor);
		
		// Edit enters edit mode by swapping the Edit and Clear row for Done and showing a delete
		// button on each row.
		editTextView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				// Remove the Edit and the Clear Button
				textLinearLayout.setVisibility(View.GONE);
				doneTextView.setVisibility(View.VISIBLE);
				adapter.showDeleteButtons();				
			}
		});
		
        // Clear Text View
		
		TextView clearTextView = (TextView) view.findViewById(R.id.clear_textview);
		clearTextView.setTextColor(themeColor);
		
		clearTextView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// getChildCount counts the row views currently laid out, so an empty list, or a
				// filter that hides every row, skips the confirmation.
				if(playlistListView.getChildCount() > 0)
				{
					String clearAlert = getResources().getString(R.string.clear_playlist_alert);
					showConfirmDialog(clearAlert, true);
				}
				
			}
		});
		
        // Delete Text View
		
		TextView deleteTextView = (TextView) view.findViewById(R.id.delete_textview);
		deleteTextView.setTextColor(themeColor);
		
		deleteTextView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String deleteAlert = getResources().getString(R.string.delete_playlist_alert);
				// false selects the branch that deletes the playlist itself, not just its songs.
				showConfirmDialog(deleteAlert, false);
				
			}
		});
	}
	
	/**
	 * Does nothing until setupViews has created the adapter; then it passes the song name
	 * currently in params to setFilter.
	 */
	public static void updateSongName()
	{
		if(adapter != null)
		{
			Map<String, String> playlistInformation = AppUtils.getParams();
			
			if(playlistInformation != null)
			{
				// Song Name
				String songName = playlistInformation.get("playlist_song_name");
				adapter.setFilter(songName);
			}
		}
	}

	/**
	 * clear true removes only the playlist's songs and keeps this screen; clear false also removes
	 * the playlist, clears playlist state and replaces the screen with PlaylistFragment.
	 */
	public void showConfirmDialog(String alert, final boolean clear)
	{
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_option_alert_dialog);
		// Touching outside does not close it; only Yes and No do.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		
		Typeface tf = AppUtils.getTypeface();
		
		TextView textView = (TextView) dialog.findViewById(R.id.alert_message_textview);
		Button yesButton = (Button) dialog.findViewById(R.id.yes_button);
		Button noButton = (Button) dialog.findViewById(R.id.no_button);
		
		yesButton.setTypeface(tf);
		
		textView.setText(alert);
		textView.setTypeface(tf);
		
		yesButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				if(clear)
				{
					
					Map<String, String> playlistInformation = AppUtils.getParams();
					
					if(playlistInformation != null)
					{
						// PlayList Id
						String playList = playlistInformation.get("playlist_name_id");
						
						if(debug)
							Log.v(tag, "PlayList Id : " + playList);
						
						// Songs are deleted first, then the code checks whether the player's list
						// came from this playlist.
						SongStore.deletePlaylistSongs(playList, context);
						
						List<Song> allSongs = AppUtils.getPlaylistSongs();
						String songPlaylistId = null;
						
						if(allSongs != null && allSongs.size() > 0)
						{
							// One matching song is enough: the player is released and the service
							// stopped once, then the loop ends; a list from another playlist
							// leaves the service alone.
							for(Song selectedSong : allSongs)
							{
								songPlaylistId = selectedSong.getPlaylistId();
								
								if(playList.equalsIgnoreCase(songPlaylistId))
								{
									PlayListMusicService.releasePlayer();
									
									// Service Intent
						        	Intent playMusicIntent = new Intent(context, PlayListMusicService.class);
						        	context.stopService(playMusicIntent);
						        	
									break;
								}
							}
						}
					}
					
					// The adapter is cleared and the playlists reloaded even when no playlist info
					// exists.
					adapter.clearSongs();
					AppUtils.reloadPlaylists(context);
				}
				else
				{
					Map<String, String> playlistInformation = AppUtils.getParams();
					
					if(playlistInformation != null)
					{
						// PlayList Id
						String playList = playlistInformation.get("playlist_name_id");
						
						if(debug)
							Log.v(tag, "PlayList Id : " + playList);
						
						// Songs are deleted before the playlist entry itself.
						SongStore.deletePlaylistSongs(playList, context);
						SongStore.deletePlaylist(playList, context);
						
						
						List<Song> allSongs = AppUtils.getPlaylistSongs();
						String songPlaylistId = null;
						
						if(allSongs != null && allSongs.size() > 0)
						{
							for(Song selectedSong : allSongs)
							{
								songPlaylistId = selectedSong.getPlaylistId();
								
								if(playList.equalsIgnoreCase(songPlaylistId))
								{
									PlayListMusicService.releasePlayer();
									
									// Service Intent
						        	Intent playMusicIntent = new Intent(context, PlayListMusicService.class);
						        	context.stopService(playMusicIntent);
						        	
									break;
								}
							}
						}
					}
					
					adapter.clearSongs();
					AppUtils.reloadPlaylists(context);
					// Reloading runs before the playlist state is cleared.
					AppUtils.clearPlaylistState(context);
					
					// removeFragments runs on the manager before the transaction adds
					// PlaylistFragment under the tag "MusicPlaylist".
					FragmentManager playlistManager = getActivity().getSupportFragmentManager();
					FragmentTransaction playlistTransaction = playlistManager.beginTransaction();
					
					MainActivity.removeFragments(playlistManager);
					
					PlaylistFragment playlistFragment = new PlaylistFragment();
					
					if(playlistFragment != null)
					{
						playlistTransaction.add(R.id.frame_container, playlistFragment, "MusicPlaylist");
						playlistTransaction.show(playlistFragment);
						playlistTransaction.commit();			    	
					}
				}
				
				// Reached by both branches, after all deletions and reloads.
				dialog.dismiss();
			}
		});
		
		noButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();	}
	
	
	/**
	 * position is the row index from the list click and indexes the adapter's songs in both the
	 * Play and Edit handlers.
	 */
	private void showSongActionDialog(final int position)
	{
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_song_action_dialog);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();	
		
		Typeface tf = AppUtils.getTypeface();
		
		Button playButton = (Button) dialog.findViewById(R.id.play_song_button);
		Button editButton = (Button) dialog.findViewById(R.id.edit_tag_button);
		Button cancelButton = (Button) dialog.findViewById(R.id.cancel_button);
		
		playButton.setTypeface(tf);
		editButton.setTypeface(tf);
		cancelButton.setTypeface(tf);
		
		playButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// The dialog closes before the services are stopped and the screen is replaced.
				dialog.dismiss();
				
				// Stop the Playing Service
				PlayListMusicService.releasePlayer();
					
				// Service Intent
	        	Intent playMusicIntent = new Intent(context, PlayListMusicService.class);
	        	context.stopService(playMusicIntent);
	        	
	        	// Stop the Radio Service
				PlayRadioService.stopPlayback();
				
				// Service Intent
	        	Intent radioMusicIntent = new Intent(context, PlayRadioService.class);
	        	// The radio service is stopped as well, so neither playback service is running
	        	// when the new list is stored.
	        	context.stopService(radioMusicIntent);
	        	
	        	PlayListMusicService.releasePlayer();
	        	
				// Service Intent
	        	Intent playListMusicIntent = new Intent(context, PlayListMusicService.class);
	        	context.stopService(playListMusicIntent);	        	
	        					
				List<Song> songs = adapter.getSongs();
				
				// Stored with AppUtils.setPlaylistSongs; the confirm dialog reads
				// AppUtils.getPlaylistSongs when deciding whether to stop the player.
				AppUtils.setPlaylistSongs(songs);
				
				FragmentManager musicPlayerManager = getActivity().getSupportFragmentManager();
				FragmentTransaction musicPlayerTransaction = musicPlayerManager.beginTransaction();
				
				// Params are strings, so row 2 is stored as "2"; the title comes from the same
				// list and index.
				AppUtils.putParam("playlist_song_position", position + "");
				AppUtils.putParam("playlist_song_name", "" + songs.get(position).getTitle());
				AppUtils.putParam("from_playlist", "CustomPlayList");
				
				AppUtils.setFromSearch(false);
				// The flags mark the source as a playlist, not search, with the play state reset
				// to false.
				AppUtils.setFromPlaylist(true);
				AppUtils.setPlayState(false);
				
				MainActivity.removeFragments(musicPlayerManager);
				
				// MusicPlayerFragment2 is added under the tag "PlayPlayList" after removeFragments
				// has run.
				MusicPlayerFragment2 musicPlayerFragment = new MusicPlayerFragment2();
				
				if(musicPlayerFragment != null)
				{
					musicPlayerTransaction.add(R.id.frame_container, musicPlayerFragment, "PlayPlayList");
					musicPlayerTransaction.show(musicPlayerFragment);
					musicPlayerTransaction.commit();			    	
				}
			}
		});
		
		editButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
				// The same list and index are stored as for Play, plus the "from_edittag" marker,
				// but no service is stopped.
				AppUtils.setPlaylistSongs(adapter.getSongs());
				AppUtils.putParam("playlist_song_position", position + "");
				AppUtils.putParam("from_edittag", "PlaylistDetails");

				// Get the fragment Manager
				FragmentManager editTagManager = getActivity().getSupportFragmentManager();
				FragmentTransaction editTagTransaction = editTagManager.beginTransaction();
						
				MainActivity.removeFragments(editTagManager);

		    	EditTagFragment editTagFragment = new EditTagFragment();
				
				if(editTagFragment != null)
				{
					editTagTransaction.add(R.id.frame_container, editTagFragment, "EditTag");
					editTagTransaction.show(editTagFragment);
					editTagTransaction.commit();
				}
			}
		});
		
		// Cancel only closes the dialog; nothing is stored.
		cancelButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.show();	
	}	
}
