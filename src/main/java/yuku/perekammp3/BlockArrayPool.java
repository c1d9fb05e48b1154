package yuku.perekammp3;

import android.util.Log;

import java.util.ArrayList;

/** Reuses blocks so their short arrays need not be allocated again. */
public class BlockArrayPool {
	private static final String TAG = BlockArrayPool.class.getSimpleName();

	private final ArrayList<Block> pool;
	private final int arraySize;
	private int allocCount = 0;
	
	/** @param arraySize length of the data array of each block */
	public BlockArrayPool(int arraySize) {
		this.arraySize = arraySize;
		pool = new ArrayList<Block>(32);
	}
	
	/**
	 * Always returns a block, allocating a new one only when the pool is empty, so allocCount is
	 * the peak number of blocks alive at once.
	 */
	public synchronized Block acquire(int id) {
		if (pool.size() == 0) {
			allocCount++;
			Log.d(TAG, "allocating new block, max size: " + allocCount);
			pool.add(new Block(id, arraySize));
		}
		
		Block res = pool.remove(pool.size() - 1);
		// A reused block keeps its old data and len; only the id is reset, so callers must set len
		// themselves.
		res.id = id;
		return res;
	}
	
	/**
	 * The block is not cleared, and releasing the same block twice would let it be handed out to
	 * two callers.
	 */
	public synchronized void release(Block b) {
		pool.add(b);
	}
}
