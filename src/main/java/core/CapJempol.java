/*
 * Builds a short text fingerprint of the app's signing certificates.
 */
package core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

import app.core.FileHasher;

/**
 * A short fingerprint of the app's signing certificate.
 */
public class CapJempol {
	public static String describe(Context context) {
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (pi.signatures == null || pi.signatures.length == 0) {
				// No certificates gives this text instead of an empty string.
				return "unsigned";
			}
			StringBuilder sb = new StringBuilder();
			for (Signature signature : pi.signatures) {
				// Each certificate's SHA-1 is cut to its first 8 hex digits (4 bytes), and the
				// parts are joined with commas.
				byte[] digest = MessageDigest.getInstance("SHA-1").digest(signature.toByteArray());
				if (sb.length() > 0) sb.append(',');
				sb.append(FileHasher.toHexString(digest).substring(0, 8));
			}
			return sb.toString();
		} catch (Exception e) {
			// Any failure returns "error" and the exception's class name instead of throwing.
			return "error " + e.getClass().getSimpleName();
		}
	}
}
