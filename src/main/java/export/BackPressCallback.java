/*
 * Sends the system back action on the export screen to ClickListener.discardDocument, so back and
 * the cancel button behave alike.
 */
package export;

import androidx.activity.OnBackPressedCallback;

import de.brirovex.makeacopy.ui.export.ExportFragment;

/**
 * Back on the export screen leaves the document like its cancel button: pages dropped, back to
 * the camera (not while an export runs).
 */
public final class BackPressCallback extends OnBackPressedCallback {
  public final ExportFragment fragment;

  public BackPressCallback(ExportFragment fragment) {
    // Enabled from the start, so back always comes here while the callback is registered. During
    // an export, only the busy toast appears.
    super(true);
    this.fragment = fragment;
  }

  @Override
  public void handleOnBackPressed() {
    ClickListener.discardDocument(fragment);
  }
}
