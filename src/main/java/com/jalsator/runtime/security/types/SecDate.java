/*
 * Wraps one long in an immutable Parcelable so it can cross an Android Parcel; writeToParcel
 * writes the long and CREATOR reads it back.
 */
package com.jalsator.runtime.security.types;

import android.os.Parcel;
import android.os.Parcelable;

public class SecDate implements Parcelable
{
    public final long value;

    public SecDate(long value)
    {
        this.value = value;
    }

    public static final Parcelable.Creator<SecDate> CREATOR =
        new Parcelable.ClassLoaderCreator<SecDate>() {
            public SecDate createFromParcel(Parcel in) {
                // Delegates to the loader overload, which never uses the loader because only a
                // primitive long is read.
                return createFromParcel(in, ClassLoader.getSystemClassLoader());
            }

            public SecDate[] newArray(int size)
            {
                return new SecDate[size];
            }

            public SecDate createFromParcel(Parcel in, ClassLoader loader)
            {
                return new SecDate(in.readLong());
            }
        };

    public int describeContents()
    {
        // Returns zero, meaning the parcel holds no file descriptors.
        return 0;
    }

    public void writeToParcel(Parcel out, int flags)
    {
        out.writeLong(value);
    }


}
