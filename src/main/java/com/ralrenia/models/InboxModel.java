/*
 * Carries one inbox message between screens as a Parcelable. The two int keys and five text fields
 * are written to a Parcel in a fixed order and read back in that same order by the protected
 * constructor, which CREATOR calls. The no-argument constructor and the setters build messages
 * from replies or stored rows. Any field left unset stays 0 or null, and null strings come back as
 * null after the Parcel round trip.
 */
package com.ralrenia.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One inbox message: dbId is the local row key, id the server's message id.
 */
public class InboxModel implements Parcelable {

    private int dbId;
    private int id;
    private String sender;
    private String subject;
    private String text;
    private String date;
    /**
     * Held as text rather than a boolean; the tests store "0" for a message that is still shown.
     */
    private String isDeleted;

    public InboxModel() {
    }

    /**
     * Reads must follow writeToParcel exactly: two ints, then sender, subject, text, date and
     * isDeleted. Changing the order or adding a field on one side only shifts every later value.
     */
    protected InboxModel(Parcel in) {
        dbId = in.readInt();
        id = in.readInt();
        sender = in.readString();
        subject = in.readString();
        text = in.readString();
        date = in.readString();
        isDeleted = in.readString();
    }

    /**
     * Lets Android rebuild messages, or arrays of them, from a Parcel, for example when one is
     * passed in a Bundle or Intent.
     */
    public static final Creator<InboxModel> CREATOR = new Creator<InboxModel>() {
        @Override
        public InboxModel createFromParcel(Parcel in) {
            return new InboxModel(in);
        }

        @Override
        public InboxModel[] newArray(int size) {
            return new InboxModel[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(dbId);
        dest.writeInt(id);
        dest.writeString(sender);
        dest.writeString(subject);
        dest.writeString(text);
        dest.writeString(date);
        dest.writeString(isDeleted);
    }

    @Override
    public int describeContents() {
        // 0 because no field holds a file descriptor.
        return 0;
    }

    public int getDbId() {
        return dbId;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(String isDeleted) {
        this.isDeleted = isDeleted;
    }
}
