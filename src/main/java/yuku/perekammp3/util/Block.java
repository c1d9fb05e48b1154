/*
 * Carries a fixed-size short array plus an id, a used length and one of the FLAG_ values.
 */
package yuku.perekammp3.util;

public class Block {
	public static final int FLAG_normal = 1;
	public static final int FLAG_last = 2;

	public int id;
	public short[] data;
	public int len;
	public int flag;
	
	public Block(int id, int size) {
		this.id = id;
		this.data = new short[size];
	}
	
	/**
	 * The array is kept, so after a reset only len says how much of it is valid.
	 */
	public void reset() {
		this.id = 0;
		this.len = 0;
		this.flag = 0;
	}
}
