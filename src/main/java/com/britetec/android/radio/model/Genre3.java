/*
 * A name and id pair that never changes once built.
 */
package com.britetec.android.radio.model;

/**
 * A named entry with an id: a genre of the resources or of the radio directory, a station, or an
 * entry of a top-songs feed (whose id is null).
 */
public class Genre3 {

    private String name;
    /**
     * This may be null; AppUtils.loadGenres builds every genre with a null id.
     */
    private String id;

    public Genre3(String name, String id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }
}
