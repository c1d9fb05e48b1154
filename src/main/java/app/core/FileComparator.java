/*
 * Orders files with directories before plain files, then names not starting with a dot before
 * dotted ones, then by name ignoring case; a null left side sorts first.
 */
package app.core;

import java.io.File;
import java.util.Comparator;

final class FileComparator implements Comparator {
	@Override
	public final int compare(Object oLeft, Object oRight) {
		File left = (File) oLeft;
		File right = (File) oRight;

		if (left == null) return -1;
		if (right == null) return 1;
		// Example: directory "b" against file "a" returns -1, so "b" comes first despite its name.
		if (left.isDirectory() && !right.isDirectory()) return -1;
		if (!left.isDirectory() && right.isDirectory()) return 1;
		String left_name = left.getName();
		String right_name = right.getName();
		if (left_name.startsWith(".") && !right_name.startsWith(".")) return 1;
		if (!left_name.startsWith(".") && right_name.startsWith(".")) return -1;
		return left_name.compareToIgnoreCase(right_name);
	}
}
