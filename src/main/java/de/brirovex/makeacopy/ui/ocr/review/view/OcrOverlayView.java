/*
 * Shows OCR block outlines over a page and turns touches into zoom, pan and block taps. All
 * drawing and hit-testing go through getPageMatrix, so what is drawn and what a tap hits always
 * agree. That matrix is built from the page size (the result's page size, else the extent of the
 * boxes), the view width, userScale and the offsets. Gestures change zoom and pan through the same
 * public setters the host can call, then notifyZoom reports the new values; the setters alone
 * report nothing. Subclasses reuse the result, the zoom state and the matrix through the protected
 * fields.
 */
package de.brirovex.makeacopy.ui.ocr.review.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import app.ocr.result.OcrResult;
import app.ocr.result.TextBlock;

import zoom.ZoomListener;

/**
 * Draws the boxes of an OCR result over the page, coloured by confidence. The page (in the
 * result's page pixels) fills the view's width at zoom 1; pinch zooms, dragging pans (both are
 * reported to the ZoomListener) and a tap on a box reports that block.
 */
public class OcrOverlayView extends View {
    /** Told which block was tapped. */
    public interface BlockTapListener {
        void onBlockTapped(TextBlock block);
    }

    /**
     * These bounds are enforced by setUserScale. Because zoom 1 fits the width, 0.25 shows the
     * page at a quarter of the view width.
     */
    public static final float MIN_SCALE = 0.25f;
    public static final float MAX_SCALE = 8f;

    /**
     * Shared with subclasses, which draw from the same result, zoom and pan.
     */
    protected OcrResult result;
    protected float userScale = 1f;
    protected float offsetX;
    protected float offsetY;
    private ZoomListener zoomListener;
    private BlockTapListener tapListener;
    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public OcrOverlayView(Context context) {
        this(context, null);
    }

