/*
 * Carries one IPC message across a process boundary by writing and reading its fields in a fixed
 * order. The Parcel constructor must read exactly what writeToParcel writes, field by field. A
 * message type of 100 switches the payload from an int to a string. A trailing tag chooses between
 * a byte array, a parcelable file descriptor or no data at all.
 */
package com.selrovel.protocol.ipc;

import android.os.Bundle;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.HashMap;

public class MessageWrapper implements Parcelable {
    public int messageType;
    public Object payload;
    public String label;
    public HashMap headers;
    public Bundle extras;
    public byte[] data;
    public Parcelable fileDescriptor;

    public MessageWrapper() {
    }

    public MessageWrapper(Parcel in) {
        messageType = in.readInt();
        // type 100 carries a string payload, any other type an integer payload
        payload = messageType == 100 ? in.readString() : in.readInt();
        // A null or empty label was written as "", so it is never null after reading.
        label = in.readString();

        // The writer puts the map size before the map; zero means no map follows and headers stays
        // null.
        if (in.readInt() > 0) {
            headers = in.readHashMap(getClass().getClassLoader());
        }

        extras = in.readBundle(getClass().getClassLoader());

        // Tag 0 means a byte array follows, 2 means a parcelable follows, and any other value (the
        // writer uses 1) leaves data null.
        switch (in.readInt()) {
            case 0: {
                data = in.createByteArray();
                break;
            }
            case 2: {
                fileDescriptor = in.readParcelable(ParcelFileDescriptor.class.getClassLoader());
                break;
            }
            default: {
                data = null;
                break;
            }
        }

    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        out.writeInt(messageType);
        // Type 100 needs a String payload and other types an Integer or null; any other payload
        // type throws ClassCastException here.
        if (messageType == 100) {
            out.writeString((String) payload);
        } else {
            out.writeInt(payload == null ? -1 : (Integer) payload);
        }
        out.writeString(TextUtils.isEmpty(label) ? "" : label);
        if (headers == null || headers.isEmpty()) {
            out.writeInt(0);
        } else {
            out.writeInt(headers.size());
            out.writeMap(headers);
        }
        out.writeBundle(extras);
        // A set fileDescriptor always writes tag 2 and only the descriptor, whether or not data is
        // present. Otherwise a null data array writes tag 1.
        if (fileDescriptor != null) {
            out.writeInt(2);
            out.writeParcelable(fileDescriptor, flags);
        } else if (data == null) {
            out.writeInt(1);
        } else {
            out.writeInt(0);
            out.writeByteArray(data);
        }
    }

    public static final Parcelable.Creator<MessageWrapper> CREATOR = new Parcelable.Creator<MessageWrapper>() {
        public MessageWrapper createFromParcel(Parcel in) {
            return new MessageWrapper(in);
        }

        public MessageWrapper[] newArray(int size) {
            return new MessageWrapper[size];
        }
    };
}
