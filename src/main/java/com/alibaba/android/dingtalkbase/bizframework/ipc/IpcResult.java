/*
 * Parcelable wrapper that carries one value and its Class across a binder call. The class is
 * written as a Serializable and then the value through writeValue; readFromParcel reads them back
 * in that order, using the class's loader to rebuild the value. The field order in writeToParcel
 * and readFromParcel must stay the same.
 */
package com.alibaba.android.dingtalkbase.bizframework.ipc;

import android.os.Parcel;
import android.os.Parcelable;

public class IpcResult<T> implements Parcelable{
    public static final Parcelable.Creator<IpcResult> CREATOR = new Parcelable.Creator<IpcResult> () {
        @Override
        public IpcResult createFromParcel(Parcel source) {
            return new IpcResult(source);
        }

        @Override
        public IpcResult[] newArray(int size) {
            return new IpcResult[size];
        }
    };

    private T value;
    private Class clazzType;

    public IpcResult(T value, Class clazzType) {
        this.value = value;
        this.clazzType = clazzType;
    }

    public IpcResult() {

    }

    public IpcResult(Parcel source) {
        readFromParcel(source);
    }

    public int describeContents() {
        return 0;
    }

    public T getValue() {
        return  value;
    }

    public void readFromParcel(Parcel source) {
        clazzType = (Class)source.readSerializable();
        // A null class passes a null loader to readValue.
        value = (T)source.readValue(clazzType != null ?  clazzType.getClassLoader(): null);
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(clazzType);
        dest.writeValue(value);
    }
}
