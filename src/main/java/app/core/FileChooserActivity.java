package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import yuku.mp3recorder.lite.R;

/**
 * Shows the state's selectedFiles as roots of a folder tree. A tap opens or closes a folder and
 * selects it, a long press offers a new folder in it, and OK returns the selected one.
 */
public class FileChooserActivity extends Activity {
	ChooserState state;
	File selectedFile;
	TreeAdapter adapter;
	TextView lPath;

	public static Intent createIntent(Context context, ChooserState state) {
		Intent res = new Intent(context, FileChooserActivity.class);
		res.putExtra("state", state);
		return res;
	}

	public static ChooserResult getResult(Intent data) {
		return data.getParcelableExtra("result");
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The state must arrive under "state", as createIntent puts it. Without it, state.title
		// throws.
		state = getIntent().getParcelableExtra("state");
		setContentView(R.layout.activity_file_chooser);
		setTitle(state.title);

		// the path line shows initialPath until a folder is selected
		lPath = ViewFinder.find(this, R.id.lPath);
		lPath.setText(state.initialPath);

		// Each selected path becomes one root under a hidden common parent.
		File[] roots = new File[state.selectedFiles.size()];
		for (int i = 0; i < roots.length; i++) {
			roots[i] = new File(state.selectedFiles.get(i));
		}
		adapter = new TreeAdapter();
		adapter.rootVisible = false;
		// The hidden parent is expanded at once, so its roots are listed without a tap.
		adapter.root = new FileEntry(roots);
		adapter.root.setExpanded(true);

		ListView lsTree = ViewFinder.find(this, R.id.lsTree);
		lsTree.setAdapter(adapter);
		lsTree.setOnItemClickListener(new ItemToggleListener(this));
		lsTree.setOnItemLongClickListener(new NewFolderLongClickListener(this));
		ViewFinder.find(this, R.id.bOk).setOnClickListener(new ConfirmClickListener(this));
	}

	/**
	 * Records the folder that OK returns and puts its full path in place of initialPath.
	 */
	void navigateTo(File file) {
		selectedFile = file;
		lPath.setText(file.getAbsolutePath());
	}

	public class FileEntry extends FileItem {
		public FileEntry(File file) {
			super(file);
		}

		FileEntry(File[] roots) {
			super(roots);
		}

		@Override protected boolean isShowingHidden() {
			return state.showHidden;
		}

		@Override protected boolean isDirectoriesOnly() {
			return state.directoriesOnly;
		}

		@Override protected FileEntry createEntry(File file) {
			return new FileEntry(file);
		}

		/** The adapter passes the node's depth as the last argument; roots show their full path. */
		@Override public TextView getView(View recycle, ViewGroup parent, int depth) {
			// A recycled row is reused only when it is a TextView.
			TextView res = recycle instanceof TextView ? (TextView) recycle : (TextView) getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
			// Depth 1 is a root, because the node holding the roots is hidden.
			res.setText(depth <= 1 ? file.getAbsolutePath() : file.getName());
			// Indents 16 dp per level. At density 2.0, depth 3 gives 96 px of left padding.
			res.setPadding((int) (depth * 16 * getResources().getDisplayMetrics().density), res.getPaddingTop(), res.getPaddingRight(), res.getPaddingBottom());
			return res;
		}
	}
}
