// LIB parts of DeferredScanAction (bundled library code merged by R8), moved out of the build unchanged; not compiled.
package app.ui.actions;

import androidx.camera.video.internal.audio.BufferedAudioStream;
import androidx.core.content.res.ResourcesCompat;
import com.google.android.material.sidesheet.SideSheetBehavior;

/**
 * Runs one deferred static call chosen by kind, passing it the stored fragment object and
 * targetIndex. Kinds 2 and 3 each name their own target class, and every other kind goes to
 * SideSheetBehavior.
 */
final class DeferredScanAction implements Runnable {
    @Override
    public final void run() {
        switch (kind) {
            case 2: {
                BufferedAudioStream.d((BufferedAudioStream) fragment, targetIndex);
                return;
            }
            case 3: {
                ResourcesCompat.FontCallback.b((ResourcesCompat.FontCallback) fragment, targetIndex);
                return;
            }
            // Kinds 0, 1 and any value other than 2 or 3 land here.
            default: {
                SideSheetBehavior.b((SideSheetBehavior) fragment, targetIndex);
        return;
            }
        }
    }
}
