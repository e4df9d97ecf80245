// LIB parts of ActionClickListener2 (bundled library code merged by R8), moved out of the build unchanged; not compiled.
package app.ui.listeners;

import com.google.android.material.snackbar.Snackbar;

/**
 * On click, hands the stored target (cast to Snackbar), the extra listener and the clicked view to
 * Snackbar.a, whatever value type holds.
 */
final class ActionClickListener2 implements View.OnClickListener {
  @Override
  public void onClick(View view) {
    switch (type) {
      default:
        // Snackbar action
        Snackbar.a((Snackbar) target, (View.OnClickListener) extra, view);
    }
  }
}
