/*
 * Holds the options for one recording and passes them as a Parcelable. Parcel order differs from
 * declaration order: filename goes first and samplerate sixth, and the Parcel constructor reads
 * exactly the order that writeToParcel writes, so both must change together. wakelockType_toInt
 * maps a setting name to a WAKELOCKTYPE constant, and toString renders the fields as one line of
 * text.
 */
package yuku.perekammp3.model;

import android.os.Parcel;
import android.os.Parcelable;

/** pengaturan perekaman */
public class RecordSettings implements Parcelable {
	public int samplerate;
	/**
	 * FILETYPE_mp3 and MODE_cbr are the only file type and mode constants defined in this class.
	 */
	public int filetype;
	public int mode;
	public int bitrate;
	public int quality;
	public int minSpaceMb;
	public boolean alternateIcon;
	public int maxTrialRecordSeconds;
	/**
	 * Holds a WAKELOCKTYPE value; a name unknown to wakelockType_toInt yields 0, which no constant
	 * uses.
	 */
	public int wakelockType;
	public int bufferSizeMult;
	public float gainMult;
	public int audioSource;
	public String filename;
	
	// constants

	public static final int FILETYPE_mp3 = 1;
	
	public static final int MODE_cbr = 1;
	
	public static final int WAKELOCKTYPE_partial = 1;
	public static final int WAKELOCKTYPE_screenDim = 2;
	public static final int WAKELOCKTYPE_screenBright = 3;

	/**
	 * Matching is exact and case-sensitive; null, "Partial" or any other string returns 0.
	 */
	public static int wakelockType_toInt(String wakelockType) {
		if ("partial".equals(wakelockType)) {
			return WAKELOCKTYPE_partial;
		} else if ("screenDim".equals(wakelockType)) {
			return WAKELOCKTYPE_screenDim;
		} else if ("screenBright".equals(wakelockType)) {
			return WAKELOCKTYPE_screenBright;
		}
		
		return 0;
	}

	// /constants

	public RecordSettings() {
	}
	
	public RecordSettings(Parcel in) {
		this.filename = in.readString();
		this.filetype = in.readInt();
		this.mode = in.readInt();
		this.bitrate = in.readInt();
		this.quality = in.readInt();
		this.samplerate = in.readInt();
		this.minSpaceMb = in.readInt();
		// alternateIcon takes one byte, and any nonzero value reads back as true, matching the 1
		// or 0 that writeToParcel writes.
		this.alternateIcon = in.readByte() != 0;
		this.maxTrialRecordSeconds = in.readInt();
		this.wakelockType = in.readInt();
		this.bufferSizeMult = in.readInt();
		this.gainMult = in.readFloat();
		this.audioSource = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.filename);
		dest.writeInt(this.filetype);
		dest.writeInt(this.mode);
		dest.writeInt(this.bitrate);
		dest.writeInt(this.quality);
		dest.writeInt(this.samplerate);
		dest.writeInt(this.minSpaceMb);
		dest.writeByte((byte) (this.alternateIcon? 1: 0));
		dest.writeInt(this.maxTrialRecordSeconds);
		dest.writeInt(this.wakelockType);
		dest.writeInt(this.bufferSizeMult);
		dest.writeFloat(this.gainMult);
		dest.writeInt(this.audioSource);
	}
	
	public static final Parcelable.Creator<RecordSettings> CREATOR = new Parcelable.Creator<RecordSettings>() {
		
		@Override
		public RecordSettings[] newArray(int size) {
			return new RecordSettings[size];
		}
		
		@Override
		public RecordSettings createFromParcel(Parcel source) {
			return new RecordSettings(source);
		}
	};

	@Override
	public String toString() {
		// The label text differs from the class name; an unset filename prints as null.
		return "SetingRekam{" + //
		"samplerate=" + samplerate //
		+ " filetype=" + filetype //
		+ " mode=" + mode //
		+ " bitrate=" + bitrate //
		+ " quality=" + quality //
		+ " minSpaceMb=" + minSpaceMb //
		+ " altIcon=" + alternateIcon //
		+ " wakelockType=" + wakelockType //
		+ " bufSizeMult=" + bufferSizeMult //
		+ " gainMult=" + gainMult //
		+ " audioSource=" + audioSource //
		+ " filename=" + filename //
		+ "}";
	}
}
