/*
 * Carries one chosen folder path from the chooser back to its caller as a Parcelable.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The folder chosen in FileChooserActivity.
 */
public final class ChooserResult implements Parcelable {
	public String path;

	@SuppressWarnings("unchecked")
	public static final Parcelable.Creator<ChooserResult> CREATOR = new ChooserResultCreator();

	@Override
	public final int describeContents() {
		return 0;
	}

	@Override
	public final void writeToParcel(Parcel dest, int flags) {
		// Only path is written, so whatever reads the parcel back must read exactly one string.
		dest.writeString(path);
	}
}
