/*
 * Dialog click handler that looks up the chosen entry by its index in the source adapter. It
 * passes that entry, with the host's position, to the host's listener when one is set.
 */
package app.core;

import android.content.DialogInterface;

final class ContextItemClickListener
implements DialogInterface.OnClickListener
{
    private ContextMenuHost host;
    private ItemAdapterHolder source;

    ContextItemClickListener(ContextMenuHost host, ItemAdapterHolder source)
    {
        this.host = host;
        this.source = source;
    }

    public final void onClick(DialogInterface dialog, int which)
    {
        if(this.host.listener != null) {
            this.host.listener.onIconContextItemSelected(this.source.adapter.getItem(which), this.host.position);
        }
    }
}
