/*
 * Draws a shrunken whole page: the page bitmap, a grey frame and, for each OCR block, a
 * see-through confidence fill, a confidence-coloured outline, or both, with colours from
 * OcrOverlayView.confidenceColor. The page, the result and both switches arrive through setters
 * that each call invalidate, so onDraw paints the latest state. Writing the public flags directly
 * repaints nothing until the next invalidate. A click builds a popup whose item clicks go to a
 * CallbackDispatcher built with 3 and this view.
 */
package de.brirovex.makeacopy.ui.ocr.review.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import app.callbacks.CallbackDispatcher;
import app.ocr.result.OcrResult;
import app.ocr.result.TextBlock;

import de.brirovex.makeacopy.R;

/**
 * A small picture of the whole page with the OCR boxes and, optionally, a heatmap of their
 * confidence. A tap opens a menu that switches the boxes (item 1) and the heatmap (item 2).
 */
public class MinimapView extends View {
    public boolean showOcrBoxes = true;
    public boolean showHeatmap = false;
    private Bitmap page;
    private OcrResult result;
    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint();
    private final Paint framePaint = new Paint();

    public MinimapView(Context context) {
        this(context, null);
    }

    public MinimapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        boxPaint.setStyle(Paint.Style.STROKE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.GRAY);
        setOnClickListener(v -> showMenu());
    }

    public void setShowOcrBoxes(boolean show) {
        showOcrBoxes = show;
        invalidate();
    }

    public void setShowHeatmap(boolean show) {
        showHeatmap = show;
        invalidate();
    }

    public void setPage(Bitmap page) {
        this.page = page;
        invalidate();
    }

    public void setResult(OcrResult result) {
        this.result = result;
        invalidate();
    }

    private void showMenu() {
        PopupMenu popup = new PopupMenu(getContext(), this);
        Menu menu = popup.getMenu();
        // Item ids 1 and 2 are what the click handling tells apart. The check marks copy the flags
        // at the moment the menu opens, so each opening shows the current state.
        menu.add(Menu.NONE, 1, 0, R.string.minimap_ocr_boxes).setCheckable(true).setChecked(showOcrBoxes);
        menu.add(Menu.NONE, 2, 1, R.string.minimap_heatmap).setCheckable(true).setChecked(showHeatmap);
        popup.setOnMenuItemClickListener(new CallbackDispatcher(3, this));
        popup.show();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A see-through white wash comes first, so the panel shows even when the page size is
        // unknown and drawing stops right after.
        canvas.drawColor(Color.argb(200, 255, 255, 255));
        int pw = page != null ? page.getWidth() : 0, ph = page != null ? page.getHeight() : 0;
        // Box coordinates are in the result's page pixels. So when the result knows its page
        // width, that size, not the bitmap's, defines the frame, and the bitmap is stretched into
        // it. A result with its width set but height 0 leaves ph at 0, and nothing more is drawn.
        if (result != null && result.page.width > 0) {
            pw = result.page.width;
            ph = result.page.height;
        }
        if (pw <= 0 || ph <= 0) return;
        // The whole page fits and is centred. For example, a 200x300 view and a 1000x2000 page
        // give s = min(0.2, 0.15) = 0.15, a 150x300 frame, left 25 and top 0.
        float s = Math.min(getWidth() / (float) pw, getHeight() / (float) ph);
        float left = (getWidth() - pw * s) / 2f, top = (getHeight() - ph * s) / 2f;
        RectF frame = new RectF(left, top, left + pw * s, top + ph * s);
        if (page != null) canvas.drawBitmap(page, null, frame, null);
        canvas.drawRect(frame, framePaint);
        if (result == null) return;
        RectF r = new RectF();
        for (TextBlock b : result.blocks) {
            if (b == null) continue;
            // box is read as x, y, width, height in page pixels, scaled by s and shifted by the
            // frame's corner.
            r.set(left + b.box[0] * s, top + b.box[1] * s, left + (b.box[0] + b.box[2]) * s, top + (b.box[1] + b.box[3]) * s);
            // The fill uses alpha 120 and is drawn before the outline, so the full-alpha outline
            // lies on top of it.
            if (showHeatmap) {
                fillPaint.setColor(OcrOverlayView.confidenceColor(b.confidence, 120));
                canvas.drawRect(r, fillPaint);
            }
            if (showOcrBoxes) {
                boxPaint.setColor(OcrOverlayView.confidenceColor(b.confidence, 255));
                canvas.drawRect(r, boxPaint);
            }
        }
    }
}
