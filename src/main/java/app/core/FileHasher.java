/*
 * Digests a file's bytes with a MessageDigest named by HashAlgorithm, and turns any digest into
 * lowercase hex text.
 */
package app.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class FileHasher {
	/**
	 * @return the digest of the file's bytes, or null when the file can't be read.
	 */
	public static byte[] hashFile(HashAlgorithm algorithm, File file) {
		try {
			MessageDigest digest = MessageDigest.getInstance(algorithm.name);
			InputStream in = new FileInputStream(file);
			try {
				// Reading in 8 KB chunks keeps memory use the same for any file size; the loop
				// ends when read returns -1 at end of file.
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) {
					digest.update(buf, 0, n);
				}
			} finally {
				in.close();
			}
			return digest.digest();
		} catch (IOException e) {
			// A missing algorithm is reported the same way as an unreadable file, by returning
			// null.
			return null;
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	public static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// High nibble first, each nibble as one lowercase digit: a byte of -1 (0xff) gives
			// "ff" and 10 gives "0a", so every byte makes exactly two characters.
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}
}
