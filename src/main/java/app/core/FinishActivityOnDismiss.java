/*
 * Finishes an activity when a dialog is dismissed, unless a flag shared with the creator is
 * already set. The Activity is not held directly. It is obtained by reflectively invoking a static
 * method on a class from DexLoader.loadDelegateClass, passing the stored reference. Checked
 * throwables from that lookup are rethrown unchecked, so onDismiss can propagate them.
 */
package app.core;

import android.app.Activity;
import android.content.DialogInterface;

public final class FinishActivityOnDismiss implements DialogInterface.OnDismissListener {
    /**
     * Opaque reference handed to the delegate method, which returns the Activity to finish.
     */
    private Object activityRef;
    /**
     * Single-element array whose element 0 the creator can set after construction; it is read only
     * at dismissal time.
     */
    private boolean[] dismissed;

    public FinishActivityOnDismiss(Object activityRef, boolean[] dismissed) {
        this.activityRef = activityRef;
        this.dismissed = dismissed;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        try {
            // When element 0 is true, dismissal leaves the activity running.
            if (!this.dismissed[0]) {
                Object ref = this.activityRef;
                Activity activity;
                try {
                    Object[] args = {ref};
                    activity = (Activity) DexLoader.loadDelegateClass("o.\u3900")
                            .getDeclaredMethod("\u9ded", DexLoader.loadDelegateClass("o.\u3900")).invoke(null, args);
                } catch (Throwable cause) {
                    // Reflective invoke wraps the target's exception, so the underlying cause is
                    // thrown instead of the wrapper.
                    throw cause.getCause();
                }
                activity.finish();
            }
        } catch (Throwable undeclared) {
            // onDismiss declares no checked exceptions, so any throwable escapes through the
            // unchecked rethrow.
            throw rethrow(undeclared);
        }
    }

    // Rethrows a checked throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so no ClassCastException occurs and the original
        // throwable propagates unchanged.
        throw (T) thrown;
    }
}
