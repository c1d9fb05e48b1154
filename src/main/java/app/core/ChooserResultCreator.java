/*
 * Rebuilds a ChooserResult from a parcel by reading its single path string, and allocates typed
 * result arrays for the framework.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

final class ChooserResultCreator implements Parcelable.Creator {
	@Override
	public final ChooserResult createFromParcel(Parcel in) {
		ChooserResult c = new ChooserResult();
		c.path = in.readString();
		return c;
	}

	@Override
	public final ChooserResult[] newArray(int size) {
		return new ChooserResult[size];
	}
}
