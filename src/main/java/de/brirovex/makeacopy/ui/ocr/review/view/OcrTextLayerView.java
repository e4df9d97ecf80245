/*
 * Covers each block that has text with a nearly opaque white patch and writes the block's text
 * into it, sized to the box, reusing the parent's result and page matrix. Because it ignores
 * touches, its zoom and pan change only through the inherited setters, which the host must call to
 * keep it in line with the overlay.
 */
package de.brirovex.makeacopy.ui.ocr.review.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import app.ocr.result.TextBlock;

/**
 * Draws each block's recognised text in its box over the page, at the same zoom and offset as
 * the overlay. It takes no touches.
 */
public class OcrTextLayerView extends OcrOverlayView {
    private final Paint background = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public OcrTextLayerView(Context context) {
        this(context, null);
    }

    public OcrTextLayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        background.setColor(Color.argb(230, 255, 255, 255));
        textPaint.setColor(Color.BLACK);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false for the down event leaves the whole gesture to the views beneath.
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is not called, so no outlines are drawn here, only the text patches.
        if (result == null) return;
        Matrix m = getPageMatrix();
        RectF r = new RectF();
        for (TextBlock b : result.blocks) {
            if (b == null || b.text == null || b.text.isEmpty()) continue;
            r.set(b.box[0], b.box[1], b.box[0] + b.box[2], b.box[1] + b.box[3]);
            m.mapRect(r);
            canvas.drawRect(r, background);
            // The text takes the box's height, narrowed to its width.
            textPaint.setTextSize(Math.max(1f, r.height() * 0.8f));
            float width = textPaint.measureText(b.text);
            // Example: a box 100 px wide and 20 px high starts at size 16. Text measuring 150 px
            // is cut to 16 * 100 / 150, about 10.7. The check on width also skips a zero
            // measurement.
            if (width > r.width() && width > 0) {
                textPaint.setTextSize(textPaint.getTextSize() * r.width() / width);
            }
            // The baseline stays at 80% of the box height whatever the final size, leaving the
            // lower fifth for descenders.
            canvas.drawText(b.text, r.left, r.bottom - r.height() * 0.2f, textPaint);
        }
    }
}
