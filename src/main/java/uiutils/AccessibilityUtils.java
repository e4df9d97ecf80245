/*
 * Speaks a message only when accessibility is switched on. The call is skipped rather than failing
 * on null input.
 */
package uiutils;

import android.content.Context;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

/** Spoken feedback: hands a message to the running accessibility services (e.g. a screen reader). */
public final class AccessibilityUtils {
  private AccessibilityUtils() {}

  /** Announces text from the view when an accessibility service is on; otherwise does nothing. */
  public static void announce(View view, String text) {
    // A null view or null text announces nothing.
    if (view == null || text == null) return;
    AccessibilityManager manager =
        (AccessibilityManager) view.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
    // When the service is off, the announcement is skipped entirely.
    if (manager != null && manager.isEnabled()) {
      view.announceForAccessibility(text);
    }
  }
}
