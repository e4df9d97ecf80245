/*
 * Gathers switches that always return true, an image contrast stretch, OCR preparation, URI checks
 * and name lookup, and share-sheet sending. None of these keeps any state between calls.
 */
package util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;

import java.io.File;

import app.scan.ScanUtils;
import imaging.ImageProcessor;

/** The app's feature switches and the small file, URI and image helpers that the screens share. */
public final class FeatureFlags {
    private FeatureFlags() {}

    /** Page-layout analysis (columns, header, footer) before recognition is built in. */
    public static boolean isLayoutAnalysisAvailable() {
        return true;
    }

    /** Recognised text can be edited on the OCR screen. */
    public static boolean isEditingEnabled() {
        return true;
    }

    /** Grey image with its contrast stretched through a lookup table (the 1st and 99th brightness percentiles become black and white). */
    public static Bitmap enhanceForOcr(Bitmap src) {
        if (src == null) return null;
        int w = src.getWidth(), h = src.getHeight();
        // The pixels are read into one int array of w*h entries, so a very large bitmap needs that
        // much heap at once.
        int[] px = new int[w * h];
        src.getPixels(px, 0, w, 0, 0, w, h);
        int[] histogram = new int[256];
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            // The standard luma weights, in thousandths, replace each pixel with its grey value.
            // Pure red (255,0,0) gives 299*255/1000 = 76.
            int y = (299 * ((c >> 16) & 0xff) + 587 * ((c >> 8) & 0xff) + 114 * (c & 0xff)) / 1000;
            px[i] = y;
            histogram[y]++;
        }
        // For 10,000 pixels, the ranks are 100 and 9,900, which are the darkest 1% and the
        // brightest 1%.
        int low = percentile(histogram, px.length / 100), high = percentile(histogram, px.length - px.length / 100);
        int[] lut = new int[256];
        for (int v = 0; v < 256; v++) {
            // For a flat image, high <= low, so values stay unchanged and there is no division by
            // zero. With low=40 and high=200, v=120 maps to 80*255/160 = 127.
            int out = high <= low ? v : (v - low) * 255 / (high - low);
            // Values below low clamp to 0, and values above high clamp to 255.
            lut[v] = Math.max(0, Math.min(255, out));
        }
        for (int i = 0; i < px.length; i++) {
            int g = lut[px[i]];
            // The grey value is copied into all three channels with full alpha.
            px[i] = 0xff000000 | (g << 16) | (g << 8) | g;
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * The OCR preparation of a page image: scaled to A4 at 300 dpi at most and binarised; rtlText tunes the binariser.
     * OpenCV is loaded first, as the PDF writers do before the same preparation.
     */
    public static Bitmap prepareForOcr(Bitmap src, boolean rtlText) {
        try {
            // Any failure to load is swallowed here, and prepareImageForOcr then fails or proceeds
            // on its own.
            ImageProcessor.init(null);
        } catch (Throwable ignored) {
            // the preparation then fails on its own
        }
        return ScanUtils.prepareImageForOcr(src, true, true, 300, 0, rtlText);
    }

    /**
     * Returns the first grey value whose running count goes past rank. It returns 255 when no
     * value does, for example when the image has no pixels.
     */
    private static int percentile(int[] histogram, int rank) {
        int seen = 0;
        for (int v = 0; v < 256; v++) {
            seen += histogram[v];
            if (seen > rank) return v;
        }
        return 255;
    }

    /** Whether the document behind the URI (content or file) can still be opened for reading. */
    public static boolean isUriAccessible(Context context, Uri uri) {
        // A file URI is checked by path alone.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath() != null && new File(uri.getPath()).canRead();
        }
        // A content URI is checked by opening it for reading, which also shows whether a persisted
        // permission is still held.
        try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r")) {
            return pfd != null;
        } catch (Exception e) {
            // A revoked permission or a missing document lands here and gives false.
            return false;
        }
    }

    /** The file name that the document provider shows for the URI, or the last path segment. */
    public static String getDisplayName(Context context, Uri uri) {
        if ("content".equals(uri.getScheme())) {
            try (Cursor c = context.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                // Values are only trusted when the provider returns a non-null first row.
                if (c != null && c.moveToFirst() && !c.isNull(0)) {
                    return c.getString(0);
                }
            } catch (Exception ignored) {
                // fall back to the path
            }
        }
        // This may be null for a URI without a path.
        return uri.getLastPathSegment();
    }

    /** The first non-empty path of a JSON array of export paths, or null. */
    public static String firstExportPath(String exportPathsJson) {
        if (exportPathsJson == null || exportPathsJson.isEmpty()) return null;
        try {
            JSONArray paths = new JSONArray(exportPathsJson);
            for (int i = 0; i < paths.length(); i++) {
                String p = paths.optString(i, null);
                if (p != null && !p.isEmpty()) return p;
            }
        } catch (Exception ignored) {
            // not a JSON array
        }
        return null;
    }

    /** The name a shared document goes under. */
    public static String resolveShareName(Context context, Uri uri) {
        String name = getDisplayName(context, uri);
        // The fixed fallback covers URIs with neither a display name nor a path segment.
        return name != null ? name : "document";
    }

    /** Offers the document to other apps through the share sheet, with read access granted. */
    public static void share(Fragment fragment, Uri uri, String mimeType, String name) {
        // An explicit mimeType wins, and otherwise the resolver's type is used.
        String type = mimeType != null ? mimeType : fragment.requireContext().getContentResolver().getType(uri);
        Intent send = new Intent(Intent.ACTION_SEND);
        // With no type known, the wildcard lets any app that accepts a stream offer itself.
        send.setType(type != null ? type : "*/*");
        send.putExtra(Intent.EXTRA_STREAM, uri);
        send.putExtra(Intent.EXTRA_SUBJECT, name);
        // Without this flag, the receiving app could not read a content URI that only this app has
        // access to.
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        fragment.startActivity(Intent.createChooser(send, name));
    }
}
