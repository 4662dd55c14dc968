/*
 * Holds one media item's data (ids, titles, file and image paths, duration and tags) plus
 * selection and favorite flags, and carries it between components as a Parcelable. writeToParcel
 * and the private parcel constructor move fifteen fields in one fixed order. Tags, the selected
 * and favorite flags and the two selected paths are not written, so an unparcelled copy has null
 * tags and paths and both flags false. The public constructor fills eleven fields and leaves
 * fileName, videoId, sender and messageInfo null until they are assigned.
 */
package com.brimevan.android.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Media implements Parcelable {

    /**
     * Boxed so that an unknown id can be null; getId maps null to -1.
     */
    protected Long id;
    protected String title;
    protected String artist, album;
    protected String path, fileName;
    protected String comment, genre, mediaType;
    protected String uri;
    protected String imagePath;
    protected String videoId;
    /**
     * Unlike the other fields, sender and messageInfo are public, so callers read and assign them
     * directly. Both are written to the parcel.
     */
    public String sender;
    public MessageInfo messageInfo;
    protected Long duration;
    protected ArrayList<String> tags;
    /**
     * Both flags default to false. Neither is written to a parcel, so both reset after a round
     * trip.
     */
    protected boolean selected = false;
    protected boolean favorite = false;
    protected String selectedImagePath;
    protected String selectedVideoPath;

    /**
     * Reads in exactly the order writeToParcel writes: id, title, artist, album, path, imagePath,
     * duration, fileName, videoId, sender, messageInfo, genre, mediaType, comment, uri. Reordering
     * either side alone shifts every later value into the wrong field.
     */
    private Media(Parcel in){

        this.id = (Long) in.readValue(Long.class.getClassLoader());
        this.title = (String) in.readValue(String.class.getClassLoader());
        this.artist = (String) in.readValue(String.class.getClassLoader());
        this.album = (String) in.readValue(String.class.getClassLoader());
        this.path = (String) in.readValue(String.class.getClassLoader());
        this.imagePath = (String) in.readValue(String.class.getClassLoader());
        this.duration = (Long) in.readValue(Long.class.getClassLoader());
        this.fileName = (String) in.readValue(String.class.getClassLoader());
        this.videoId = (String) in.readValue(String.class.getClassLoader());
        this.sender = (String) in.readValue(String.class.getClassLoader());
        // Passing MessageInfo's class loader lets readValue rebuild a value of that type.
        this.messageInfo = (MessageInfo) in.readValue(MessageInfo.class.getClassLoader());
        this.genre = (String) in.readValue(String.class.getClassLoader());
        this.mediaType = (String) in.readValue(String.class.getClassLoader());
        this.comment = (String) in.readValue(String.class.getClassLoader());
        this.uri = (String) in.readValue(String.class.getClassLoader());
    }

    /**
     * The argument order differs from the parcel order, so the two cannot be kept in step by
     * position alone.
     */
    public Media(final Long id, final String title, final String artist, final String album, final String path,
                 final String imagePath, final Long duration, final String genre, final String mediaType, final String comment,
                 final String uri) {

        this.id = id;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.path = path;
        this.imagePath = imagePath;
        this.duration = duration;
        this.genre = genre;
        this.mediaType = mediaType;
        this.comment = comment;
        this.uri = uri;
    }

    /**
     * A null id comes back as -1L rather than null. For example, a Media built with a null id, or
     * after setId(null), reports -1.
     */
    public Long getId() {
        return id != null ? id: -1L;
    }

    public void setId(Long id) {

        this.id = id;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public void setTags(ArrayList<String> tags) {
        this.tags = tags;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getTitle() {
        return this.title;
    }

    public void setDuration(final Long duration) {
        this.duration = duration;
    }

    public void setAlbum(final String album) {
        this.album = album;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String getArtist() {
        return this.artist;
    }

    public void setImagePath(final String imagePath) {
        this.imagePath = imagePath;
    }

    public String getAlbum() {
        return this.album;
    }

    public void setFileName(final String fileName) {
        this.fileName = fileName;
    }

    public String getPath() {
        return this.path;
    }

    public void setGenre(final String genre) {
        this.genre = genre;
    }

    public String getImagePath() {

        return this.imagePath;
    }

    public void setMediaType(final String mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * Unlike getId, this may return null when no duration was given.
     */
    public Long getDuration() {

        return this.duration;
    }

    public void setComment(final String comment) {
        this.comment = comment;
    }

    public String getFileName() {
        return this.fileName;
    }

    public void setSelectedImagePath(String selectedImagePath) {
        this.selectedImagePath = selectedImagePath;
    }

    public String getGenre() {
        return this.genre;
    }

    public void setSelectedVideoPath(String selectedVideoPath) {
        this.selectedVideoPath = selectedVideoPath;
    }

    public String getMediaType() {
        return this.mediaType;
    }

    public String getComment() {
        return this.comment;
    }

    public String getUri() {
        return uri;
    }

    public ArrayList<String> getTags() {
        return tags;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public String getSelectedImagePath() {
        return selectedImagePath;
    }


    public String getSelectedVideoPath() {
        return selectedVideoPath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fifteen fields in the same order the private constructor reads them. Any field added
     * here must be read at the same position there.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeValue(id);
        dest.writeValue(title);
        dest.writeValue(artist);
        dest.writeValue(album);
        dest.writeValue(path);
        dest.writeValue(imagePath);
        dest.writeValue(duration);
        dest.writeValue(fileName);
        dest.writeValue(videoId);
        dest.writeValue(sender);
        // writeValue accepts only types Parcel knows, such as Parcelable or Serializable, so
        // messageInfo must be one of those or null.
        dest.writeValue(messageInfo);
        dest.writeValue(genre);
        dest.writeValue(mediaType);
        dest.writeValue(comment);
        dest.writeValue(uri);
    }

    /**
     * Used by the Android framework to rebuild Media objects and arrays from a parcel.
     */
    public static final Creator<Media> CREATOR = new Creator<Media>() {
        @Override
        public Media createFromParcel(Parcel source) {
            return new Media(source);
        }

        @Override
        public Media[] newArray(int size) {
            return new Media[size];
        }
    };
}