    public OcrOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        boxPaint.setStyle(Paint.Style.STROKE);
        // Two density-independent pixels, so the outline has the same physical thickness on every
        // screen.
        boxPaint.setStrokeWidth(2f * getResources().getDisplayMetrics().density);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Scale factors multiply: two pinches that each double the span reach 4. The clamp
                // runs before the listener hears of it.
                setUserScale(userScale * detector.getScaleFactor());
                notifyZoom();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event keeps the detector receiving the rest of the gesture.
                // Without it, no scroll or tap would arrive.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // The detector's distances are the previous position minus the current one, so
                // subtracting them moves the page with the finger. The offsets are stored without
                // bounds.
                setUserOffset(offsetX - dx, offsetY - dy);
                notifyZoom();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // The tap point is in view pixels; blockAt maps it back to page pixels.
                TextBlock block = blockAt(e.getX(), e.getY());
                if (block != null && tapListener != null) {
                    tapListener.onBlockTapped(block);
                    return true;
                }
                return false;
            }
        });
    }

    public void setResult(OcrResult result) {
        this.result = result;
        invalidate();
    }

    public void setZoomListener(ZoomListener listener) {
        this.zoomListener = listener;
    }

    public void setBlockTapListener(BlockTapListener listener) {
        this.tapListener = listener;
    }

    public void setUserScale(float scale) {
        // For example, 10 becomes 8 and 0.1 becomes 0.25.
        userScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
        invalidate();
    }

    public void setUserOffset(float x, float y) {
        offsetX = x;
        offsetY = y;
        invalidate();
    }

    /** Width of the page in page pixels: the result's page, else the right edge of its boxes. */
    public int getPageWidth() {
        if (result == null) return 0;
        // A page width of 0 or less falls back to the rightmost box edge, so the boxes alone still
        // fill the width. The height falls back on its own in getPageHeight.
        if (result.page.width > 0) return result.page.width;
        int w = 0;
        for (TextBlock b : result.blocks) if (b != null) w = Math.max(w, b.box[0] + b.box[2]);
        return w;
    }

    public int getPageHeight() {
        if (result == null) return 0;
        if (result.page.height > 0) return result.page.height;
        int h = 0;
        for (TextBlock b : result.blocks) if (b != null) h = Math.max(h, b.box[1] + b.box[3]);
        return h;
    }

    /** View pixels per page pixel at zoom 1 (the page fills the width). */
    public float getBaseScale() {
        int pw = getPageWidth();
        // Falls back to 1 when there is no page width or the view is not laid out yet. Since
        // userScale is at least 0.25, the matrix scale never becomes 0.
        return pw > 0 && getWidth() > 0 ? getWidth() / (float) pw : 1f;
    }

    /** Maps page pixels to view pixels: fit to width, zoom, centred (a page shorter than the view) and panned. */
    public Matrix getPageMatrix() {
        float s = getBaseScale() * userScale;
        float pw = getPageWidth() * s, ph = getPageHeight() * s;
        // At zoom 1 the scaled page is exactly the view width, so tx is 0. Zooming makes tx
        // negative and keeps the zoom centred across: zoom 2 in a 1080 px view gives tx = -540.
        float tx = (getWidth() - pw) / 2f;
        // Example: a 2480x3508 page in a 1080x1920 view has a base scale of about 0.435 and a
        // scaled height of about 1528. At zoom 1 it is therefore centred with ty about 196; once
        // taller than the view, it starts at the top.
        float ty = ph <= getHeight() ? (getHeight() - ph) / 2f : 0f;
        matrix.setScale(s, s);
        matrix.postTranslate(tx + offsetX, ty + offsetY);
        // A copy is returned because the field is overwritten on the next call, so callers may
        // keep or change what they get.
        return new Matrix(matrix);
    }

    /** The block whose box contains the view point, or null. */
    public TextBlock blockAt(float x, float y) {
        if (result == null) return null;
        Matrix inverse = new Matrix();
        // Inverting the current page matrix turns the view point into page pixels, the space the
        // boxes are stored in.
        if (!getPageMatrix().invert(inverse)) return null;
        float[] p = {x, y};
        inverse.mapPoints(p);
        // Boxes are tested in list order with their edges included, so where boxes overlap, the
        // earlier block wins.
        for (TextBlock b : result.blocks) {
            if (b != null && p[0] >= b.box[0] && p[0] <= b.box[0] + b.box[2] && p[1] >= b.box[1] && p[1] <= b.box[1] + b.box[3]) {
                return b;
            }
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, because the compound assignment still makes the second
        // call when the first already handled it.
        boolean handled = scaleDetector.onTouchEvent(event);
        handled |= gestureDetector.onTouchEvent(event);
        return handled || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (result == null) return;
        Matrix m = getPageMatrix();
        RectF r = new RectF();
        for (TextBlock b : result.blocks) {
            if (b == null) continue;
            r.set(b.box[0], b.box[1], b.box[0] + b.box[2], b.box[1] + b.box[3]);
            m.mapRect(r);
            // The colour is set for each block because one paint serves every box.
            boxPaint.setColor(confidenceColor(b.confidence, 255));
            canvas.drawRect(r, boxPaint);
        }
    }

    /** Green from confidence 0.8, orange from 0.5, red below. */
    public static int confidenceColor(float confidence, int alpha) {
        // Thresholds are inclusive: 0.8 is green, 0.79 orange and 0.49 red. The alpha is passed
        // through, so callers pick the opacity, as the minimap does with 120 for its fill.
        if (confidence >= 0.8f) return Color.argb(alpha, 46, 160, 67);
        if (confidence >= 0.5f) return Color.argb(alpha, 230, 145, 20);
        return Color.argb(alpha, 210, 40, 40);
    }

    private void notifyZoom() {
        // Only the gesture handlers call this, after the clamp, so the listener sees the stored
        // values.
        if (zoomListener != null) zoomListener.onZoomChanged(userScale, offsetX, offsetY);
    }
}
