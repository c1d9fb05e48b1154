/*
 * Parcel creator that rebuilds FragmentStateHolder objects from a Parcel and allocates typed
 * arrays of them.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

final class AuxParcelCreator implements Parcelable.Creator
{
  public final Object createFromParcel(Parcel source)
  {
    return new FragmentStateHolder(source);
  }

  public final Object[] newArray(int size)
  {
    return new FragmentStateHolder[size];
  }
}
