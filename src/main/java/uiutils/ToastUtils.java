/*
 * Wraps Toast display and edge padding for views that are drawn under the system bars.
 */
package uiutils;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/** Short messages for the user, and the inset padding that screens apply to their content. */
public final class ToastUtils {
    private ToastUtils() {}

    public static void showText(Context context, String text, int duration) {
        // Toast must be shown from a thread with a Looper, normally the main thread.
        Toast.makeText(context, text, duration).show();
    }

    public static void showResource(Context context, int resId, int duration) {
        Toast.makeText(context, resId, duration).show();
    }

    /** Pads the view by the system-bar insets at its sides and bottom, plus extraDp on each of them. */
    public static void applyInsets(View view, int extraDp) {
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(view);
        // Before the view is attached, the root insets are null, so only the extra padding is
        // applied.
        Insets bars = insets == null ? Insets.NONE : insets.getInsets(WindowInsetsCompat.Type.systemBars());
        // dp are converted to pixels and the fraction is dropped. For example, 8 dp at density
        // 2.75 gives 22 px.
        int extra = (int) (extraDp * view.getResources().getDisplayMetrics().density);
        // The top padding is left as it was.
        view.setPadding(bars.left + extra, view.getPaddingTop(), bars.right + extra, bars.bottom + extra);
    }
}
