/*
 * When the license dialog is dismissed while the shared handled flag is still false, resolves the
 * owning activity through a reflective static call and finishes it.
 */
package app.core;

import android.app.Activity;
import android.content.DialogInterface;

final class DismissFinishListener
implements DialogInterface.OnDismissListener
{
    private LicenseCheckTask owner;
    /**
     * One-element array shared with the RetryListener built next to this listener in
     * LicenseCheckTask, so a value set there is seen here.
     */
    private boolean[] handled;

    DismissFinishListener(LicenseCheckTask owner, boolean[] handled)
    {
        this.owner = owner;
        this.handled = handled;
    }

    public final void onDismiss(DialogInterface dialog)
    {
        try {
            if(!this.handled[0]) {
                Object handle = this.owner.owner.activityHandle;
                Activity activity;
                try {
                    activity = (Activity) ActivityLocator.DexLoader.loadDelegateClass("o.\u3900").getMethod("\u9ded", ActivityLocator.DexLoader.loadDelegateClass("o.\u3900")).
                            invoke(null, handle);
                } catch (Throwable e) {
                    // Unwraps the reflective call's wrapper exception so its cause propagates.
                    // sneakyThrow then rethrows it unchecked, since onDismiss cannot declare
                    // checked exceptions.
                    throw e.getCause();
                }
                activity.finish();
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
