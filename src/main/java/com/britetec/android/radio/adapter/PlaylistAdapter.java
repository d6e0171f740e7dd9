/*
 * Keeps two lists. allSongs is the list the caller passed in, so deletions and clears also reach
 * the caller's list. songs is the filtered copy that the rows show. filterSongs rebuilds songs
 * from allSongs, setFilter changes which title is highlighted, and showDeleteButtons and
 * hideDeleteButtons toggle the per-row delete icon. Each of these calls notifyDataSetChanged, so
 * the list redraws at once.
 */
package com.britetec.android.radio.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.britetec.android.radio.model.Song;
import com.britetec.android.radio.util.AppUtils;
import com.britetec.android.radio.util.SongStore;
import com.ispl.android.radio.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The songs of one playlist, narrowed by a filter text. The song named songName is marked as
 * playing; in edit mode each row has a delete button, which removes the song from the store.
 */
public class PlaylistAdapter extends BaseAdapter {

    private Context context;
    private Activity activity;
    /**
     * This is the caller's list itself: removals and clears here change it too.
     */
    private List<Song> allSongs;
    /**
     * The rows shown, in order. It starts as a full copy of allSongs and is rebuilt by
     * filterSongs.
     */
    private List<Song> songs;
    private String songName;
    private boolean deleteButtonsShown = false;

    public PlaylistAdapter(Context context, List<Song> songs, String songName, Activity activity) {
        this.context = context;
        this.allSongs = songs;
        this.songs = new ArrayList<Song>(songs);
        this.songName = songName;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return songs.size();
    }

    @Override
    public Object getItem(int position) {
        return songs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so it changes after filtering or deleting.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.custom_playlist_item_layout, null);
        }
        final Song song = songs.get(position);

        TextView nameTextView = (TextView) convertView.findViewById(R.id.playlist_textview);
        nameTextView.setTypeface(AppUtils.getTypeface());
        nameTextView.setText(song.getTitle());

        // Songs are matched by title, so every song with the playing title is highlighted. A null
        // songName matches no song.
        if (song.getTitle().equals(songName)) {
            convertView.setBackgroundColor(AppUtils.getThemeColor());
            nameTextView.setTextColor(Color.WHITE);
        } else {
            convertView.setBackgroundColor(Color.WHITE);
            nameTextView.setTextColor(Color.BLACK);
        }

        ImageView deleteImageView = (ImageView) convertView.findViewById(R.id.playlist_imageview);
        deleteImageView.setImageResource(R.drawable.delete);
        deleteImageView.setVisibility(deleteButtonsShown ? View.VISIBLE : View.GONE);
        // The listener is replaced on each bind, so a recycled row always deletes the song it
        // shows right now.
        deleteImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The store row is deleted by the song's id, which for playlist entries is the row
                // id. The song is then removed from both lists, so the row disappears without
                // filtering again.
                SongStore.deleteSong(song.getId(), context);
                allSongs.remove(song);
                songs.remove(song);
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    /**
     * Keeps the songs whose title contains the text, which must be lower case.
     */
    public void filterSongs(String text) {
        songs.clear();
        for (Song song : allSongs) {
            // Only the title is lowered, using the default locale, so filter text containing
            // capitals matches nothing. Empty text keeps every song.
            if (song.getTitle().toLowerCase(Locale.getDefault()).contains(text)) {
                songs.add(song);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Marks the song of that title as the one playing.
     */
    public void setFilter(String songName) {
        this.songName = songName;
        notifyDataSetChanged();
    }

    public void showDeleteButtons() {
        deleteButtonsShown = true;
        notifyDataSetChanged();
    }

    public void hideDeleteButtons() {
        deleteButtonsShown = false;
        notifyDataSetChanged();
    }

    /**
     * This also empties the caller's list, because allSongs is that same list.
     */
    public void clearSongs() {
        allSongs.clear();
        songs.clear();
        notifyDataSetChanged();
    }

    /**
     * The songs shown, in the order of the rows.
     */
    public List<Song> getSongs() {
        // Returns the live list, so later filtering and deletes show up in what the caller holds.
        return songs;
    }
}
