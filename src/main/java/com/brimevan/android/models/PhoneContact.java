/*
 * Holds a contact's name, phone number, number type and contact id, and passes them through a
 * Parcel in a fixed order. Equality and hashing look only at the number, so two entries with the
 * same number count as one in sets and maps, whatever their names.
 */
package com.brimevan.android.models;

import android.os.Parcel;
import android.os.Parcelable;

public class PhoneContact implements Parcelable {

    private String name;
    private String number;
    /**
     * Set from the constructor's type argument.
     */
    private Integer label;
    private Integer contactId;

    public PhoneContact() {
    }

    private PhoneContact(Parcel in){

        this.name = (String)in.readValue(String.class.getClassLoader());
        this.number = (String)in.readValue(String.class.getClassLoader());
        this.label = (Integer)in.readValue(Integer.class.getClassLoader());
        this.contactId = (Integer)in.readValue(Integer.class.getClassLoader());
    }

    public PhoneContact(String name, String number, Integer type, Integer contactId) {

        this.name = name;
        this.number = number;
        this.label = type;
        this.contactId = contactId;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public Integer getContactId() {
        return contactId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PhoneContact that = (PhoneContact) o;

        // Negated form of a null-safe comparison: true when both numbers are null, or when both
        // are non-null and equal. For example, numbers "555" and "555" give true regardless of
        // name or contactId.
        return !(number != null ? !number.equals(that.number) : that.number != null);
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only the number, using 0 for a null number.
        return number != null ? number.hashCode() : 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order the parcel constructor reads: name, number, label, contactId.
        dest.writeValue(name);
        dest.writeValue(number);
        dest.writeValue(label);
        dest.writeValue(contactId);
    }

    public static final Creator<PhoneContact> CREATOR = new Creator<PhoneContact>() {
        @Override
        public PhoneContact createFromParcel(Parcel source) {
            return new PhoneContact(source);
        }

        @Override
        public PhoneContact[] newArray(int size) {
            return new PhoneContact[size];
        }
    };
}
