/*
 * Filters a directory listing for its owning FileItem, dropping non-directories when the owner
 * wants directories only and dropping hidden files unless the owner shows them.
 */
package app.core;

import java.io.File;
import java.io.FileFilter;

final class HiddenFileFilter implements FileFilter {
	private FileItem owner;

	HiddenFileFilter(FileItem owner) {
		this.owner = owner;
	}

	@Override
	public final boolean accept(File file) {
		if (owner.isDirectoriesOnly() && !file.isDirectory()) {
			return false;
		}

		if (owner.isShowingHidden()) return true;
		return !file.isHidden();
	}
}
