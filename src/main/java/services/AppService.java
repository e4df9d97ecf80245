/*
 * Starts the PDF library once at app start, before any PDF export runs.
 */
package services;

import android.content.Context;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

/** App-wide services started with the application; the OCR screen gets the same instance injected. */
public class AppService {
    /** Loads the PDF library's resources (fonts, glyph lists) that every PDF export needs. */
    public void init(Context context) {
        // Passing the application context keeps the library from holding on to an activity.
        PDFBoxResourceLoader.init(context.getApplicationContext());
    }
}
