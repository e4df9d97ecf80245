/*
 * Static helpers: the shared preferences file named export_options, opened private to the app, and
 * a precondition check that throws IllegalStateException with the given message when the condition
 * is false.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

/** Shared small helpers: the export preferences file and state checks. */
public final class MatchRangeFactory {
    private MatchRangeFactory() {}

    /** The preferences the export and OCR options live in. */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("export_options", Context.MODE_PRIVATE);
    }

    public static void checkState(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
