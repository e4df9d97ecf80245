// LIB parts of ActionClickListener (bundled library code merged by R8), moved out of the build unchanged; not compiled.
package app.ui.listeners;

import android.os.Bundle;
import androidx.navigation.Navigation;

/**
 * On each click, passes the stored position, the held Bundle and the clicked view to Navigation.d.
 */
final class ActionClickListener implements android.view.View.OnClickListener {
  public ActionClickListener(int position, Bundle acquireButton) {
    // kind is fixed to 1 here, and the switch below has only a default branch, so every click
    // reaches it.
    kind = 1;
    this.position = position;
    this.data = acquireButton;
  }

  @Override
  public final void onClick(android.view.View v) {
    switch (kind) {
      default:
        {
          Bundle inflateButton = (Bundle) data;
          Navigation.d(position, inflateButton, v);
          return;
        }
    }
  }
}
