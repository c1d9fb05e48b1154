package app.core;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

/**
 * A tree node backed by a directory, or by a fixed array of files given at construction.
 */
public abstract class FileItem extends ExpandableNode implements Comparable {
	// list children of current directory
	private HiddenFileFilter filter = new HiddenFileFilter(this);

	// custom comparison: directories first, hidden names last, then by name
	private static FileComparator fileComparator = new FileComparator();

	protected boolean isShowingHidden() {
		return true;
	}

	protected boolean isDirectoriesOnly() {
		return false;
	}

	@Override
	public final void setExpanded(boolean expanded) {
		// Children are rebuilt on every expand, so the listing follows changes on disk.
		super.setExpanded(expanded);

		// if expanded, lists file and creates children
		if (expanded) {
			File[] files = null;

			// A fixed file list is used as given, without filtering or sorting.
			if (fileList != null) {
				files = fileList;
			} else if (file != null && file.isDirectory()) {
				files = file.listFiles(filter);
				// listFiles returns null for unreadable directories; that case clears the
				// children.
				if (files != null) Arrays.sort(files, fileComparator);
			}

			if (files == null) {
				clearChildren();
			} else {
				// map the current children by file name so they can be reused
				HashMap<String, FileItem> cache = new HashMap<String, FileItem>();
				int N = children != null ? children.size() : 0;

				// fill map with current children
				for (int i = 0; i < N; ++i) {
					FileItem f = getChild(i);
					cache.put(f.file.getName(), f);
				}

				clearChildren();

				// fill with cached items
				for (File file : files) {
					FileItem cached = cache.get(file.getName());

					if (cached != null) {
						addChild(cached);
					} else {
						addChild(createEntry(file));
					}
				}
			}
		}
	}

	public FileItem(File[] fileList) {
		this.file = null;
		this.fileList = fileList;
	}

	@Override
	public int compareTo(Object anotherFile) {
		return fileComparator.compare(file, ((FileItem) anotherFile).file);
	}

	// creates the child entry for a file
	protected abstract FileChooserActivity.FileEntry createEntry(File file);

	public FileItem(File file) {
		this.file = file;
		this.fileList = null;
	}

	public final File getFile() {
		return file;
	}

	protected final File file;

	private File[] fileList;
}
