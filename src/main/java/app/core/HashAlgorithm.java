/*
 * The digests FileHasher can use; name is the string passed to MessageDigest.getInstance.
 */
package app.core;

public enum HashAlgorithm {
	MD5("MD5");

	final String name;

	HashAlgorithm(String name) {
		this.name = name;
	}
}
