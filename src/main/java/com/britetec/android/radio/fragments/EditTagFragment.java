/*
 * Edits the title, artist, album, genre, track and year tags of the current playlist's songs, one
 * song at a time. initViews takes the starting position from the "playlist_song_position" param
 * and the list from AppUtils.getPlaylistSongs. It shows that song and wires the next, previous and
 * save buttons. songIndex is the shared cursor: next and previous move it and refill the fields
 * through showSong, and save acts on the song it points to. A successful save writes through
 * SongStore, copies the new values into the Song, and returns to the screen named by the
 * "from_edittag" param.
 */
package com.britetec.android.radio.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.britetec.android.radio.MainActivity;
import com.britetec.android.radio.model.Song;
import com.britetec.android.radio.util.AppUtils;
import com.britetec.android.radio.util.SongStore;
import com.ispl.android.radio.R;

import java.util.List;
import java.util.Map;

public class EditTagFragment extends Fragment{

	private Context context = null;
	
	private EditText titleEdit = null;
	private EditText artistEdit = null;
	private EditText albumEdit = null;
	private EditText genreEdit = null;
	private EditText trackEdit = null;	
	private EditText yearEdit = null;
	
	private TextView titleTextView = null;
	
	private ImageView songImageView = null;
	
	private Typeface typeface = null;
	
