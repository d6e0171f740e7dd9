/*
 * A static API over SQLite. The private constructor is used only by open, and each public method
 * opens a writable database, runs one statement or query, and closes it in finally. The playlist
 * table has unique names. The song table allows a given song_id only once per playlist_id, so the
 * same track can sit in several playlists. Conflicts are ignored rather than thrown, and the
 * return values tell callers what happened. Deleting a playlist removes only its own row; its
 * songs are removed through deletePlaylistSongs.
 */
package com.britetec.android.radio.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.britetec.android.radio.model.Playlist;
import com.britetec.android.radio.model.Song;

import java.util.ArrayList;
import java.util.List;

/**
 * The playlists and their songs, in SQLite. Each call opens the database and closes it again.
 */
public class SongStore extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "songs.db";
    private static final int DATABASE_VERSION = 1;

    private SongStore(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE name is what makes createPlaylist ignore a duplicate name and return -1.
        db.execSQL("CREATE TABLE playlist (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE, type TEXT)");
        // SQLite treats NULLs as distinct in a UNIQUE constraint, so rows with a null song_id
        // never conflict.
        db.execSQL("CREATE TABLE song (_id INTEGER PRIMARY KEY AUTOINCREMENT, song_id TEXT, playlist_id TEXT,"
                + " title TEXT, artist TEXT, album TEXT, genre TEXT, track TEXT, year TEXT, duration INTEGER,"
                + " path TEXT, UNIQUE (song_id, playlist_id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private static SQLiteDatabase open(Context context) {
        // Each call builds a new helper. onCreate runs on the first open, when the database file
        // does not exist yet.
        return new SongStore(context).getWritableDatabase();
    }

    /**
     * Returns the new playlist's id, or -1 when a playlist of that name exists.
     */
    public static long createPlaylist(String name, Context context, String type) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("type", type);
        SQLiteDatabase db = open(context);
        try {
            // With CONFLICT_IGNORE, a duplicate name is skipped instead of throwing, and the call
            // returns -1.
            return db.insertWithOnConflict("playlist", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        } finally {
            db.close();
        }
    }

    /**
     * Returns the new row's id, or 0 when the song is already in that playlist.
     */
    public static long addSong(Song song, String playlistId, Context context) {
        ContentValues values = new ContentValues();
        values.put("song_id", song.getId());
        values.put("playlist_id", playlistId);
        values.put("title", song.getTitle());
        values.put("artist", song.getArtist());
        values.put("album", song.getAlbum());
        values.put("genre", song.getGenre());
        values.put("track", song.getTrack());
        values.put("year", song.getYear());
        values.put("duration", song.getDuration());
        values.put("path", song.getPath());
        SQLiteDatabase db = open(context);
        try {
            // A skipped duplicate returns -1, which is clamped to 0, so callers can test for a
            // value greater than 0.
            return Math.max(db.insertWithOnConflict("song", null, values, SQLiteDatabase.CONFLICT_IGNORE), 0);
        } finally {
            db.close();
        }
    }

    /**
     * id is the row's _id, as in Song.getId for playlist entries. Duration and path are left
     * untouched. Returns the number of rows changed, which is 0 when no row has that id.
     */
    public static int updateSongTags(String id, String title, String artist, String album, String genre,
                                     String track, String year, Context context) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("artist", artist);
        values.put("album", album);
        values.put("genre", genre);
        values.put("track", track);
        values.put("year", year);
        SQLiteDatabase db = open(context);
        try {
            return db.update("song", values, "_id = ?", new String[]{id});
        } finally {
            db.close();
        }
    }

    public static void deleteSong(String id, Context context) {
        // This deletes by the row _id, not by the song_id column.
        delete(context, "song", "_id = ?", id);
    }

    public static void deletePlaylistSongs(String playlistId, Context context) {
        delete(context, "song", "playlist_id = ?", playlistId);
    }

    public static void deletePlaylist(String playlistId, Context context) {
        delete(context, "playlist", "_id = ?", playlistId);
    }

    private static void delete(Context context, String table, String where, String arg) {
        SQLiteDatabase db = open(context);
        try {
            db.delete(table, where, new String[]{arg});
        } finally {
            db.close();
        }
    }

    public static List<Playlist> getPlaylists(Context context) {
        List<Playlist> playlists = new ArrayList<>();
        SQLiteDatabase db = open(context);
        // Sorting by _id gives the playlists in the order they were created.
        Cursor cursor = db.query("playlist", new String[]{"_id", "name"}, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                playlists.add(new Playlist(cursor.getLong(0), cursor.getString(1)));
            }
        } finally {
            cursor.close();
            db.close();
        }
        return playlists;
    }

    /**
     * The songs of all playlists, each with its playlist id.
     */
    public static List<Song> getSongs(Context context) {
        List<Song> songs = new ArrayList<>();
        SQLiteDatabase db = open(context);
        // The song_id column is not read. Each Song's id is the row _id, which is what deleteSong
        // and updateSongTags expect.
        Cursor cursor = db.query("song", new String[]{"_id", "title", "artist", "duration", "path", "genre",
                "track", "year", "album", "playlist_id"}, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                // The like and play counts are not stored, so both are passed as 0.
                Song song = new Song(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3),
                        0, 0, cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7));
                song.setAlbum(cursor.getString(8));
                // The playlist id comes back as the stored text, which callers compare against a
                // playlist's id.
                song.setPlaylistId(cursor.getString(9));
                songs.add(song);
            }
        } finally {
            cursor.close();
            db.close();
        }
        return songs;
    }
}
