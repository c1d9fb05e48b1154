package app.core;

/**
 * The flag is not final, so code reads its value at run time.
 */
public class BuildFlags {
	/** true in a debug build */
	public static boolean debug = false;
}
