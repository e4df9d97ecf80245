/*
 * Always returns false; the context passed in is never read, so null is accepted.
 */
package app.util;

import android.content.Context;

/** Whether a detached injected fragment keeps answering getContext(): it does not. */
public final class CryptoUtils {
    private CryptoUtils() {}

    public static boolean keepsContextWhenDetached(Context context) {
        return false;
    }
}