	/**
	 * Index into the playlist list. It stays 0 when no usable position param is given.
	 */
	private int songIndex = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_playlist_edit_tag, container, false);
		initViews(rootView);
		return rootView;
	}
	
	
	private void initViews(View rootView){
		
		AppUtils.setFragmentVisible(true);
		
		MainActivity baseActivity = (MainActivity) getActivity();
		baseActivity.setAdVisibility(false);
		
		context = getActivity().getApplicationContext();		
		
		typeface = AppUtils.getTypeface();
		
		ImageView countryImageView = (ImageView) getActivity().findViewById(R.id.country_imageview);
		AppUtils.getMusicView().setVisibility(View.VISIBLE);
		if(countryImageView != null){
			countryImageView.setVisibility(View.GONE);
		}
		
		titleTextView = (TextView) getActivity().findViewById(R.id.page_name_textview);
		titleTextView.setTypeface(typeface);
		
		titleEdit = (EditText) rootView.findViewById(R.id.song_title_edittext);
		artistEdit = (EditText) rootView.findViewById(R.id.song_artist_edittext);
		albumEdit = (EditText) rootView.findViewById(R.id.song_album_edittext);
		genreEdit = (EditText) rootView.findViewById(R.id.song_genre_edittext);
		trackEdit = (EditText) rootView.findViewById(R.id.song_track_edittext);
		yearEdit = (EditText) rootView.findViewById(R.id.song_year_edittext);
		songImageView = (ImageView) rootView.findViewById(R.id.song_imageview);
		
		Map<String,String> map = AppUtils.getParams();
		if(map != null){
			String index = map.get("playlist_song_position");
			// The text "null" is treated like a missing value. Any other non-numeric text makes
			// parseInt throw NumberFormatException.
			if(index != null){
				if(!index.equals("null")){
					songIndex = Integer.parseInt(index);
				}
			}
		}
		
		final List<Song> songs = AppUtils.getPlaylistSongs();
		if(songs != null){
			if(songs.size() > 0){
				// The stored position must lie within the list, otherwise get throws.
				Song song = songs.get(songIndex);
				showSong(song);
			}
		}
		
		TextView nextTextView = (TextView) rootView.findViewById(R.id.next_textview);
		nextTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Advances only while a later song exists. With 5 songs, index 4 is the last, and
				// further taps do nothing.
				if(songIndex < (songs.size()-1)){
					
					songIndex = songIndex + 1;					
					
					if(songs != null){
						if(songs.size() > 0){
							Song song = songs.get(songIndex);
							showSong(song);
						}
					}
					
				}
			}
		});
		
		TextView prevTextView = (TextView) rootView.findViewById(R.id.prev_textview);
		prevTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Moves back only down to index 0, the first song.
				if(songIndex > 0){
					
					songIndex = songIndex - 1;
					
					if(songs != null){
						if(songs.size() > 0){
							Song song = songs.get(songIndex);
							showSong(song);
						}
					}
				
					
				}
			}
		});
		
		TextView saveTextView = (TextView) rootView.findViewById(R.id.save_textview);
		saveTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(songs != null){
					if(songs.size() > 0){
						Song song = songs.get(songIndex);
						saveSong(song);
					}
				}
				
			}
		});
		
		
	}
	
	
	/**
	 * A tag that is null or the text "null" leaves its field empty. The title fills both the
	 * page heading and the title field.
	 */
	private void showSong(Song song){
		
		// Fields are cleared first so that a tag from the previous song does not remain where the
		// new song has none.
		titleEdit.setText("");
		artistEdit.setText("");
		albumEdit.setText("");
		genreEdit.setText("");
		trackEdit.setText("");
		yearEdit.setText("");
		
		String title = song.getTitle();
		if(title != null){
			if(!title.equals("null")){
				titleTextView.setText(title);
				titleEdit.setText(title);
			}
		}
		
		String artist = song.getArtist();
		if(artist != null){
			if(!artist.equals("null")){
				artistEdit.setText(artist);
			}
		}
		
		String album = song.getAlbum();
		if(album != null){
			if(!album.equals("null")){
				albumEdit.setText(album);
			}
		}
		
		String genre = song.getGenre();
		if(genre != null){
			if(!genre.equals("null")){
				genreEdit.setText(genre);
			}
		}
		
		String track = song.getTrack();
		if(track != null){
			if(!track.equals("null")){
				trackEdit.setText(track);
			}
		}
		
		String year = song.getYear();
		if(year != null){
			if(!year.equals("null")){
				yearEdit.setText(year);
			}
		}
		
	}

	/**
	 * Each field's text is compared with the stored tag. Because equals returns false against a
	 * null tag, a song with any null tag always counts as changed. A tag stored as the text "null"
	 * is shown as an empty field, so it also differs ("" versus "null"). Only when all six match
	 * is "Nothing to update" shown.
	 */
	private void saveSong(Song song){
		
		
		String stitle = titleEdit.getText().toString();
		
		String sartist = artistEdit.getText().toString();
		
		String salbum = albumEdit.getText().toString();
		
		String sgenre = genreEdit.getText().toString();
		
		String strack = trackEdit.getText().toString();
		
		String syear = yearEdit.getText().toString();
		
		
		
		String title = song.getTitle();
		
		String artist = song.getArtist();
		
		String album = song.getAlbum();
		
		String genre = song.getGenre();
		
		String track = song.getTrack();
		
		String year = song.getYear();
		
		
		if(stitle.equals(title) && sartist.equals(artist) && salbum.equals(album)
				&& sgenre.equals(genre) && strack.equals(track) && syear.equals(year)){
			
			Toast.makeText(getActivity(), "Nothing to update", Toast.LENGTH_LONG).show();
		}else{
			
			String id = song.getId();
			
			int result = SongStore.updateSongTags(id, stitle, sartist, salbum, sgenre, strack, syear, context);
			// Only a positive result from SongStore updates the Song and leaves the screen.
			// Otherwise the screen stays as it is, with no message.
			if(result > 0){
				
				
				// Copies the saved values into the Song object held in the shared playlist list,
				// so later comparisons use the new tags.
				song.setTitle(stitle);
				
				song.setArtist(sartist);
				
				song.setAlbum(salbum);
				
				song.setGenre(sgenre);
				
				song.setTrack(strack);
				
				song.setYear(syear);
				
				
				navigateBack();
				
			}
		}
		
	}
	
	/**
	 * Fragments are removed first. If "from_edittag" equals "PlaylistDetails" (ignoring case), a
	 * PlaylistSearchFragment is added. If the param is absent, a PlaylistFragment is added. Any
	 * other value, or a null params map, adds no fragment.
	 */
	private void navigateBack(){
		
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		
		MainActivity.removeFragments(fragmentManager);
		
		Map<String,String> map = AppUtils.getParams();
		if(map != null){
			String fromEdittag = map.get("from_edittag");
			if(fromEdittag != null){
				if(fromEdittag.equalsIgnoreCase("PlaylistDetails")){
					PlaylistSearchFragment playlistDetailFragment = new PlaylistSearchFragment();
				    if(playlistDetailFragment!=null){				    	
				    	transaction.add(R.id.frame_container,playlistDetailFragment,"PlaylistDetails");
				    	transaction.show(playlistDetailFragment);
				    	transaction.commit();
				    }
				}
			}else{
				PlaylistFragment playlistFragment = new PlaylistFragment();
			    if(playlistFragment!=null){				    	
			    	transaction.add(R.id.frame_container,playlistFragment,"MusicPlaylist");
			    	transaction.show(playlistFragment);
			    	transaction.commit();
			    }
			}
		}

		
	}
	
}
