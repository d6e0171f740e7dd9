/*
 * A name, an id and a flag drawable id that never change, plus a selected flag.
 * AppUtils.loadCountries sets the flag and CountryAdapter reads it.
 */
package com.britetec.android.radio.model;

/**
 * A country of the country picker or of the Billboard list, with its flag drawable.
 */
public class Country {

    private String name;
    private String id;
    /**
     * The drawable resource id. It is 0 when the icon array has no resource at that index.
     */
    private int icon;
    private boolean selected = false;

    public Country(String name, String id, int icon) {
        this.name = name;
        this.id = id;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public int getIcon() {
        return icon;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
