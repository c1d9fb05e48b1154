/*
 * Drives FileChooserActivity's tree list over real folders to check the rows TreeAdapter exposes.
 * The two selected folders start as collapsed top rows, and clicking a row toggles it, inserting
 * or removing its children just below. It also checks node depth, the selected file, the optional
 * root row and the error for an index past the end.
 */
package app.core;

import static org.junit.Assert.*;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import yuku.mp3recorder.lite.R;

@RunWith(RobolectricTestRunner.class)
public class TreeAdapterTest {
	/**
	 * Maps each row to its file name, with "(root)" for a node without a file.
	 */
	static List<String> rows(TreeAdapter adapter) {
		List<String> res = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			File file = ((FileChooserActivity.FileEntry) adapter.getNode(i)).getFile();
			res.add(file == null ? "(root)" : file.getName());
		}
		return res;
	}

	@Test public void rowsFollowTheExpandedTreeInComparatorOrder() throws Exception {
		File top = new File(RuntimeEnvironment.getApplication().getCacheDir(), "top"), other = new File(top.getParentFile(), "other");
		for (String dir : new String[] {"b", "A/y", ".git"}) new File(top, dir).mkdirs();
		for (String file : new String[] {"c.txt", ".profile", "B.TXT", "b/x.txt", "A/.h"}) new File(top, file).createNewFile();
		other.mkdirs();
		ChooserState state = new ChooserState();
		state.selectedFiles = Arrays.asList(top.getPath(), other.getPath());
		// showHidden lets .git, .profile and .h appear as rows.
		state.showHidden = true;
		FileChooserActivity a = Robolectric.buildActivity(FileChooserActivity.class, FileChooserActivity.createIntent(RuntimeEnvironment.getApplication(), state)).setup().get();
		ListView list = a.findViewById(R.id.lsTree);
		TreeAdapter adapter = a.adapter;
		assertEquals(Arrays.asList("top", "other"), rows(adapter));

		list.performItemClick(null, 0, 0);
		// folders first, dot-names last in each group, then by name ignoring case
		assertEquals(Arrays.asList("top", "A", "b", ".git", "B.TXT", "c.txt", ".profile", "other"), rows(adapter));
		// Expands b at row 2, then A at row 1; A's children push b down to row 4.
		list.performItemClick(null, 2, 2);
		list.performItemClick(null, 1, 1);
		assertEquals(Arrays.asList("top", "A", "y", ".h", "b", "x.txt", ".git", "B.TXT", "c.txt", ".profile", "other"), rows(adapter));
		assertEquals(11, list.getCount());
		assertEquals(new File(top, "A"), a.selectedFile);
		// y sits two levels below top: top, A, y.
		assertEquals(2, adapter.getNode(2).getDepth() - adapter.getNode(0).getDepth());

		list.performItemClick(null, 1, 1); // closing A hides its rows
		assertEquals(Arrays.asList("top", "A", "b", "x.txt", ".git", "B.TXT", "c.txt", ".profile", "other"), rows(adapter));

		// Showing the root shifts every index by one, so other moves from 8 to 9 and index 10 is
		// past the end.
		adapter.rootVisible = true;
		assertEquals("(root)", rows(adapter).get(0));
		assertEquals("other", rows(adapter).get(9));
		try {
			adapter.getNode(10);
			fail();
		} catch (RuntimeException e) {
			assertEquals("invalid target: 10", e.getMessage());
		}
	}
}
