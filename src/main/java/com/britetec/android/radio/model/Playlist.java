/*
 * An id and name that never change, read from the playlist table by SongStore.getPlaylists in id
 * order.
 */
package com.britetec.android.radio.model;

/**
 * A saved playlist; its songs refer to it by id.
 */
public class Playlist {

    private long id;
    private String name;

    public Playlist(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
