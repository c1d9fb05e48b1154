/*
 * Holds the display state of a recording as a Parcelable: button states, elapsed time, file name,
 * free space and file size, bitrate, peak level, and a dialog message with its nonce. The Parcel
 * constructor reads fields in exactly the order writeToParcel writes them. Adding or moving a
 * field needs the same change in both methods, or every later value is read from the wrong bytes.
 */
package yuku.perekammp3.model;

import android.os.Parcel;
import android.os.Parcelable;

/** perubahan tampilan */
public class RecordDisplay implements Parcelable {
	public boolean bRecord_ev;
	public boolean bPause_ev;
	public boolean bStop_enabled;
	public boolean bPause_on;
	public long durationInSeconds;
	public String recordingFilename;
	public long diskSpaceRemaining;
	public long currentRecordingSize;
	public int bitrate;
	public int peak;
	
	public int dialogNonce;
	
	public String dialogMessage;
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Each boolean is written as one byte, 1 or 0, and read back as true for any nonzero byte.
		dest.writeByte((byte) (this.bRecord_ev? 1: 0));
		dest.writeByte((byte) (this.bPause_ev? 1: 0));
		dest.writeByte((byte) (this.bStop_enabled? 1: 0));
		dest.writeByte((byte) (this.bPause_on? 1: 0));
		dest.writeLong(this.durationInSeconds);
		dest.writeString(this.recordingFilename);
		dest.writeLong(this.diskSpaceRemaining);
		dest.writeLong(this.currentRecordingSize);
		dest.writeInt(this.bitrate);
		dest.writeInt(this.peak);
		dest.writeInt(this.dialogNonce);
		dest.writeString(this.dialogMessage);
	}
	
	public RecordDisplay() {
	}
	
	public RecordDisplay(Parcel in) {
		this.bRecord_ev = in.readByte() != 0;
		this.bPause_ev = in.readByte() != 0;
		this.bStop_enabled = in.readByte() != 0;
		this.bPause_on = in.readByte() != 0;
		this.durationInSeconds = in.readLong();
		this.recordingFilename = in.readString();
		this.diskSpaceRemaining = in.readLong();
		this.currentRecordingSize = in.readLong();
		this.bitrate = in.readInt();
		this.peak = in.readInt();
		this.dialogNonce = in.readInt();
		this.dialogMessage = in.readString();
	}
	
	public int describeContents() {
		return 0;
	}
	
	public static final Parcelable.Creator<RecordDisplay> CREATOR = new Parcelable.Creator<RecordDisplay>() {
		public RecordDisplay createFromParcel(Parcel source) {
			return new RecordDisplay(source);
		}

		public RecordDisplay[] newArray(int size) {
			return new RecordDisplay[size];
		}
	};
}
