package app.ui.actions;

import app.ui.listeners.DispatchRunnable;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.Toast;

import de.brirovex.makeacopy.R;
import de.brirovex.makeacopy.ui.library.ScanDetailsFragment;
import de.brirovex.makeacopy.ui.library.ScansLibraryFragment;

import uiutils.ToastUtils;
import uiutils.AccessibilityUtils;

/**
 * Background or deferred action; {@code kind} selects what runs against {@code fragment}.
 */
public final class DeferredScanAction implements Runnable {
    /**
     * The runtime type of fragment must match kind: 0 ScanDetailsFragment, 1
     * ScansLibraryFragment. A mismatch throws ClassCastException.
     */
    public final int kind;

    public final Object fragment;

    /**
     * For kind 0 this is the PDF page index to show; for kind 1 it is the number of selected scans.
     */
    public final int targetIndex;

    public DeferredScanAction(Object fragment, int targetIndex, int kind) {
        this.kind = kind;
        this.fragment = fragment;
        this.targetIndex = targetIndex;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Runs off the UI thread. The fragment may have been detached while loading, so it is
            // checked before requireActivity(), which would throw otherwise.
            case 0: {
                // Preload the bitmap in background
                        Bitmap preloadedBitmap = ((ScanDetailsFragment) fragment).renderPage(targetIndex);

                        // Now switch to UI thread to display
                        if (((ScanDetailsFragment) fragment).isAdded()) {
                            ((ScanDetailsFragment) fragment)
                                    .requireActivity()
                                    .runOnUiThread(
                                            new DispatchRunnable(
                                                    (ScanDetailsFragment) fragment, targetIndex, preloadedBitmap, 1));
                        }
                        return;
            }
            case 1: {
                String msg;
                // A count of 0 or less gets the no-selection message; for example, 3 gives the
                // selected-scans message with 3.
                if (targetIndex > 0) {
                            msg =
                                    ((ScansLibraryFragment) fragment)
                                            .getString(R.string.toast_selected_scans, targetIndex);
                            ToastUtils.showText(
                                    ((ScansLibraryFragment) fragment).requireContext(), msg, Toast.LENGTH_SHORT);
                        } else {
                            msg = ((ScansLibraryFragment) fragment).getString(R.string.toast_no_selection);
                            ToastUtils.showText(
                                    ((ScansLibraryFragment) fragment).requireContext(), msg, Toast.LENGTH_SHORT);
                        }
                        View view = ((ScansLibraryFragment) fragment).getView();
                        // The view is null once the fragment's view is destroyed. The message is
                        // still shown as a toast, but it is not announced to accessibility
                        // services.
                        if (view != null) {
                            view.setContentDescription(msg);
                            AccessibilityUtils.announce(view, msg);
                        }
                        ((ScansLibraryFragment) fragment).updateSelectionUi();
                        return;
            }
        }
    }
}
