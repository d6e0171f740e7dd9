/*
 * One track's data. The id, duration, counts and path are fixed when the song is built. The title,
 * artist, album, genre, track and year can change through setters, so a song can be updated in
 * place after its tags are edited. Songs read back by SongStore.getSongs have a like count and
 * play count of 0, and get their album and playlist id through the setters.
 */
package com.britetec.android.radio.model;

/**
 * A song: a search result, a queued track or a playlist entry. The id is the track id for a
 * search result and the row id for a playlist entry. Tags that a search result lacks are empty,
 * not null, so an unchanged tag compares equal to its field.
 */
public class Song {

    private String id;
    private String title;
    private String artist;
    /**
     * Shown as minutes and seconds by AppUtils.formatDuration.
     */
    private int duration;
    /**
     * This is 0 for songs read back from the store, which saves no counts.
     */
    private int likeCount;
    private int playCount;
    private String path;
    private String genre;
    private String track;
    private String year;
    /**
     * The album starts empty because the constructor takes none. SongStore.getSongs replaces it
     * with the stored column value.
     */
    private String album = "";
    /**
     * Null until setPlaylistId is called. SongStore.getSongs fills it from the text playlist_id
     * column, which holds the playlist's numeric id as a string.
     */
    private String playlistId;

    public Song(String id, String title, String artist, int duration, int likeCount, int playCount,
                String path, String genre, String track, String year) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.duration = duration;
        this.likeCount = likeCount;
        this.playCount = playCount;
        this.path = path;
        this.genre = genre;
        this.track = track;
        this.year = year;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    /**
     * In milliseconds.
     */
    public int getDuration() {
        return duration;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public int getPlayCount() {
        return playCount;
    }

    /**
     * The stream address the player opens.
     */
    public String getPath() {
        return path;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getTrack() {
        return track;
    }

    public void setTrack(String track) {
        this.track = track;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }
}
