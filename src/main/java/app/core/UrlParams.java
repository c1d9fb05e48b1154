/*
 * Holds a map of URL parameters. UrlParam turns its name into a key from a spec string: without
 * "*" it returns the plain name. With "*", the integer after the first "*" is appended to the name
 * as a slot number.
 */
package app.core;

import java.util.HashMap;

import yuku.mp3recorder.lite.R;
import yuku.perekammp3.util.AppLog;

public final class UrlParams {

    public static final class UrlParam {
        public static final int[] ATTRS = {R.attr.textScaleXPercent};
        String value;
        private String name;
        Resolver resolver;

        public UrlParam(String name, String value, Resolver resolver) {
            this.name = name;
            this.value = value;
            this.resolver = resolver;
        }

        public UrlParam() {
        }

        public final String resolve(String spec) {
            // With name "p", spec "x" contains no "*" and returns "p".
            if (!spec.contains("*")) {
                return this.name;
            }
            int slot;
            String key = this.name;
            // split drops trailing empty strings. "x*2" gives ["x","2"] and returns "p2". "x*"
            // gives ["x"], which has length 1 and returns null.
            String[] split = spec.split("\\*");
            if (split.length > 1) {
                try {
                    // Only the piece right after the first "*" is parsed, so "x*2*9" still yields
                    // "p2".
                    slot = Integer.parseInt(split[1]);
                } catch (NumberFormatException e) {
                    AppLog.w("UrlParams", "Unable to parse slot for url parameter " + key);
                    // A non-numeric slot such as "x*a" is logged with the name and returns null.
                    return null;
                }
                return key + slot;
            }
            return null;
        }
    }

    public interface Resolver {
        String resolve(String value);
    }

    HashMap params;

    UrlParams() {
        this.params = new HashMap();
    }
}
