/*
 * Loads a native encoder library once per process, trying an ARMv7-specific build before the
 * generic one, and exposes static native functions that take the integer returned by lame_init as
 * their first argument. The constructor calls lame_init and keeps the result in handle.
 */
package yuku.lamelib;

import android.os.Build;
import android.util.Log;

public class LameLib {
	private static final String logTag = LameLib.class.getSimpleName();
	
	static {
		boolean success = false;
		// The special build is tried only when CPU_ABI is exactly "armeabi-v7a"; on any other ABI,
		// success stays false.
		if ("armeabi-v7a".equals(Build.CPU_ABI)) {
			try {
				Log.d(logTag, "Loading lib lamelib-dupsurelyv7a");
				System.loadLibrary("lamelib-dupsurelyv7a");
				success = true;
			} catch (UnsatisfiedLinkError e) {
				Log.d(logTag, "Lib special for v7a is not loaded, CPU_ABI is: " + Build.CPU_ABI);
			}
		}
		
		if (!success) {
			Log.d(logTag, "Loading lamelib (not special for v7a) for CPU_ABI: " + Build.CPU_ABI);
			// This load is not caught, so if the generic library is missing too, initializing the
			// class fails.
			System.loadLibrary("lamelib");
		}
	}
	
	public int handle;
	
	public LameLib() {
		handle = lame_init();
		// Zero is treated as failure, so no instance ever holds a zero handle.
		if (handle == 0) {
			throw new RuntimeException("gf == 0");
		}
		Log.i(logTag, "Init successful: " + handle);
	}
	
	public static native int lame_set_num_channels(int gf, int nchans);
	
	public static native int lame_set_in_samplerate(int gf, int in_samplerate);
	
	public static native int lame_set_brate(int gf, int brate);
	
	public static native int lame_init();
	
	public static native int lame_init_params(int gf);
	
	public static native int lame_encode_buffer(int gf, short[] buffer_l, short[] buffer_r, int nsamples, byte[] mp3buf, int mp3buf_size);
	
	public static native int lame_encode_flush(int gf, byte[] mp3buf, int size);
	
	public static native int lame_close(int gf);
}
