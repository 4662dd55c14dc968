/*
 * Parcelable copy of one message's fields, written and read in the same fixed order so it can
 * travel in Intents and Bundles.
 */
package com.brimevan.android.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The message a queued Media came from (MessageCursorAdapter.getMediaList).
 */
public class MessageInfo implements Parcelable {

    public String title;
    /**
     * The object fields are boxed so they can hold null; writeValue and readValue carry the null
     * through the parcel.
     */
    public Long rowId;
    public boolean incoming;
    public Integer state;
    public Integer type;
    public String feedback;
    public int loveState;
    public Long messageId;

    public MessageInfo() {
    }

    /**
     * Must read the fields in exactly the order writeToParcel writes them; a change in either
     * place without the other shifts every later field.
     */
    private MessageInfo(Parcel in) {
        this.title = (String) in.readValue(String.class.getClassLoader());
        this.rowId = (Long) in.readValue(Long.class.getClassLoader());
        // Booleans travel as an int: 1 for true, 0 for false.
        this.incoming = in.readInt() == 1;
        this.state = (Integer) in.readValue(Integer.class.getClassLoader());
        this.type = (Integer) in.readValue(Integer.class.getClassLoader());
        this.feedback = (String) in.readValue(String.class.getClassLoader());
        this.loveState = in.readInt();
        this.messageId = (Long) in.readValue(Long.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(title);
        dest.writeValue(rowId);
        dest.writeInt(incoming ? 1 : 0);
        dest.writeValue(state);
        dest.writeValue(type);
        dest.writeValue(feedback);
        dest.writeInt(loveState);
        dest.writeValue(messageId);
    }

    /**
     * Required by Parcelable: Android finds this static field by name to rebuild objects from a
     * parcel.
     */
    public static final Creator<MessageInfo> CREATOR = new Creator<MessageInfo>() {
        @Override
        public MessageInfo createFromParcel(Parcel source) {
            return new MessageInfo(source);
        }

        @Override
        public MessageInfo[] newArray(int size) {
            return new MessageInfo[size];
        }
    };
}
