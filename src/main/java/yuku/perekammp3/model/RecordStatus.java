/*
 * Carries a snapshot of a recording in progress as a Parcelable: two counters, the file name and
 * the sample rate. The Parcel constructor reads the two longs, the string and the int in the same
 * order writeToParcel writes them, so a change to one method needs the same change in the other.
 */
package yuku.perekammp3.model;

import android.os.Parcel;
import android.os.Parcelable;

/** status ketika merekam */ 
public class RecordStatus implements Parcelable {
	public long ukuranOutput;
	public long sampleDibaca;
	public String filename;
	public int samplerate;
	
	public RecordStatus() {
	}
	
	public RecordStatus(Parcel in) {
		this.ukuranOutput = in.readLong();
		this.sampleDibaca = in.readLong();
		this.filename = in.readString();
		this.samplerate = in.readInt();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.ukuranOutput);
		dest.writeLong(this.sampleDibaca);
		dest.writeString(this.filename);
		dest.writeInt(this.samplerate);
	}
	
	public static final Parcelable.Creator<RecordStatus> CREATOR = new Parcelable.Creator<RecordStatus>() {
		
		@Override
		public RecordStatus[] newArray(int size) {
			return new RecordStatus[size];
		}
		
		@Override
		public RecordStatus createFromParcel(Parcel source) {
			return new RecordStatus(source);
		}
	}; 
}
