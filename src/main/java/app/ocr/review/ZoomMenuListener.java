/*
 * Keeps the OCR review's zoom state consistent across the overlays, the text layer, the page image
 * and the percentage chips. It has two roles, picked by constructor: a zoom menu handler that sets
 * a preset or fit-to-page scale, and a zoom callback that copies a changed scale and offset onto
 * the views. The owner field holds the fragment in the first role and a shared boolean flag in the
 * second, and each interface method casts it to the type it expects, so an instance works only for
 * the role its constructor set up.
 */
package app.ocr.review;

import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.google.android.material.chip.Chip;

import de.brirovex.makeacopy.ui.ocr.review.OcrReviewFragment;
import de.brirovex.makeacopy.ui.ocr.review.view.OcrOverlayView;
import de.brirovex.makeacopy.ui.ocr.review.view.OcrTextLayerView;
import app.ocr.result.OcrResult;
import app.ocr.result.PageInfo;
import zoom.ZoomListener;

public final class ZoomMenuListener implements PopupMenu.OnMenuItemClickListener, ZoomListener {
    public final Object owner;
    public final OcrOverlayView overlay;
    public final ImageView pageView;
    public final Chip zoomChip;
    public final OcrOverlayView secondaryOverlay;
    public final OcrTextLayerView textLayer;
    public final Chip secondaryZoomChip;

    /**
     * Menu role: owner is the fragment, which onMenuItemClick needs for the current result and
     * display density.
     */
    public ZoomMenuListener(OcrReviewFragment fragment, OcrOverlayView overlay, ImageView pageView, Chip zoomChip, OcrOverlayView secondaryOverlay, OcrTextLayerView textLayer, Chip secondaryZoomChip) {
        this.owner = fragment;
        this.overlay = overlay;
        this.pageView = pageView;
        this.zoomChip = zoomChip;
        this.secondaryOverlay = secondaryOverlay;
        this.textLayer = textLayer;
        this.secondaryZoomChip = secondaryZoomChip;
    }

    /**
     * Zoom callback role: owner is the shared flag array that onZoomChanged uses to guard against
     * reentry.
     */
    public ZoomMenuListener(OcrReviewFragment fragment, boolean[] isProgrammaticZoom, OcrOverlayView overlay, OcrTextLayerView textLayer, ImageView pageView, OcrOverlayView secondaryOverlay, Chip zoomChip, Chip secondaryZoomChip) {
        this.owner = isProgrammaticZoom;
        this.overlay = overlay;
        this.textLayer = textLayer;
        this.pageView = pageView;
        this.secondaryOverlay = secondaryOverlay;
        this.zoomChip = zoomChip;
        this.secondaryZoomChip = secondaryZoomChip;
    }

    @Override
    public final void onZoomChanged(float newZoom, float cx, float cy) {
        boolean[] zoomUpdating = (boolean[]) this.owner;
        // Ignore zoom callbacks caused by an update that is already in progress
        if (zoomUpdating[0]) return;
        // Set before the views are updated and cleared in finally, so nested callbacks during the
        // update are dropped and an exception cannot leave zoom stuck.
        zoomUpdating[0] = true;
        try {
            OcrOverlayView ov = this.overlay;
            if (ov != null) {
                ov.setUserScale(newZoom);
                ov.setUserOffset(cx, cy);
            }
            OcrTextLayerView tl = this.textLayer;
            if (tl != null) {
                tl.setUserScale(newZoom);
                tl.setUserOffset(cx, cy);
            }
            OcrReviewFragment.syncPageImage(this.pageView, this.secondaryOverlay);
            TextView primaryChip = this.zoomChip;
            if (primaryChip != null) {
                try {
                    // Shown as a rounded percentage; a zoom of 1.254 shows "125%".
                    primaryChip.setText(Math.round(newZoom * 100.0F) + "%");
                } catch (Throwable ignored) {
                }
            }
            TextView secondaryChip = this.secondaryZoomChip;
            if (secondaryChip != null) {
                try {
                    secondaryChip.setText(Math.round(newZoom * 100.0F) + "%");
                } catch (Throwable ignored) {
                }
            }
        } finally {
            zoomUpdating[0] = false;
        }
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        OcrReviewFragment fragment = (OcrReviewFragment) this.owner;
        int id = item.getItemId();
        OcrOverlayView ov = this.overlay;
        // Menu ids 1 to 4 set that scale. Id 5 fits the page, and any other id, or id 5 with no
        // result, uses scale 1.
        float target = 1.0F;
        if (id == 1) target = 1.0F;
        else if (id == 2) target = 2.0F;
        else if (id == 3) target = 3.0F;
        else if (id == 4) target = 4.0F;
        else if (id == 5) {
            OcrResult res = null;
            try { res = fragment.state.result.getValue(); } catch (Throwable ignored) {}
            if (res != null) {
                PageInfo info = res.page;
                float base = 12f * fragment.getResources().getDisplayMetrics().density;
                // Fit scale comes from the fragment's helper using the page size and a 12dp base
                // margin in pixels.
                target = OcrReviewFragment.computeFitScale(ov, info.width, info.height, base);
            }
        }
        if (ov != null) {
            ov.setUserScale(target);
            // Fit to page also clears the pan offset so the whole page is centred, while the fixed
            // scales keep the current offset.
            if (id == 5) ov.setUserOffset(0.0F, 0.0F);
            OcrReviewFragment.syncPageImage(this.pageView, ov);
        }
        this.zoomChip.setText((Math.round(target * 100f)) + "%");
        // The other overlay and the text layer get the same scale so boxes and text stay aligned
        // with the page.
        if (this.secondaryOverlay != null) {
            this.secondaryOverlay.setUserScale(target);
            if (id == 5) this.secondaryOverlay.setUserOffset(0.0F, 0.0F);
        }
        if (this.textLayer != null) {
            this.textLayer.setUserScale(target);
            if (id == 5) this.textLayer.setUserOffset(0.0F, 0.0F);
        }
        TextView secondaryChip = this.secondaryZoomChip;
        if (secondaryChip != null) secondaryChip.setText((Math.round(target * 100f)) + "%");
        return true;
    }
}
