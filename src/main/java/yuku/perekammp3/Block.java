package yuku.perekammp3;

public class Block {
	/** the block number */
	public int id;
	
	/** sample data */
	public short[] data;
	
	/** length of the data array that is filled now. */
	public int len;
	
	/**
	 * The array is allocated once at full size; len tells how much of it holds valid samples.
	 */
	public Block(int id, int arraySize) {
		this.id = id;
		this.data = new short[arraySize];
	}
}
