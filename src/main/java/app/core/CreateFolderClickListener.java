/*
 * Creates a folder, named by the trimmed dialog text, inside the host's folder, then refreshes the
 * tree entry so the new child appears.
 */
package app.core;

import android.content.DialogInterface;
import android.widget.EditText;

import java.io.File;

final class CreateFolderClickListener
implements DialogInterface.OnClickListener
{
    private FolderNameDialogListener host;
    private EditText input;

    CreateFolderClickListener(FolderNameDialogListener host, EditText input)
    {
        this.host = host;
        this.input = input;
    }

    public final void onClick(DialogInterface dialog, int which)
    {
        String folderName = this.input.getText().toString().trim();

        // mkdirs returns false if the folder already exists or cannot be made; in that case
        // nothing is refreshed and no message is shown.
        if(new File(this.host.folder, folderName).mkdirs()) {
            // collapse and re-expand so the new folder shows up
            if(this.host.entry.expanded) {
                this.host.entry.setExpanded(false);
            }

            this.host.entry.setExpanded(true);
            this.host.longClickListener.activity.adapter.notifyDataSetChanged();
            return;
        }

    }
}
