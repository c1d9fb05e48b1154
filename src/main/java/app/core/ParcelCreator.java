/*
 * Parcelable creator that rebuilds Parcelled instances from a Parcel and allocates typed arrays of
 * the requested size.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

final class ParcelCreator implements Parcelable.Creator {
    ParcelCreator() {
    }

    @Override
    public final Object[] newArray(int size) {
        return new Parcelled[size];
    }

    @Override
    public final Object createFromParcel(Parcel in) {
        return new Parcelled(in);
    }
}
