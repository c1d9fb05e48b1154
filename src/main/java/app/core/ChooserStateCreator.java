/*
 * Rebuilds a ChooserState from a Parcel: two strings, a string list, then four flags each stored
 * as one byte, where any nonzero byte means true. The read order must match the order the state
 * was written in.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

final class ChooserStateCreator implements Parcelable.Creator
{
  public final Object createFromParcel(Parcel source)
  {
    ChooserState chs = new ChooserState();

    chs.initialPath = source.readString();
    chs.title = source.readString();
    chs.selectedFiles = new ArrayList();

    source.readStringList(chs.selectedFiles);
    chs.showHidden = source.readByte() != 0;
    chs.directoriesOnly = source.readByte() != 0;
    chs.multiSelect = source.readByte() != 0;
    chs.allowNew = source.readByte() != 0;

    return chs;
  }

  public final Object[] newArray(int size)
  {
    return new ChooserState[size];
  }
}
