/*
 * Carries a piece of text together with its x and y position, scale, width, height, color, font
 * name and two file paths. It passes all ten values through a Parcel in a fixed order.
 */
package com.brimevan.android.models;

import android.os.Parcel;
import android.os.Parcelable;

public class ImageText implements Parcelable {

    /**
     * These are public boxed fields, so each may be null and callers set them directly. Null
     * values survive parcelling through writeValue and readValue.
     */
    public String text;
    public Integer x;
    public Integer y;
    public Float scale;
    public Integer width;
    public Integer height;
    public Integer textColor;
    public String coverPath;
    public String outputPath;
    public String fontName;

    public ImageText() {
    }

    /**
     * Reads in exactly the order writeToParcel writes. Moving or adding a field on one side alone
     * shifts every later value and breaks the casts.
     */
    private ImageText(Parcel in) {
        this.text = (String) in.readValue(String.class.getClassLoader());
        this.x = (Integer) in.readValue(Integer.class.getClassLoader());
        this.y = (Integer) in.readValue(Integer.class.getClassLoader());
        this.scale = (Float) in.readValue(Float.class.getClassLoader());
        this.width = (Integer) in.readValue(Integer.class.getClassLoader());
        this.height = (Integer) in.readValue(Integer.class.getClassLoader());
        this.textColor = (Integer) in.readValue(Integer.class.getClassLoader());
        this.coverPath = (String) in.readValue(String.class.getClassLoader());
        this.outputPath = (String) in.readValue(String.class.getClassLoader());
        this.fontName = (String) in.readValue(String.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.text);
        dest.writeValue(this.x);
        dest.writeValue(this.y);
        dest.writeValue(this.scale);
        dest.writeValue(this.width);
        dest.writeValue(this.height);
        dest.writeValue(this.textColor);
        dest.writeValue(this.coverPath);
        dest.writeValue(this.outputPath);
        dest.writeValue(this.fontName);
    }

    /**
     * Lets the Android framework rebuild ImageText objects and arrays from a parcel.
     */
    public static final Creator<ImageText> CREATOR = new Creator<ImageText>() {
        @Override
        public ImageText createFromParcel(Parcel source) {
            return new ImageText(source);
        }

        @Override
        public ImageText[] newArray(int size) {
            return new ImageText[size];
        }
    };
}
