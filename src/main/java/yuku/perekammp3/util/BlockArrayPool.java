/*
 * Recycles Block objects of one array size so callers reuse buffers instead of allocating each
 * time; acquire and release are synchronized, so threads can share one pool.
 */
package yuku.perekammp3.util;

import java.util.ArrayList;

public class BlockArrayPool {
	private final int arraySize;
	private final ArrayList<Block> pool;
	
	private int allocCount = 0;
	private static final String TAG = BlockArrayPool.class.getSimpleName();
	
	public BlockArrayPool(int arraySize) {
		this.arraySize = arraySize;
		pool = new ArrayList<Block>(32);
	}
	
	public synchronized Block acquire(int id) {
		if (pool.size() == 0) {
			// allocCount counts every Block this pool has created, so the log shows its peak size.
			allocCount++;
			AppLog.d(TAG, "allocating new block, max size: " + allocCount);
			pool.add(new Block(id, arraySize));
		}
		
		Block res = pool.remove(pool.size() - 1);
		res.id = id;
		return res;
	}
	
	public synchronized void release(Block block) {
		block.reset();
		pool.add(block);
	}
}
