package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

// SKELETON: to be written (issue 6)
public class FileChooserActivity extends Activity {
	File selectedFile;
	TreeAdapter adapter;

	public static Intent createIntent(Context context, ChooserState state) {
		return new Intent(context, FileChooserActivity.class);
	}

	public static ChooserResult getResult(Intent data) {
		return data.getParcelableExtra("result");
	}

	void navigateTo(File file) {
	}

	public class FileEntry extends FileItem {
		public FileEntry(File file) {
			super(file);
		}

		@Override protected FileEntry createEntry(File file) {
			return new FileEntry(file);
		}

		@Override public TextView getView(View recycle, ViewGroup parent, int position) {
			return new TextView(FileChooserActivity.this);
		}
	}
}
