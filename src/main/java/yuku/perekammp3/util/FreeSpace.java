/*
 * Reports the available bytes on the filesystem holding a path, caching the answer for up to 5
 * seconds per path and reusing one StatFs while the path is unchanged. All state is static and
 * shared, guarded by the synchronized method.
 */
package yuku.perekammp3.util;

import android.os.StatFs;
import android.os.SystemClock;

import yuku.perekammp3.U;

public class FreeSpace {
	public static final String TAG = FreeSpace.class.getSimpleName();

	private static long cache_free = 0;
	private static long cache_free_time = 0;
	private static String lastPath;
	private static StatFs statfs;
	
	/**
	 * @return free space in bytes, or -1 if errors.
	 */
	public static synchronized long getFreeSpace(String path) {
		long now = SystemClock.elapsedRealtime();
		if (cache_free_time == 0 || !U.equals(lastPath, path)) {
			cache_free_time = now;
		} else {
			long diff = now - cache_free_time;
			
			// A gap below zero is rejected; calls at 1000 ms and 5999 ms reuse the cached value,
			// while one at 6000 ms reads again.
			if (diff >= 0 && diff < 5000) {
				// cache is usable
				return cache_free;
			} else {
				cache_free_time = now;
			}
		}
		
		long res = -1;
		try {
			if (statfs == null || !U.equals(lastPath, path)) {
				statfs = new StatFs(path);
			} else {
				statfs.restat(path);
			}
			lastPath = path;

			// The cast to long comes before the multiply so large volumes do not overflow int, as
			// 4096 bytes times 1,000,000 blocks would.
			res = (long) statfs.getBlockSize() * statfs.getAvailableBlocks();
		} catch (IllegalArgumentException e) {
			// Dropping statfs forces a new StatFs on the next call instead of a restat; the -1 is
			// still stored in cache_free below.
			statfs = null;
			res = -1;
		} catch (Exception e) {
			AppLog.e(TAG, "statfs eror ", e);
			res = -1;
		}
		
		cache_free = res;
		return res;
	}
}
