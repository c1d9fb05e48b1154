/*
 * Defines distinct integer error codes as constants; the values are not contiguous, and a new code
 * needs a number none of these use so callers can still tell them apart.
 */
package yuku.perekammp3.util;

public class ErrorCodes {
	public static final String TAG = ErrorCodes.class.getSimpleName();

	public static final int ERROR_lame_initParams = 2;
	public static final int ERROR_read = 3;
	public static final int ERROR_audioRecord_state = 11;
	public static final int ERROR_audioRecord_recordState = 12;
	public static final int ERROR_audioRecord_ctor_illegalArgument = 13;
	public static final int ERROR_minBufferSize = 14;
	
	public static final int ERROR_init_ioException = 99;
	
	public static final int ERROR_mediaplayer_setDataSource = 65;
	public static final int ERROR_mediaplayer_prepare = 66;
	
	public static final int ERROR_licensingApplicationError = 200;
}
