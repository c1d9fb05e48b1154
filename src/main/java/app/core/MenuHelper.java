/*
 * Static wrapper that makes an activity rebuild its options menu.
 */
package app.core;

import android.app.Activity;

class MenuHelper {
    MenuHelper() {
    }

    static void invalidateMenu(Activity activity) {
        activity.invalidateOptionsMenu();
    }
}
