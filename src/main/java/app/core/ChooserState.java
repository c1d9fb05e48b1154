/*
 * Carries the chooser's options across a parcel: start path, title, preselected files and four
 * boolean switches, with each switch written as one byte.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public final class ChooserState implements Parcelable {
	public List<String> selectedFiles;
	public String initialPath;
	public String title;
	public boolean allowNew;
	public boolean showHidden;
	public boolean directoriesOnly;
	public boolean multiSelect;

	public static final Parcelable.Creator<ChooserState> CREATOR = new ChooserStateCreator();

	@Override
	public final int describeContents() {
		return 0;
	}

	@Override
	public final void writeToParcel(Parcel dest, int flags) {
		// A parcel has no field names, so whatever reads this back must read the same fields in
		// this exact order: two strings, the list, then four flag bytes.
		dest.writeString(initialPath);
		dest.writeString(title);
		dest.writeStringList(selectedFiles);
		dest.writeByte((byte) (showHidden ? 1 : 0));
		dest.writeByte((byte) (directoriesOnly ? 1 : 0));
		dest.writeByte((byte) (multiSelect ? 1 : 0));
		dest.writeByte((byte) (allowNew ? 1 : 0));
	}
}
