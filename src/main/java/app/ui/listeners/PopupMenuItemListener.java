/*
 * The constructor chooses one of two shapes; each fills its own fields and leaves the others null.
 * Only the review shape answers menu clicks. Its items act on the review fragment, the text layer
 * and the chip, and return true. Unknown ids, and every click in the import shape, return false.
 */
package app.ui.listeners;

import android.net.Uri;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.google.android.material.chip.Chip;

import de.brirovex.makeacopy.ui.ocr.review.OcrReviewFragment;
import de.brirovex.makeacopy.ui.ocr.review.view.OcrOverlayView;
import de.brirovex.makeacopy.ui.ocr.review.view.OcrTextLayerView;

/**
 * Two jobs, by constructor. The OCR review actions menu (items 1 show and 2 hide the recognised
 * text over the page, 3 select the whole text, 4 export, 5 details, 6 minimap on/off); and the
 * pending PDF import that a page thumbnail click starts (dialog, fragment, uri, options).
 */
public final class PopupMenuItemListener implements PopupMenu.OnMenuItemClickListener {
    public final AlertDialog dialog;
    public final Fragment fragment;
    public final Uri uri;
    public final ImportOptions options;
    public final OcrReviewFragment reviewFragment;
    public final OcrOverlayView overlay;
    public final OcrTextLayerView textLayer;
    public final Chip chip;

    public PopupMenuItemListener(OcrReviewFragment reviewFragment, OcrOverlayView overlay, OcrTextLayerView textLayer, Chip chip) {
        this.reviewFragment = reviewFragment;
        this.overlay = overlay;
        this.textLayer = textLayer;
        this.chip = chip;
        this.dialog = null;
        // fragment is set here as well, so it is never null whichever constructor ran.
        this.fragment = reviewFragment;
        this.uri = null;
        this.options = null;
    }

    public PopupMenuItemListener(AlertDialog dialog, Fragment fragment, Uri uri, ImportOptions options) {
        this.dialog = dialog;
        this.fragment = fragment;
        this.uri = uri;
        this.options = options;
        this.reviewFragment = null;
        this.overlay = null;
        this.textLayer = null;
        this.chip = null;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        OcrReviewFragment f = reviewFragment;
        // With the import constructor reviewFragment is null, so every click is left unhandled.
        if (f == null) return false;
        switch (item.getItemId()) {
            case 1:
            case 2: {
                // Items 1 and 2 share one path: show is true only for 1, and the chip's checked
                // state follows the layer's visibility.
                boolean show = item.getItemId() == 1;
                // Either view may be null; the other one is still updated.
                if (textLayer != null) textLayer.setVisibility(show ? View.VISIBLE : View.GONE);
                if (chip != null) chip.setChecked(show);
                return true;
            }
            case 3:
                f.showTextEditor();
                return true;
            case 4:
                f.exportResult();
                return true;
            case 5:
                f.showDetails();
                return true;
            case 6:
                // Item 6 flips the current minimap state instead of setting a fixed one.
                f.setMinimapVisible(!f.minimapVisible);
                return true;
            default:
                return false;
        }
    }
}
