/*
 * Holds a playlist's id, name and dateAdded and passes them through a Parcel in a fixed order.
 * toString returns the name, so the object prints as its name.
 */
package com.brimevan.android.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Playlist implements Parcelable {

    /**
     * Boxed, so a Playlist made with the no-argument constructor has a null id until setId runs.
     */
    private Integer id;
    private String name;
    private Long dateAdded;

    public Playlist() {
    }

    private Playlist(Parcel in){

        this.id = (Integer)in.readValue(Integer.class.getClassLoader());
        this.name = (String)in.readValue(String.class.getClassLoader());
        this.dateAdded = (Long)in.readValue(Long.class.getClassLoader());
    }

    /**
     * Unboxes id, so calling this while id is null throws NullPointerException.
     */
    public int getId() {
        return this.id;
    }

    public void setId(final int id) {
        this.id = id;
    }

    public void setDateAdded(final long dateAdded) {
        this.dateAdded = dateAdded;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return this.name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the parcel constructor: id, name, dateAdded. Null values survive
        // through writeValue.
        dest.writeValue(id);
        dest.writeValue(name);
        dest.writeValue(dateAdded);
    }

    public static final Creator<Playlist> CREATOR = new Creator<Playlist>() {
        @Override
        public Playlist createFromParcel(Parcel source) {
            return new Playlist(source);
        }

        @Override
        public Playlist[] newArray(int size) {
            return new Playlist[size];
        }
    };
}
