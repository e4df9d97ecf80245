package app.scan

import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.font.PDFont
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject
import com.tom_roush.pdfbox.pdmodel.graphics.state.RenderingMode
import com.tom_roush.pdfbox.util.Matrix
import util.FeatureFlags
import app.media.ImageUtils
import de.brirovex.makeacopy.data.ScanRegistry
import de.brirovex.makeacopy.ui.export.ExportFragment
import export.ExportCallback
import export.ExportProgressTask
import filter.FilterModes
import jpeg.JpegExportOptions
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.text.Bidi
import java.text.Normalizer
import java.util.Collections
import java.util.IdentityHashMap
import java.util.Locale
import java.util.zip.ZipOutputStream
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import processing.BinarizeOptions
import imaging.ImageProcessor as ImageProcessing
import app.data.repo.SortComparator
import app.ocr2.RecognizedWord as OcrWord
import uiutils.ToastUtils
import processing.WordDirectionComparator
import processing.WordIndexComparator
import session.ScanRecord
import pages.PageListViewModel as SessionState

object ScanUtils {

    /**
     * Builds a one-page A4 PDF from bitmap and writes it to outputUri. It returns outputUri on
     * success and null on a null bitmap or URI, a PDFBox init failure, a failed image preparation,
     * an output stream that cannot be opened, or any Exception while building. The image is fitted
     * and centered on the page, and the OCR words, given in the pixels of bitmap, become an
     * invisible text layer aligned with it. A quality below 100 embeds the image as JPEG; 100 or
     * more embeds it losslessly.
     */
    @JvmStatic
    fun createSearchablePdf(
        context: Context,
        bitmap: Bitmap?,
        ocrWords: List<OcrWord?>?,
        outputUri: Uri?,
        quality: Int,
        grayscale: Boolean,
        binarize: Boolean,
        dpi: Int,
        binarizationMode: Int
    ): Uri? {
        if (bitmap == null || outputUri == null) {
            return null
        }

        try {
            // PDFBox has to load its resources before any document or font is created, so a
            // failure here ends the call, because nothing after it could work.
            PDFBoxResourceLoader.init(context)
        } catch (e: Throwable) {
            Log.e("PdfCreator", "PDFBox init failed", e)
            return null
        }

        // Ensure OpenCV is initialized for binarization/grayscale
        try {
            // OpenCV init errors are ignored here. If OpenCV is unusable, prepareImageForOcr fails
            // or returns null further on, and that case is handled below.
            ImageProcessing.init(context)
        } catch (_: Throwable) {
        }

        // Declared outside the try so the finally block can recycle the prepared bitmap on every
        // exit, including the early returns inside the document block and any Error that escapes
        // the catch.
        var processed: Bitmap? = null
        try {
            // RTL detection runs only when binarizing, because the flag feeds only the binarizer
            // options inside prepareImageForOcr.
            val hasRtl = binarize && anyRtlText(ocrWords)
            val prepared = prepareImageForOcr(
                bitmap,
                grayscale,
                binarize,
                dpi,
                binarizationMode,
                hasRtl
            )
            processed = prepared
            if (prepared == null) {
                Log.e("PdfCreator", "Image preparation via OpenCV failed")
                return null
            }

            // use closes the document on every exit, including the null returns from inside the
            // block.
            PDDocument().use { document ->
                try {
                    // Lower PDF version for broader compatibility
                    document.getDocument()
                        .setVersion(1.5f)
                } catch (_: Throwable) {
                }
                document.getDocumentInformation()
                    .setCreator("MakeACopy")
                document.getDocumentInformation()
                    .setProducer("MakeACopy")

                // A4 in PDF points is about 595.3 by 841.9. All five page boxes are set to this
                // same rectangle, and failures while setting them are ignored because the page
                // already has this size from its constructor.
                val pageSize = PDRectangle.A4
                val pageWidth = pageSize.getWidth()
                val pageHeight = pageSize.getHeight()
                val page = PDPage(pageSize)
                try {
                    page.setMediaBox(pageSize)
                    page.setCropBox(pageSize)
                    page.setBleedBox(pageSize)
                    page.setTrimBox(pageSize)
                    page.setArtBox(pageSize)
                } catch (_: Throwable) {
                }
                document.addPage(page)

                // Uniform fit scale from image pixels to points, taken from the tighter axis so
                // the whole image fits. Example: a 2481x3507 image gives min(595.3/2481,
                // 841.9/3507) ≈ min(0.2399, 0.2401) = 0.2399. The image then spans about
                // 595.3x841.4 points, with x = 0 and y ≈ 0.25 centering it vertically.
                val scale = min(pageWidth / prepared.getWidth(), pageHeight / prepared.getHeight())
                val scaledWidth = prepared.getWidth() * scale
                val scaledHeight = prepared.getHeight() * scale
                val x = (pageWidth - scaledWidth) / 2.0f
                val y = (pageHeight - scaledHeight) / 2.0f

                // Create image from the processed Bitmap
                val normQuality = max(0.0f, min(1.0f, quality / 100f))
                // Quality 85 gives a JPEG at 0.85, and a negative quality clamps to 0. Values of
                // 100 and above take the lossless branch, so normQuality matters only for JPEG,
                // where it is always below 1.
                val pdImage: PDImageXObject =
                    if (quality < 100) {
                        JPEGFactory.createFromImage(document, prepared, normQuality)
                    } else {
                        LosslessFactory.createFromImage(document, prepared)
                    }

                // Load fallback fonts for multi-lingual text rendering
                val fallbackFonts = loadFallbackFonts(document, context)

                // The image is drawn first and the text afterwards, both in this one content
                // stream for the page.
                PDPageContentStream(document, page).use { contentStream ->
                    // Draw image first
                    contentStream.drawImage(pdImage, x, y, scaledWidth, scaledHeight)

                    if (ocrWords != null && ocrWords.isNotEmpty()) {
                        contentStream.saveGraphicsState()
                        // After this transform, one user-space unit equals one pixel of the
                        // prepared image, with the origin at the image's lower-left corner on the
                        // page, so drawOcrText can work in pixel units. The save and restore pair
                        // keeps the transform from reaching past the text.
                        contentStream.transform(Matrix(scale, 0f, 0f, scale, x, y))
                        // Transform OCR word coordinates from original bitmap space to processed image space
                        val transformedOcrWords: List<OcrWord?> =
                            if (bitmap.getWidth() == prepared.getWidth() && bitmap.getHeight() == prepared.getHeight()) {
                                // When the sizes match, the OCR coordinates are already in
                                // prepared-image pixels, so the list is passed on unchanged, null
                                // entries included; drawOcrText drops those entries.
                                ocrWords
                            } else {
                                // Per-axis ratio from original to prepared pixels; for example, a
                                // 4000 px wide bitmap prepared to 2481 px gives 0.620. Each word
                                // is scaled and then clamped to the prepared bounds. On this
                                // branch a null entry makes !! throw, and the outer catch turns
                                // that into a null result.
                                val scaleXFactor =
                                    prepared.getWidth()
                                        .toFloat() / bitmap.getWidth()
                                val scaleYFactor =
                                    prepared.getHeight()
                                        .toFloat() / bitmap.getHeight()
                                val mapped = ArrayList<OcrWord?>(ocrWords.size)
                                for (word in ocrWords) {
                                    mapped.add(
                                        word!!
                                            .scaled(scaleXFactor, scaleYFactor)
                                            .clampedTo(
                                                prepared.getWidth(),
                                                prepared.getHeight()
                                            )
                                    )
                                }
                                mapped
                            }
                        drawOcrText(
                            contentStream,
                            transformedOcrWords,
                            fallbackFonts,
                            prepared.getWidth(),
                            prepared.getHeight()
                        )
                        contentStream.restoreGraphicsState()
                    }
                }

                // Write the document to the output stream
                val outputStream = context.getContentResolver().openOutputStream(outputUri)
                // The document is saved only after the content stream above has closed. A null
                // stream from the resolver returns null, and nothing is written.
                if (outputStream == null) {
                    Log.e("PdfCreator", "createSearchablePdf: openOutputStream returned null")
                    return null
                }
                outputStream.use { document.save(it) }
            }
            return outputUri
        } catch (e: Exception) {
            Log.e("PdfCreator", "Error creating PDF", e)
            return null
        } finally {
            val toRecycle = processed
            // prepareImageForOcr can hand back the caller's bitmap itself, so only a distinct
            // bitmap is recycled and the caller's input stays usable.
            if (toRecycle != null && toRecycle !== bitmap) {
                try {
                    toRecycle.recycle()
                } catch (_: Throwable) {
                }
            }
        }
    }

    /**
     * Multi-page variant that adds one A4 page per non-null bitmap, in order, using
     * ocrWordsPerPage[i] as the text layer of bitmap i. A null bitmap adds no page but still
     * counts toward progress. A missing OCR list, either null or with an index past the end,
     * leaves that page image-only. Any page failure returns null for the whole export and nothing
     * is written; if every bitmap is null, a document with no pages is saved.
     */
    @JvmStatic
    fun createMultiPagePdf(
        context: Context,
        bitmaps: ArrayList<Bitmap?>,
        ocrWordsPerPage: ArrayList<List<OcrWord?>?>,
        outputUri: Uri?,
        quality: Int,
        grayscale: Boolean,
        binarize: Boolean,
        dpi: Int,
        exportCallback: ExportCallback,
        binarizationMode: Int
    ): Uri? {
        val fragment: ExportFragment = exportCallback.fragment
        if (bitmaps.isEmpty() || outputUri == null) {
            return null
        }

        try {
            PDFBoxResourceLoader.init(context)
        } catch (e: Throwable) {
            Log.e("PdfCreator", "PDFBox init failed", e)
            return null
        }

        // Ensure OpenCV is initialized for binarization/grayscale
        try {
            ImageProcessing.init(context)
        } catch (_: Throwable) {
        }

        // The document is created outside use so that a construction failure can return before the
        // version call. From the use block on, the document is closed on every path.
        val document: PDDocument
        try {
            document = PDDocument()
        } catch (e: Exception) {
            Log.e("PdfCreator", "Error creating multi-page PDF", e)
            return null
        }

        try {
            document.getDocument()
                .setVersion(1.5f)
        } catch (_: Throwable) {
        }

        try {
            document.use {
                document.getDocumentInformation()
                    .setCreator("MakeACopy")
                document.getDocumentInformation()
                    .setProducer("MakeACopy")

                val pageSize = PDRectangle.A4
                val pageWidth = pageSize.getWidth()
                val pageHeight = pageSize.getHeight()
                // The fonts are loaded once per document and shared by all pages.
                val fallbackFonts = loadFallbackFonts(document, context)

                val totalPages = bitmaps.size
                var i = 0
                while (i < bitmaps.size) {
                    val bmp = bitmaps[i]
                    if (bmp != null) {
                        var processed: Bitmap? = null
                        try {
                            // Both the RTL check and the text layer read this same per-page entry.
                            // A list shorter than bitmaps yields null for the later pages.
                            val pageWords = if (i < ocrWordsPerPage.size) ocrWordsPerPage[i] else null
                            val hasRtl = binarize && anyRtlText(pageWords)
                            val prepared = prepareImageForOcr(
                                bmp,
                                grayscale,
                                binarize,
                                dpi,
                                binarizationMode,
                                hasRtl
                            )
                            processed = prepared
                            if (prepared == null) {
                                Log.e("PdfCreator", "Image preparation via OpenCV failed for page ${i + 1}")
                                // A failed preparation aborts the entire document, not just this
                                // page. The finally below still recycles, and use closes the
                                // document.
                                return null
                            }

                            val page = PDPage(pageSize)
                            try {
                                page.setMediaBox(pageSize)
                                page.setCropBox(pageSize)
                                page.setBleedBox(pageSize)
                                page.setTrimBox(pageSize)
                                page.setArtBox(pageSize)
                            } catch (_: Throwable) {
                            }
                            document.addPage(page)

                            // Each page computes its own fit and centering from its own prepared
                            // size, so pages of different sizes are each fitted to A4 separately.
                            val scale = min(pageWidth / prepared.getWidth(), pageHeight / prepared.getHeight())
                            val scaledWidth = prepared.getWidth() * scale
                            val scaledHeight = prepared.getHeight() * scale
                            val x = (pageWidth - scaledWidth) / 2.0f
                            val y = (pageHeight - scaledHeight) / 2.0f

                            val normQuality = max(0.0f, min(1.0f, quality / 100f))
                            val pdImage: PDImageXObject =
                                if (quality < 100) {
                                    JPEGFactory.createFromImage(document, prepared, normQuality)
                                } else {
                                    LosslessFactory.createFromImage(document, prepared)
                                }

                            PDPageContentStream(document, page).use { contentStream ->
                                contentStream.drawImage(pdImage, x, y, scaledWidth, scaledHeight)
                                var currentOcrWords = if (i < ocrWordsPerPage.size) ocrWordsPerPage[i] else null
                                if (currentOcrWords != null && currentOcrWords.isNotEmpty()) {
                                    contentStream.saveGraphicsState()
                                    contentStream.transform(Matrix(scale, 0f, 0f, scale, x, y))
                                    // OCR boxes are rescaled only when preparation changed the
                                    // size. A null word on this branch throws and aborts the
                                    // export.
                                    if (bmp.getWidth() != prepared.getWidth() || bmp.getHeight() != prepared.getHeight()) {
                                        val sx =
                                            prepared.getWidth()
                                                .toFloat() / bmp.getWidth()
                                        val sy =
                                            prepared.getHeight()
                                                .toFloat() / bmp.getHeight()
                                        val mapped = ArrayList<OcrWord?>(currentOcrWords.size)
                                        for (word in currentOcrWords) {
                                            mapped.add(
                                                word!!
                                                    .scaled(sx, sy)
                                                    .clampedTo(
                                                        prepared.getWidth(),
                                                        prepared.getHeight()
                                                    )
                                            )
                                        }
                                        currentOcrWords = mapped
                                    }
                                    drawOcrText(
                                        contentStream,
                                        currentOcrWords,
                                        fallbackFonts,
                                        prepared.getWidth(),
                                        prepared.getHeight()
                                    )
                                    contentStream.restoreGraphicsState()
                                }
                            }

                            // Report progress: completed page count and total pages
                            try {
                                // Progress counts the bitmaps handled so far, starting at 1; after
                                // the third of ten bitmaps it reports 3 of 10. Reporting goes
                                // through runOnMainThread, and its failures are ignored so they
                                // cannot abort the export.
                                fragment.runOnMainThread(ExportProgressTask(fragment, i + 1, totalPages, 0))
                            } catch (_: Throwable) {
                            }
                        } catch (e: Exception) {
                            Log.e("PdfCreator", "Error rendering page ${i + 1}", e)
                            return null
                        } finally {
                            val toRecycle = processed
                            // The caller's bitmap is never recycled here; only a copy made by
                            // prepareImageForOcr is.
                            if (toRecycle != null && toRecycle !== bmp) {
                                try {
                                    toRecycle.recycle()
                                } catch (_: Throwable) {
                                }
                            }
                        }
                    } else {
                        // A skipped null bitmap still advances progress, so the reported count
                        // reaches totalPages.
                        try {
                            fragment.runOnMainThread(ExportProgressTask(fragment, i + 1, totalPages, 0))
                        } catch (_: Throwable) {
                        }
                    }
                    i++
                }

                // Saving happens only after every page has been built; a null stream returns null
                // with nothing written.
                val outputStream = context.getContentResolver().openOutputStream(outputUri)
                if (outputStream == null) {
                    Log.e("PdfCreator", "createSearchablePdf(multi): openOutputStream returned null")
                    return null
                }
                outputStream.use { document.save(it) }
            }
            return outputUri
        } catch (e: Exception) {
            Log.e("PdfCreator", "Error creating multi-page PDF", e)
            return null
        }
    }

    /**
     * Shrinks a bitmap so that neither side exceeds 4096 px and its ARGB_8888 size estimate stays
     * within 100 MiB, keeping the aspect ratio; otherwise it returns src itself. Each limit yields
     * a scale, and the smaller one wins. Example: 6000x4000 estimates 96,000,000 bytes, which is
     * under 104,857,600, so only dimScale = min(4096/6000, 4096/4000) ≈ 0.6827 applies, giving
     * 4096x2731. A zero or negative size returns src.
     */
    @JvmStatic
    fun downscaleBitmap(src: Bitmap?): Bitmap? {
        if (src == null) return null
        val w = src.getWidth()
        val h = src.getHeight()
        if (w <= 0 || h <= 0) return src
        val bytesEstimate = src.getWidth()
            .toLong() * src.getHeight() * 4L // ARGB_8888
        val needDim = w > 4096 || h > 4096
        val needMem = bytesEstimate > 100L * 1024 * 1024 // > 100 MB
        if (!needDim && !needMem) return src
        val dimScale = if (needDim) {
            val maxSide = 4096f
            min(maxSide / w, maxSide / h)
        } else 1f
        val memScale = if (needMem) {
            // Memory grows with the square of the side length, so the byte ratio is square-rooted.
            // Example: 5000x6000 estimates 120,000,000 bytes, giving sqrt(104857600/120000000) ≈
            // 0.935, but its dimScale of about 0.683 is smaller and wins. max(1.0) keeps the
            // divisor positive.
            sqrt(100L * 1024 * 1024 / max(1.0, bytesEstimate.toDouble())).toFloat()
        } else 1f
        val scale = min(dimScale, memScale)
        if (scale >= 1.0f) return src
        val outW = max(1, Math.round(w * scale))
        val outH = max(1, Math.round(h * scale))
        // Skip if no effective change
        if (outW == w && outH == h) return src
        // src is not recycled here, so when a scaled copy is returned, the caller owns both
        // bitmaps.
        return Bitmap.createScaledBitmap(src, outW, outH, true) ?: src
    }

    // JPEG compression quality used for exports
    private const val JPEG_QUALITY = 85

    /**
     * Exports a bitmap as a JPEG file to the given URI.
     *
     * @param context the Android [Context] used to resolve the content provider URI
     * @param bitmap the bitmap to export
     * @param params the JPEG export parameters including the filter mode
     * @param outputUri the target URI
     * @return the output URI on success, or `null` if the export failed
     */
    @JvmStatic
    fun exportJpeg(
        context: Context?,
        bitmap: Bitmap,
        params: JpegExportOptions,
        outputUri: Uri
    ): Uri? {
        // bitmap and outputUri have non-null types, so context is the only argument checked here.
        if (context == null) {
            Log.e("JpegExporter", "export: invalid arguments (context/bitmap/uri)")
            return null
        }
        // This check compares the raw params.mode value with 1. The filter switch below branches
        // on FilterModes.filterFor(params.mode) instead.
        val noFilter = params.mode == 1
        val srcW = bitmap.getWidth()
        val srcH = bitmap.getHeight()

        // maxEdge caps the longer side at 4096, and doScale is true only when the source is
        // larger. Example: 3000x5000 gives srcMax 5000, maxEdge 4096 and scale 0.8192, so the
        // targets are 2458x4096, rounded down to multiples of 8 as 2456x4096. A 0x0 bitmap gives
        // maxEdge 0 and no scaling.
        val srcMax = max(srcW, srcH)
        val maxEdge = min(srcMax, 4096)
        val doScale = maxEdge > 0 && maxEdge < srcMax

        // Fast path: no filter and no scaling
        if (!doScale && noFilter) {
            // The original bitmap is compressed as is at quality 85, without going through OpenCV.
            return compressToUri(context, bitmap, JPEG_QUALITY, outputUri)
        }
        // Scale-only (no filter): avoid OpenCV
        if (doScale && noFilter) {
            val scale = maxEdge.toDouble() / srcMax
            val targetW = Math.round(srcW * scale).toInt()
            val targetH = Math.round(srcH * scale).toInt()
            // The floor of 8 keeps very small targets above zero; for example, a target of 5
            // rounds down to 0 and becomes 8.
            val alignedW = max(8, roundDownTo8(targetW))
            val alignedH = max(8, roundDownTo8(targetH))
            // OutOfMemoryError is an Error, not an Exception, so it is caught separately to turn
            // it into a null result as well.
            return try {
                val scaledBitmap = Bitmap.createScaledBitmap(bitmap, alignedW, alignedH, true)
                compressToUri(context, scaledBitmap, JPEG_QUALITY, outputUri)
            } catch (oom: OutOfMemoryError) {
                Log.e(
                    "JpegExporter",
                    "export: OOM during Bitmap scaling",
                    oom
                )
                null
            } catch (ex: Exception) {
                Log.e(
                    "JpegExporter",
                    "export: error during Bitmap scaling",
                    ex
                )
                null
            }
        }

        // From here on: filter enabled (and/or scaling). Ensure OpenCV is initialized.
        try {
            // OpenCV is initialized once, checked through its flag. If init fails, the failure is
            // only logged; the Mat calls below may then throw, and the catch blocks map that to
            // null.
            if (!ImageProcessing.initialized) {
                ImageProcessing.init(context.getApplicationContext())
            }
        } catch (e: Throwable) {
            Log.w("JpegExporter", "export: OpenCV init failed or not available", e)
        }
        // All three Mats are released in finally. baseFilter only refers to src or resized, so it
        // needs no release of its own.
        val src = Mat()
        val work = Mat()
        val resized = Mat()
        try {
            // 1) Bitmap -> Mat (RGBA)
            Utils.bitmapToMat(bitmap, src)

            // 2) Optional scale for target edge
            var baseFilter: Mat = src
            if (doScale) {
                val scale = maxEdge.toDouble() / srcMax
                val targetW = Math.round(srcW * scale).toInt()
                val targetH = Math.round(srcH * scale).toInt()
                val alignedW = roundDownTo8(targetW)
                val alignedH = roundDownTo8(targetH)
                val dstW = max(8, alignedW)
                val dstH = max(8, alignedH)
                val dsize = Size(dstW.toDouble(), dstH.toDouble())
                // INTER_AREA averages the covered source pixels, which suits shrinking an image.
                Imgproc.resize(src, resized, dsize, 0.0, 0.0, Imgproc.INTER_AREA)
                baseFilter = resized
            }

            // 3) Drop alpha; JPEG has none
            Imgproc.cvtColor(baseFilter, work, Imgproc.COLOR_RGBA2BGR)

            // 4) Apply chosen filter mode
            when (FilterModes.filterFor(params.mode)) {
                // Every branch leaves work as a 4-channel Mat for the final matToBitmap. Where a
                // branch ends with GRAY2BGRA, all color channels are equal, so reading the result
                // as RGBA gives the same pixels.
                1 -> {
                    ImageProcessing.enhance(work)
                    Imgproc.cvtColor(work, work, Imgproc.COLOR_BGR2RGBA)
                }

                // binarizeMat takes BGR and writes BGR back, so the result is made gray and then
                // expanded to 4 channels.
                2 -> {
                    binarizeMat(work)
                    Imgproc.cvtColor(work, work, Imgproc.COLOR_BGR2GRAY)
                    Imgproc.cvtColor(work, work, Imgproc.COLOR_GRAY2BGRA)
                }

                // work is switched to RGBA before the copy into the Bitmap, because
                // Utils.matToBitmap reads 4-channel data as RGBA. The Mat of the binarized Bitmap
                // is RGBA as well, hence RGBA2GRAY. The null fallback reverses the RGBA switch so
                // that binarizeMat gets BGR again.
                3 -> {
                    try {
                        val quickBmp = Bitmap.createBitmap(
                            work.cols(),
                            work.rows(),
                            Bitmap.Config.ARGB_8888
                        )
                        Imgproc.cvtColor(work, work, Imgproc.COLOR_BGR2RGBA)
                        Utils.matToBitmap(work, quickBmp)
                        val binarized = ImageProcessing.binarize(quickBmp, BinarizeOptions())
                        if (binarized != null) {
                            Utils.bitmapToMat(binarized, work)
                            Imgproc.cvtColor(work, work, Imgproc.COLOR_RGBA2GRAY)
                            Imgproc.cvtColor(work, work, Imgproc.COLOR_GRAY2BGRA)
                        } else {
                            // Fallback to classic block-local thresholding
                            Imgproc.cvtColor(work, work, Imgproc.COLOR_RGBA2BGR)
                            binarizeMat(work)
                            Imgproc.cvtColor(work, work, Imgproc.COLOR_BGR2GRAY)
                            Imgproc.cvtColor(work, work, Imgproc.COLOR_GRAY2BGRA)
                        }
                    } catch (_: Throwable) {
                        // Last resort: blurred global Otsu threshold
                        Imgproc.cvtColor(work, work, Imgproc.COLOR_BGR2GRAY)
                        // With a zero kernel size, OpenCV derives the Gaussian kernel from sigma
                        // 1.2. The 0.0 threshold is ignored because THRESH_OTSU picks the
                        // threshold from the histogram.
                        Imgproc.GaussianBlur(work, work, Size(0.0, 0.0), 1.2)
                        Imgproc.threshold(work, work, 0.0, 255.0, Imgproc.THRESH_BINARY + Imgproc.THRESH_OTSU)
                        Imgproc.cvtColor(work, work, Imgproc.COLOR_GRAY2BGRA)
                    }
                }

                // The chain runs magicColor, then the Bitmap binarizer if that returns null, then
                // binarizeMat; a throw at any point lands in the blurred Otsu threshold. Every
                // outcome is converted to gray, including the magicColor result.
                4 -> {
                    try {
                        val tmpBmp = Bitmap.createBitmap(work.cols(), work.rows(), Bitmap.Config.ARGB_8888)
                        Imgproc.cvtColor(work, work, Imgproc.COLOR_BGR2RGBA)
                        Utils.matToBitmap(work, tmpBmp)
                        val magicBmp = ImageProcessing.magicColor(tmpBmp, false)
                        if (magicBmp != null) {
                            Utils.bitmapToMat(magicBmp, work)
                            Imgproc.cvtColor(work, work, Imgproc.COLOR_RGBA2GRAY)
                            Imgproc.cvtColor(work, work, Imgproc.COLOR_GRAY2BGRA)
                        } else {
                            // Fallback: binarization
                            val binarized = ImageProcessing.binarize(tmpBmp, BinarizeOptions())
                            if (binarized != null) {
                                Utils.bitmapToMat(binarized, work)
                                Imgproc.cvtColor(work, work, Imgproc.COLOR_RGBA2GRAY)
                                Imgproc.cvtColor(work, work, Imgproc.COLOR_GRAY2BGRA)
                            } else {
                                // Final fallback: classic block-local thresholding
                                Imgproc.cvtColor(work, work, Imgproc.COLOR_RGBA2BGR)
                                binarizeMat(work)
                                Imgproc.cvtColor(work, work, Imgproc.COLOR_BGR2GRAY)
                                Imgproc.cvtColor(work, work, Imgproc.COLOR_GRAY2BGRA)
                            }
                        }
                    } catch (_: Throwable) {
                        Imgproc.cvtColor(work, work, Imgproc.COLOR_BGR2GRAY)
                        Imgproc.GaussianBlur(work, work, Size(0.0, 0.0), 1.2)
                        Imgproc.threshold(work, work, 0.0, 255.0, Imgproc.THRESH_BINARY + Imgproc.THRESH_OTSU)
                        Imgproc.cvtColor(work, work, Imgproc.COLOR_GRAY2BGRA)
                    }
                }

                else -> {
                    // Any other filter value only restores RGBA, so the image is written
                    // unfiltered, though possibly scaled.
                    Imgproc.cvtColor(work, work, Imgproc.COLOR_BGR2RGBA)
                }
            }

            // 5) Mat -> Bitmap and compress to target Uri
            val outBmp = Bitmap.createBitmap(
                work.cols(),
                work.rows(),
                Bitmap.Config.ARGB_8888
            )
            Utils.matToBitmap(work, outBmp)
            // This checks the raw params.mode, not the result of filterFor: mode 3 writes at
            // quality 55 instead of 85, and compressToUri clamps the value again.
            val quality =
                if (params.mode == 3) {
                    clampQuality(55)
                } else JPEG_QUALITY
            return compressToUri(context, outBmp, quality, outputUri)
        } catch (oom: OutOfMemoryError) {
            Log.e("JpegExporter", "export: OutOfMemoryError during processing", oom)
            return null
        } catch (ex: Exception) {
            Log.e("JpegExporter", "export: error during processing", ex)
            return null
        } finally {
            try {
                src.release()
            } catch (_: Throwable) {
            }
            try {
                work.release()
            } catch (_: Throwable) {
            }
            try {
                resized.release()
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Generates a JPEG for the given bitmap and params and writes the bytes
     * into the provided ZipOutputStream. Returns true on success.
     */
    @JvmStatic
    fun exportJpegToStream(
        context: Context?,
        bitmap: Bitmap?,
        params: JpegExportOptions,
        zipOut: ZipOutputStream
    ): Boolean {
        // Writes the JPEG bytes straight into zipOut. It opens no zip entry and neither closes nor
        // flushes the stream, so entry handling stays with the caller. It returns the result of
        // Bitmap.compress, or false on a null argument or any Throwable, including
        // OutOfMemoryError. The scaling and filter steps match exportJpeg.
        if (context == null || bitmap == null) {
            Log.e("JpegExporter", "exportToStream: invalid arguments")
            return false
        }

        val noFilter = params.mode == 1
        val srcW = bitmap.getWidth()
        val srcH = bitmap.getHeight()
        val srcMax = max(srcW, srcH)
        val maxEdge = min(srcMax, 4096)
        val doScale = maxEdge > 0 && maxEdge < srcMax

        // Fast path: no filter and no scaling -> direct compress to stream
        if (!doScale && noFilter) {
            // Fast path: the original bitmap is compressed directly at quality 85 with no copy.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, clampQuality(JPEG_QUALITY), zipOut)
        }

        // If scaling but no filter -> scale via Bitmap
        if (doScale && noFilter) {
            val scale = maxEdge.toDouble() / srcMax
            val targetW = Math.round(srcW * scale).toInt()
            val targetH = Math.round(srcH * scale).toInt()
            val alignedW = max(8, roundDownTo8(targetW))
            val alignedH = max(8, roundDownTo8(targetH))
            return try {
                val scaled = Bitmap.createScaledBitmap(bitmap, alignedW, alignedH, true)
                // The scaled copy is not recycled here.
                scaled.compress(Bitmap.CompressFormat.JPEG, clampQuality(JPEG_QUALITY), zipOut)
            } catch (t: Throwable) {
                Log.e("JpegExporter", "exportToStream: error during scaling", t)
                false
            }
        }

        // From here on: filter enabled (and/or scaling). Ensure OpenCV init.
        try {
            if (!ImageProcessing.initialized) {
                ImageProcessing.init(context.getApplicationContext())
            }
        } catch (e: Throwable) {
            Log.w("JpegExporter", "exportToStream: OpenCV init failed or not available", e)
        }

        val src = Mat()
        val work = Mat()
        val resized = Mat()
        // The value of the try expression, which is the compress result or false, is returned
        // after finally has released the Mats.
        return try {
            // 1) Bitmap -> Mat (RGBA)
            Utils.bitmapToMat(bitmap, src)

            // 2) Optional scale for target edge
            var baseFilter: Mat = src
            if (doScale) {
                val scale = maxEdge.toDouble() / srcMax
                val targetW = Math.round(srcW * scale).toInt()
                val targetH = Math.round(srcH * scale).toInt()
                val alignedW = roundDownTo8(targetW)
                val alignedH = roundDownTo8(targetH)
                val dstW = max(8, alignedW)
                val dstH = max(8, alignedH)
                val dsize = Size(dstW.toDouble(), dstH.toDouble())
                Imgproc.resize(src, resized, dsize, 0.0, 0.0, Imgproc.INTER_AREA)
                baseFilter = resized
            }

            // 3) Drop alpha
            Imgproc.cvtColor(baseFilter, work, Imgproc.COLOR_RGBA2BGR)

            // 4) Apply filter mode
            when (FilterModes.filterFor(params.mode)) {
                1 -> {
                    ImageProcessing.enhance(work)
                    Imgproc.cvtColor(work, work, Imgproc.COLOR_BGR2RGBA)
                }

                2 -> {
                    binarizeMat(work)
                    Imgproc.cvtColor(work, work, Imgproc.COLOR_BGR2GRAY)
                    Imgproc.cvtColor(work, work, Imgproc.COLOR_GRAY2BGRA)
                }

                3 -> {
                    try {
                        val quickBmp = Bitmap.createBitmap(
                            work.cols(),
                            work.rows(),
                            Bitmap.Config.ARGB_8888
                        )
                        Imgproc.cvtColor(work, work, Imgproc.COLOR_BGR2RGBA)
                        Utils.matToBitmap(work, quickBmp)
                        val binarized = ImageProcessing.binarize(quickBmp, BinarizeOptions())
                        if (binarized != null) {
                            Utils.bitmapToMat(binarized, work)
                            Imgproc.cvtColor(work, work, Imgproc.COLOR_RGBA2GRAY)
                            Imgproc.cvtColor(work, work, Imgproc.COLOR_GRAY2BGRA)
                        } else {
                            Imgproc.cvtColor(work, work, Imgproc.COLOR_RGBA2BGR)
                            binarizeMat(work)
                            Imgproc.cvtColor(work, work, Imgproc.COLOR_BGR2GRAY)
                            Imgproc.cvtColor(work, work, Imgproc.COLOR_GRAY2BGRA)
                        }
                    } catch (_: Throwable) {
                        Imgproc.cvtColor(work, work, Imgproc.COLOR_BGR2GRAY)
                        Imgproc.GaussianBlur(work, work, Size(0.0, 0.0), 1.2)
                        Imgproc.threshold(work, work, 0.0, 255.0, Imgproc.THRESH_BINARY + Imgproc.THRESH_OTSU)
                        Imgproc.cvtColor(work, work, Imgproc.COLOR_GRAY2BGRA)
                    }
                }

                4 -> {
                    try {
                        val tmpBmp = Bitmap.createBitmap(work.cols(), work.rows(), Bitmap.Config.ARGB_8888)
                        Imgproc.cvtColor(work, work, Imgproc.COLOR_BGR2RGBA)
                        Utils.matToBitmap(work, tmpBmp)
                        val magicBmp = ImageProcessing.magicColor(tmpBmp, false)
                        if (magicBmp != null) {
                            Utils.bitmapToMat(magicBmp, work)
                            Imgproc.cvtColor(work, work, Imgproc.COLOR_RGBA2GRAY)
                            Imgproc.cvtColor(work, work, Imgproc.COLOR_GRAY2BGRA)
                        } else {
                            // Fallback: binarization
                            val binarized = ImageProcessing.binarize(tmpBmp, BinarizeOptions())
                            if (binarized != null) {
                                Utils.bitmapToMat(binarized, work)
                                Imgproc.cvtColor(work, work, Imgproc.COLOR_RGBA2GRAY)
                                Imgproc.cvtColor(work, work, Imgproc.COLOR_GRAY2BGRA)
                            } else {
                                // Final fallback: classic block-local thresholding
                                Imgproc.cvtColor(work, work, Imgproc.COLOR_RGBA2BGR)
                                binarizeMat(work)
                                Imgproc.cvtColor(work, work, Imgproc.COLOR_BGR2GRAY)
                                Imgproc.cvtColor(work, work, Imgproc.COLOR_GRAY2BGRA)
                            }
                        }
                    } catch (_: Throwable) {
                        Imgproc.cvtColor(work, work, Imgproc.COLOR_BGR2GRAY)
                        Imgproc.GaussianBlur(work, work, Size(0.0, 0.0), 1.2)
                        Imgproc.threshold(work, work, 0.0, 255.0, Imgproc.THRESH_BINARY + Imgproc.THRESH_OTSU)
                        Imgproc.cvtColor(work, work, Imgproc.COLOR_GRAY2BGRA)
                    }
                }

                else -> {
                    Imgproc.cvtColor(work, work, Imgproc.COLOR_BGR2RGBA)
                }
            }

            // 5) Mat -> Bitmap and write compressed stream
            val outBmp = Bitmap.createBitmap(
                work.cols(),
                work.rows(),
                Bitmap.Config.ARGB_8888
            )
            Utils.matToBitmap(work, outBmp)
            val quality = if (params.mode == 3) clampQuality(55) else JPEG_QUALITY
            outBmp.compress(Bitmap.CompressFormat.JPEG, clampQuality(quality), zipOut)
        } catch (t: Throwable) {
            Log.e("JpegExporter", "exportToStream: error during processing", t)
            false
        } finally {
            try {
                src.release()
            } catch (_: Throwable) {
            }
            try {
                work.release()
            } catch (_: Throwable) {
            }
            try {
                resized.release()
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * A new array is built on each call and holds 21 codes. Every code that resolveOcrLanguage
     * derives from the locale appears in this list.
     */
    @JvmStatic
    fun tesseractLanguages(): Array<String> {
        return arrayOf(
            "eng", // English
            "deu", // German
            "fra", // French
            "ita", // Italian
            "spa", // Spanish
            "por", // Portuguese
            "nld", // Dutch
            "pol", // Polish
            "ces", // Czech
            "slk", // Slovak
            "hun", // Hungarian
            "ron", // Romanian
            "dan", // Danish
            "nor", // Norwegian
            "swe", // Swedish
            "rus", // Russian
            "tha", // Thai
            "fas", // Persian
            "ara", // Arabic
            "chi_sim", // Chinese Simplified
            "chi_tra" // Chinese Traditional
        )
    }

    /**
     * Only in night mode does this set the text of the positive, negative and neutral buttons to
     * white; in light mode the dialog is left unchanged. Buttons that getButton returns as null
     * are skipped, and every error is swallowed.
     */
    @JvmStatic
    fun tintDialogButtons(dialog: AlertDialog?, ctx: Context?) {
        try {
            if (dialog == null || ctx == null) return
            // Only UI_MODE_NIGHT_YES counts as dark, so an undefined night mode is treated as
            // light.
            val isDark = (ctx.getResources()
                .getConfiguration().uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES
            if (!isDark) return
            try {
                val whiteColor =
                    ContextCompat.getColor(
                        ctx,
                        android.R.color.white
                    )
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(whiteColor)
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(whiteColor)
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL)?.setTextColor(whiteColor)
            } catch (_: Exception) {
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Reads the public static boolean field b of FeatureFlags by reflection on each call. A
     * missing field, a field that is not boolean, or any other reflection failure yields false.
     */
    fun getFlagB(): Boolean {
        return try {
            FeatureFlags::class.java.getField("b").getBoolean(null)
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Same reflective read as getFlagB, for the field c, with false on any failure.
     */
    fun getFlagC(): Boolean {
        return try {
            FeatureFlags::class.java.getField("c").getBoolean(null)
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Same reflective read as getFlagB, for the field d, with false on any failure.
     */
    fun getFlagD(): Boolean {
        return try {
            FeatureFlags::class.java.getField("d").getBoolean(null)
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Determines whether a string contains predominantly right-to-left (RTL) characters.
     *
     * Counts RTL code points (RIGHT_TO_LEFT, RIGHT_TO_LEFT_ARABIC and the RTL embedding/override marks)
     * against LTR code points (LEFT_TO_RIGHT and the LTR embedding/override marks).
     *
     * @param text The text to evaluate; null or empty strings are treated as LTR.
     * @return True if more RTL characters than LTR characters are found, false otherwise.
     */
    fun isRtlDominant(text: String?): Boolean {
        // Neutral characters such as spaces, punctuation and digits count toward neither side. A
        // word of four Arabic letters and two digits gives rtl 4 and ltr 0 and returns true, while
        // a tie of one Hebrew and one Latin letter returns false.
        if (text.isNullOrEmpty()) return false
        var rtl = 0
        var ltr = 0
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            when (Character.getDirectionality(cp)) {
                Character.DIRECTIONALITY_RIGHT_TO_LEFT,
                Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC,
                Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING,
                Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE -> rtl++

                Character.DIRECTIONALITY_LEFT_TO_RIGHT,
                Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING,
                Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE -> ltr++
            }
            // The loop advances by code point, so a supplementary character made of two UTF-16
            // units is classified and counted once.
            i += Character.charCount(cp)
        }
        return rtl > ltr
    }

    /**
     * Same reflective read as getFlagB, for the field e, with false on any failure.
     */
    fun getFlagE(): Boolean {
        return try {
            FeatureFlags::class.java.getField("e").getBoolean(null)
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Loads the bundled fallback fonts for multi-lingual text rendering.
     * Falls back to the non-embedded Helvetica if none can be loaded.
     */
    fun loadFallbackFonts(
        document: PDDocument,
        context: Context
    ): ArrayList<PDFont> {
        // Font order matters, because showTextWithFallbackFonts uses the first font in the list
        // that encodes a character, so earlier fonts win for characters that several fonts cover.
        // Assets are not files on disk, so each one is copied to the cache and loaded from there.
        // A font that fails is logged and skipped, and the list keeps the order of the fonts that
        // did load.
        val fonts = ArrayList<PDFont>()
        val fontPaths = arrayOf(
            "fonts/NotoSans-Regular.ttf",
            "fonts/NotoSansThai-Regular.ttf",
            "fonts/NotoSansCJKsc-Regular.ttf",
            "fonts/NotoNaskhArabic-Regular.ttf",
            "fonts/NotoSansDevanagari-Regular.ttf"
        )

        for (path in fontPaths) {
            try {
                val file = copyAssetToCache(context, path)

                val ttf = PDType0Font.load(document, file)
                fonts.add(ttf)
            } catch (e: Exception) {
                Log.w(
                    "PdfCreator",
                    "Font not found: $path"
                )
                Log.w(
                    "PdfCreator",
                    "Exception: " + e.message
                )
            }
        }

        // Fallback if no fonts loaded
        if (fonts.isEmpty()) {
            // When nothing loaded, NotoSans is tried once more and then Helvetica, a standard font
            // that is referenced but not embedded. The returned list is therefore never empty,
            // which showTextWithFallbackFonts requires.
            try {
                fonts.add(
                    PDType0Font.load(
                        document,
                        copyAssetToCache(
                            context,
                            "fonts/NotoSans-Regular.ttf"
                        )
                    )
                )
            } catch (e: Exception) {
                Log.w("PdfCreator", "No embedded font found, falling back to Helvetica (not embedded)")
                fonts.add(PDType1Font.HELVETICA)
            }
        }
        return fonts
    }

    /**
     * Returns the scan's bitmap, loading it from the image or thumbnail file when it is
     * not in memory, and applies the stored rotation when required.
     */
    @JvmStatic
    fun loadScanBitmap(scan: ScanRecord, width: Int, height: Int): Bitmap? {
        // The in-memory bitmap is preferred. Otherwise the image file is decoded, sampled to about
        // width by height (at least 1x1), and the thumbnail file is tried if that gave null.
        // loadedFromFile records which source was used, because shouldRotate treats a decoded
        // "baked" image as already upright.
        var bitmap = scan.bitmap
        val loadedFromFile: Boolean
        if (bitmap == null) {
            try {
                val imagePath = scan.imagePath
                if (imagePath != null) {
                    bitmap = ImageUtils.decodeSampledBitmap(max(1, width), max(1, height), imagePath)
                }
                if (bitmap == null) {
                    val thumbPath = scan.thumbPath
                    if (thumbPath != null) {
                        bitmap = ImageUtils.decodeSampledBitmap(max(1, width), max(1, height), thumbPath)
                    }
                }
            } catch (_: Throwable) {
                // Any call in this block that can throw runs while bitmap is still null, so this
                // path always returns null.
                return bitmap
            }
            // With neither path set, this flag is true but bitmap stays null, and null is returned
            // below.
            loadedFromFile = true
        } else {
            loadedFromFile = false
        }
        if (bitmap != null) {
            var rotation = 0
            try {
                rotation = scan.rotationDegrees
            } catch (_: Throwable) {
            }
            var orientationMode: String? = null
            try {
                orientationMode = scan.orientationMode
            } catch (_: Throwable) {
            }
            var needsRotation = false
            try {
                // Rotation is applied only when shouldRotate returns true. Any failure leaves the bitmap
                // unrotated.
                needsRotation = shouldRotate(rotation, orientationMode, loadedFromFile)
            } catch (_: Throwable) {
            }
            if (!needsRotation) {
                return bitmap
            }
            try {
                // A failed rotation keeps the unrotated bitmap; rotateBitmap itself already
                // returns its input on failure.
                bitmap = rotateBitmap(bitmap, rotation)
            } catch (_: Throwable) {
            }
        }
        return bitmap
    }

    @JvmStatic
    fun rotateBitmap(bitmap: Bitmap, rotation: Int): Bitmap {
        var degrees = 0
        try {
            degrees = rotation % 360
            if (degrees < 0) {
                degrees += 360
            }
        } catch (_: Throwable) {
        }
        if (degrees != 0) {
            try {
                val matrix = android.graphics.Matrix()
                matrix.postRotate(degrees.toFloat())
                val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true)
                return rotated ?: bitmap
            } catch (_: Throwable) {
                return bitmap
            }
        }
        return bitmap
    }

    /**
     * Compute the median height of the bounding boxes of a list of OCR words.
     *
     * @param words list of words to analyze
     * @return the median height in pixels or 0f if the list is empty
     */
    fun medianLineHeight(words: List<OcrWord>): Float {
        // Example: heights [20, 10, 30, 12] sort to [10, 12, 20, 30], an even count, so the result
        // is (12 + 20) / 2 = 16. Heights [10, 12, 20] give the middle value, 12.
        val heights = ArrayList<Float>()
        for (w in words) heights.add(w.bounds().height())
        Collections.sort(heights)
        val n = heights.size
        if (n == 0) return 0f
        return if (n % 2 == 1) heights[n / 2]
        else ((heights[n / 2] + heights[n / 2 - 1]) / 2f)
    }

    /**
     * Draws OCR words onto the PDF content stream as invisible text, grouping words into lines
     * by vertical proximity and selecting fonts with fallback.
     */
    @Throws(IOException::class)
    fun drawOcrText(
        contentStream: PDPageContentStream,
        ocrWords: List<OcrWord?>,
        fallbackFonts: ArrayList<PDFont>,
        bitmapWidth: Int,
        bitmapHeight: Int
    ) {
        if (ocrWords.isEmpty()) return
        // Normalize and sanitize words (avoid NaN/Infinite and inverted rects)
        val words = ArrayList<OcrWord>(ocrWords.size)
        // Each word's rectangle is copied, cleaned and wrapped in a new OcrWord, so later steps
        // see only finite, ordered boxes inside the image, and the caller's rectangles are not
        // edited. Example: a box with left 120 and right 80 is swapped to 80..120, and a right
        // edge of NaN becomes 0. Boxes at most half a pixel wide or tall after clamping are
        // dropped.
        for (w in ocrWords) {
            if (w == null) continue
            val rect = RectF(w.bounds())
            if (!rect.left.isFinite()) rect.left = 0f
            if (!rect.top.isFinite()) rect.top = 0f
            if (!rect.right.isFinite()) rect.right = 0f
            if (!rect.bottom.isFinite()) rect.bottom = 0f
            if (rect.right < rect.left) {
                val t = rect.left; rect.left = rect.right; rect.right = t
            }
            if (rect.bottom < rect.top) {
                val t = rect.top; rect.top = rect.bottom; rect.bottom = t
            }
            // Clamp rect to the image area
            rect.left = clampFloat(rect.left, bitmapWidth.toFloat())
            rect.right = clampFloat(rect.right, bitmapWidth.toFloat())
            rect.top = clampFloat(rect.top, bitmapHeight.toFloat())
            rect.bottom = clampFloat(rect.bottom, bitmapHeight.toFloat())
            if (rect.width() <= 0.5f || rect.height() <= 0.5f) continue
            words.add(OcrWord(w.text, rect, w.confidence))
        }
        if (words.isEmpty()) return

        // The grouping tolerance is the median word height, at least 6 px. For example, with words
        // 40 px tall, a word joins a line when its center is within 40 px of that line's mean
        // center.
        val medianH = max(6f, medianLineHeight(words))
        // Stabilize initial order by original index
        val idIndex = IdentityHashMap<OcrWord, Int>()
        for (i in words.indices) idIndex[words[i]] = i
        words.sortWith(WordIndexComparator(0, idIndex))
        // Group words into lines by vertical center
        val lines = ArrayList<ArrayList<OcrWord>>()
        // Greedy grouping: each word joins the first existing line whose current mean center lies
        // within medianH, or else starts a new line. The mean is recomputed from all members each
        // time, so a line's reference point moves as it grows, and the result depends on the word
        // order set just above.
        for (word in words) {
            val centerY = (word.bounds().top + word.bounds().bottom) * 0.5f
            var placed = false
            for (line in lines) {
                if (line.isEmpty()) continue
                var sumY = 0f
                for (lineWord in line) sumY += (lineWord.bounds().top + lineWord.bounds().bottom) * 0.5f
                val meanY = sumY / line.size
                if (abs(centerY - meanY) <= medianH) {
                    line.add(word)
                    placed = true
                    break
                }
            }
            if (!placed) {
                val line = ArrayList<OcrWord>()
                line.add(word)
                lines.add(line)
            }
        }
        // Lines are reordered by SortComparator before drawing. Within each line,
        // WordDirectionComparator then orders the words using the line's RTL dominance and the
        // index map.
        lines.sortWith(SortComparator(1))

        for (line in lines) {
            if (line.isEmpty()) continue
            // Determine line RTL dominance via character-class counting
            var rtl = 0
            var ltr = 0
            // This uses the same counting as isRtlDominant, summed over the whole line, so one
            // short RTL word in a mostly Latin line does not change that line's word order.
            for (w in line) {
                val s = w.text ?: continue
                var k = 0
                while (k < s.length) {
                    val cp = s.codePointAt(k)
                    when (Character.getDirectionality(cp)) {
                        Character.DIRECTIONALITY_RIGHT_TO_LEFT,
                        Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC,
                        Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING,
                        Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE -> rtl++

                        Character.DIRECTIONALITY_LEFT_TO_RIGHT,
                        Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING,
                        Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE -> ltr++
                    }
                    k += Character.charCount(cp)
                }
            }
            val rtlDominant = rtl > ltr
            line.sortWith(WordDirectionComparator(rtlDominant, idIndex))

            // One font size per line, taken from its median word height. A median of 40 px gives
            // 28, and very small lines stay at 2.
            val fontSize = max(2f, medianLineHeight(line) * 0.7f)
            for (word in line) {
                val text = word.text
                // Remove non-printable control characters except allowed whitespace (\n, \r, \t)
                var sanitized = if (text == null) "" else text
                    .replace(
                        Regex("[\\p{Cntrl}&&[^\r\n\t]]"),
                        " "
                    )

                // Skip words that are empty or contain only whitespace
                if (sanitized.trim { it <= ' ' }.isEmpty()) continue

                // RTL text is reversed so that PDFBox, which lays glyphs left-to-right,
                // shows it in visual order.
                if (sanitized.isNotEmpty() && isRtlDominant(sanitized)) {
                    // A word is reversed only when three conditions hold: it is RTL-dominant, Bidi
                    // reports the whole word as one direction rather than mixed runs, and it
                    // contains a strong RTL letter. A word that mixes RTL letters with digits or
                    // Latin therefore stays in logical order. StringBuilder.reverse keeps
                    // surrogate pairs together.
                    var firstRtlIndex = -1
                    val bidi = Bidi(sanitized, Bidi.DIRECTION_DEFAULT_RIGHT_TO_LEFT)
                    if (bidi.isRightToLeft || bidi.isLeftToRight) {
                        var k = 0
                        while (k < sanitized.length) {
                            val cp = sanitized.codePointAt(k)
                            val dir = Character.getDirectionality(cp)
                            if ((dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT || dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) && firstRtlIndex < 0) {
                                firstRtlIndex = k
                            }
                            k += Character.charCount(cp)
                        }
                        if (firstRtlIndex >= 0) {
                            sanitized = StringBuilder(sanitized).reverse().toString()
                        }
                    }
                }

                // Newlines become spaces and the text is composed to NFC, after any reversal;
                // carriage returns and tabs remain.
                val normalized = Normalizer.normalize(sanitized.replace("\n", " "), Normalizer.Form.NFC)

                // Invisible text overlay
                val rect = word.bounds()
                // The baseline sits a quarter of the box height below the box's bottom edge in
                // image coordinates (y pointing down) and is then flipped for the y-up space set
                // by the caller's transform. Example: top 100 and bottom 140 on a 1000 px image
                // give pdfY = 10 + 140 = 150 and a y of 1000 - 150 = 850. Both coordinates are
                // clamped into the image.
                val pdfY = rect.height() * 0.25f + rect.bottom
                val safeX = clampFloat(rect.left, bitmapWidth.toFloat())
                val safeY = clampFloat(bitmapHeight.toFloat() - pdfY, bitmapHeight.toFloat())
                // Each word gets its own text object and an absolute text matrix, so its position
                // does not depend on the words before it. endText in finally keeps every beginText
                // paired.
                contentStream.beginText()
                try {
                    // Rendering mode NEITHER neither fills nor strokes the glyphs, so the text is
                    // invisible on the page but still present in the content.
                    contentStream.setRenderingMode(RenderingMode.NEITHER)
                    contentStream.setTextMatrix(
                        Matrix.getTranslateInstance(
                            safeX,
                            safeY
                        )
                    )
                    showTextWithFallbackFonts(
                        contentStream,
                        normalized,
                        fontSize,
                        fallbackFonts
                    )
                } finally {
                    contentStream.endText()
                }
            }
        }
    }

    /**
     * Persists the scan image, a thumbnail and optional OCR data into an app-local directory,
     * returns a record that references the persisted files and registers it in the scan registry.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun persistScan(
        context: Context?,
        src: ScanRecord,
        ocrText: String?,
        words: List<*>?
    ): ScanRecord {
        // Writes under filesDir/scans/<id>: page.jpg at quality 90 with the rotation baked in,
        // thumb.jpg of at most 240 px at quality 75, and optionally text.txt and words.json. A
        // missing context, id or bitmap throws IllegalArgumentException, and a failure writing
        // page.jpg propagates as an IOException. Failures while writing the thumbnail file, the
        // OCR files or the registry entry are swallowed.
        if (context == null) {
            throw IllegalArgumentException("Invalid arguments for persist")
        }
        val scanId = src.id ?: throw IllegalArgumentException("Invalid arguments for persist")
        val original = src.bitmap ?: throw IllegalArgumentException("Invalid arguments for persist")
        val baseDir = File(
            context.getFilesDir(),
            "scans/" + scanId
        )
        if (!baseDir.exists()) {
            // If the directory cannot be created, opening page.jpg below throws and the call
            // fails.
            baseDir.mkdirs()
        }

        // 1) Persist image, baking in the rotation
        var imgDeg = 0
        try {
            imgDeg = src.rotationDegrees
        } catch (_: Throwable) {
        }
        var bmpToPersist: Bitmap = original
        try {
            // The double modulo maps negative angles into range; for example, -90 becomes 270.
            val deg = (imgDeg % 360 + 360) % 360
            if (deg != 0 && !original.isRecycled) {
                val m = android.graphics.Matrix()
                m.postRotate(deg.toFloat())
                val rotated = Bitmap.createBitmap(
                    original,
                    0,
                    0,
                    original.getWidth(),
                    original.getHeight(),
                    m,
                    true
                )
                if (rotated != null) bmpToPersist = rotated
            }
        } catch (_: Throwable) {
            bmpToPersist = original
        }
        val pageFile = File(baseDir, "page.jpg")
        FileOutputStream(pageFile).use { out ->
            bmpToPersist.compress(
                Bitmap.CompressFormat.JPEG,
                90,
                out
            )
            out.flush()
        }

        // 2) Thumbnail (max 240px)
        val w = bmpToPersist.getWidth()
        // w and h are the rotated size, and the record stores them. Example: a rotated page of
        // 2481x3507 gives a scale of 240/3507 ≈ 0.0684 and a 170x240 thumbnail, while images
        // already within 240 px keep their size.
        val h = bmpToPersist.getHeight()
        val maxSide = 240
        val scale = if (max(w, h) > maxSide) maxSide.toFloat() / max(w, h) else 1f
        val thumb = Bitmap.createScaledBitmap(
            bmpToPersist,
            max(1, Math.round(w * scale)),
            max(1, Math.round(h * scale)),
            true
        )
        val thumbFile = File(baseDir, "thumb.jpg")
        try {
            FileOutputStream(thumbFile).use { out ->
                thumb.compress(
                    Bitmap.CompressFormat.JPEG,
                    75,
                    out
                )
                out.flush()
            }
        } catch (_: Throwable) {
        }

        // Release the rotated copy
        if (bmpToPersist !== original) {
            // The rotated copy is recycled only after the thumbnail has been made from it, and the
            // caller's original bitmap is kept.
            try {
                bmpToPersist.recycle()
            } catch (_: Throwable) {
            }
        }

        // 3) Persist OCR data; failures here are ignored
        var ocrPath: String? = null
        // When both text and words are given, words.json wins: ocrPath and ocrFormat end up as the
        // words file and "words_json". If writing words.json throws, the stream is closed, the
        // error reaches the outer catch, and the text.txt values set earlier remain.
        var ocrFormat: String? = null
        try {
            if (ocrText != null && ocrText.isNotEmpty()) {
                val textFile = File(baseDir, "text.txt")
                FileOutputStream(textFile).use { out ->
                    out.write(ocrText.toByteArray(StandardCharsets.UTF_8))
                    out.flush()
                    ocrPath = textFile.absolutePath
                    ocrFormat = "plain"
                }
            }

            if (!words.isNullOrEmpty()) {
                val wordsFile = File(baseDir, "words.json")
                val out = FileOutputStream(wordsFile)
                try {
                    out.write(wordsToJson(words).toByteArray(StandardCharsets.UTF_8))
                    out.flush()
                    ocrPath = wordsFile.absolutePath
                } catch (e: Throwable) {
                    try {
                        out.close()
                    } catch (closeError: Throwable) {
                        e.addSuppressed(closeError)
                    }
                    throw e
                }
                try {
                    out.close()
                } catch (_: Throwable) {
                }
                ocrFormat = "words_json"
            }
        } catch (_: Throwable) {
        }

        // The record points at the persisted files and stores rotation 0 because page.jpg already
        // carries the rotation. It keeps no bitmap and is marked "baked" with version 2, which
        // loadScanBitmap and shouldRotate read as an upright file.
        val result = ScanRecord(
            scanId,
            pageFile.absolutePath,
            0,
            ocrPath,
            ocrFormat,
            thumbFile.absolutePath,
            src.createdAt, w, h,
            null,
            2,
            "baked"
        )
        try {
            // A registry failure is only logged, and the record is still returned.
            ScanRegistry.getInstance(context)
                .insert(result)
        } catch (e: Exception) {
            Log.w(
                "ScanPersister",
                "Registry insert failed",
                e
            )
        }
        return result
    }

    /**
     * Applies a Black&White-like binarization to the given OpenCV Mat in-place.
     * Uses the Bitmap-based binarization first and falls back to a global Otsu threshold.
     */
    @JvmStatic
    fun binarizeMat(work: Mat) {
        // The Mat named gray actually holds RGBA here, the layout that Utils.matToBitmap reads.
        // The bitmap path returns RGBA, and the fallback expands its Otsu result with GRAY2BGRA,
        // whose equal channels make the closing RGBA2BGR conversion correct in both cases. work
        // ends up as 3-channel BGR, the same layout the callers pass in.
        val gray = Mat()
        try {
            Imgproc.cvtColor(
                work,
                gray,
                Imgproc.COLOR_BGR2RGBA
            )
            val tmp = Bitmap.createBitmap(
                gray.cols(),
                gray.rows(),
                Bitmap.Config.ARGB_8888
            )
            Utils.matToBitmap(gray, tmp)
            val params = BinarizeOptions()
            params.mode = 2
            val bin = ImageProcessing.binarize(
                tmp,
                params
            )
            if (bin != null) {
                Utils.bitmapToMat(bin, gray)
            } else {
                Imgproc.cvtColor(
                    work,
                    gray,
                    Imgproc.COLOR_BGR2GRAY
                )
                // Last-resort: global Otsu if Bitmap path failed
                Imgproc.threshold(
                    gray,
                    gray,
                    0.0,
                    255.0,
                    Imgproc.THRESH_BINARY + Imgproc.THRESH_OTSU
                )
                Imgproc.cvtColor(
                    gray,
                    gray,
                    Imgproc.COLOR_GRAY2BGRA
                )
            }
            Imgproc.cvtColor(
                gray,
                work,
                Imgproc.COLOR_RGBA2BGR
            )
        } finally {
            try {
                gray.release()
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Updates the in-memory session list with the OCR data stored in the registry for the
     * scan with the given id, then shows a short toast.
     */
    @JvmStatic
    fun updateSessionAfterOcr(
        context: Context?,
        state: SessionState?,
        scanId: String
    ) {
        // Looks up the scan in the registry, then replaces the matching entry of state.pages. The
        // new record takes the image path, OCR path and format, version and orientation mode from
        // the registry, but keeps rotation, size, creation time, bitmap and, when present, the
        // thumbnail path from memory. The method returns without a toast when the scan is missing
        // from the registry, the list has no value, or an error occurs. The toast still appears
        // when the scan is absent from the session list.
        if (context == null || state == null) return
        try {
            val liveData = state.pages
            // Load persisted registry snapshot to get fresh OCR paths
            val registryList =
                ScanRegistry.getInstance(context.getApplicationContext())
                    .listScans()
            var fromRegistry: ScanRecord? = null
            for (record in registryList) {
                if (record != null && scanId == record.id) {
                    fromRegistry = record
                    break
                }
            }
            if (fromRegistry == null) return

            val current = liveData.value ?: return
            for (i in current.indices) {
                val old = current[i]
                if (old != null && scanId == old.id) {
                    // Use values from the registry for OCR state, keep in-memory bitmap and metadata
                    val updated = ScanRecord(
                        old.id,
                        fromRegistry.imagePath,
                        old.rotationDegrees,
                        fromRegistry.ocrPath,
                        fromRegistry.ocrFormat,
                        old.thumbPath ?: fromRegistry.thumbPath,
                        old.createdAt, old.width, old.height,
                        old.bitmap,
                        fromRegistry.version, fromRegistry.orientationMode,
                    )
                    val newList = ArrayList(state.currentPages())
                    // Index i comes from the list read above. The bounds check guards against
                    // currentPages() having a different length.
                    if (i >= 0 && i < newList.size) {
                        newList[i] = updated
                        liveData.value = newList
                    }
                    break
                }
            }
        } catch (e: Throwable) {
            Log.w("SessionOcrUpdater", "Failed to update session after OCR job", e)
            return
        }
        try {
            ToastUtils.showText(
                context,
                context.getString(
                    de.brirovex.makeacopy.R.string.text_added_to_document
                ),
                Toast.LENGTH_SHORT
            )
        } catch (_: Throwable) {
        }
    }

    /**
     * Uniform preprocessing for OCR images:
     * - Downscale to an A4-sized area at the requested DPI (default 300)
     * - Optional binarization with selectable mode
     * - Otherwise optional magic-color or grayscale conversion
     */
    @JvmStatic
    fun prepareImageForOcr(
        src: Bitmap?,
        wantGray: Boolean,
        shouldBinarize: Boolean,
        dpi: Int,
        binarizationMode: Int,
        rtlText: Boolean
    ): Bitmap? {
        if (src == null) return null

        // A dpi of zero or less falls back to 300. The target is A4 in pixels: 300 dpi gives
        // 2481x3507, and 200 dpi gives 1654x2338.
        val effDpi = if (dpi <= 0) 300 else dpi
        val dpiF = effDpi.toFloat()

        // Target A4 area
        val targetW = max(1, Math.round(8.27f * dpiF))
        val targetH = max(1, Math.round(dpiF * 11.69f))

        // 1) Downscale only (never upscale)
        val base = run {
            // A size within one pixel of the target is used as is. Otherwise the image is fitted
            // inside the portrait target without being enlarged. At 300 dpi, 4000x3000 scales by
            // min(0.620, 1.169) to 2481x1861, and a landscape 3507x2481 is shrunk by 0.707 to
            // 2481x1755 because the target is portrait.
            if (abs(src.getWidth() - targetW) <= 1 && abs(src.getHeight() - targetH) <= 1) {
                src
            } else {
                val scale = if (src.getWidth() <= targetW && src.getHeight() <= targetH)
                    1.0f
                else
                    min(
                        targetW.toFloat() / src.getWidth(),
                        targetH.toFloat() / src.getHeight()
                    )
                if (scale < 1.0f)
                    Bitmap.createScaledBitmap(
                        src,
                        max(1, Math.round(src.getWidth() * scale)),
                        max(1, Math.round(src.getHeight() * scale)),
                        true
                    )
                else src
            }
        }

        // 2) Optional binarization
        if (shouldBinarize) {
            // Modes 0 and 1 use the default BinarizeOptions apart from rtlText and dpi. Any other
            // mode sets mode 2 with adaptive and denoise turned off.
            val bin: Bitmap? =
                if (binarizationMode != 0 && binarizationMode != 1) {
                    val p = BinarizeOptions()
                    p.mode = 2
                    p.adaptive = false
                    p.denoise = false
                    // rtlText is passed as the rtlText option of the binarizer. Callers pass it
                    // only when binarizing and some OCR word is RTL-dominant.
                    p.rtlText = rtlText
                    p.dpi = if (dpi <= 0) 300 else dpi
                    ImageProcessing.binarize(base, p)
                } else {
                    val params = BinarizeOptions()
                    params.rtlText = rtlText
                    params.dpi = if (dpi <= 0) 300 else dpi
                    ImageProcessing.binarize(base, params)
                }
            // base is recycled only when it is a scaled copy, never the caller's src. The
            // binarized result is returned even when null, so a failed binarization yields null
            // and the PDF callers abort.
            if (base !== src) {
                try {
                    base.recycle()
                } catch (_: Throwable) {
                }
            }
            return bin
        }

        // 3) Magic color or plain grayscale without binarization
        if (binarizationMode == 3 && !shouldBinarize) {
            // If magicColor returns null, base is returned without the grayscale step, even when
            // wantGray is set.
            val magic = ImageProcessing.magicColor(base, false)
            if (magic != null) {
                if (base !== src) {
                    try {
                        base.recycle()
                    } catch (_: Throwable) {
                    }
                }
                return magic
            }
        } else if (wantGray) {
            // The toGrayscale result is returned as is, even when null, and a scaled base is
            // recycled first.
            val gray = ImageProcessing.toGrayscale(base)
            if (base !== src) {
                try {
                    base.recycle()
                } catch (_: Throwable) {
                }
            }
            return gray
        }

        return base
    }

    /**
     * Resolves the OCR language to a Tesseract language code.
     *
     * If a non-blank languageTag is provided, it is returned unchanged. Otherwise the
     * current device locale is mapped to a Tesseract code. For Chinese, region codes are
     * used to choose Simplified vs Traditional.
     *
     * @param languageTag optional language code
     * @return Tesseract model string such as "deu", "eng", "chi_sim" or "chi_tra"
     */
    fun resolveOcrLanguage(languageTag: String?): String {
        // A tag made only of whitespace or control characters counts as blank, since trim drops
        // every character up to U+0020. A non-blank tag is returned exactly as passed, without
        // trimming.
        if (languageTag != null && !languageTag.trim { it <= ' ' }.isEmpty()) {
            return languageTag
        }

        try {
            val locale: Locale = Locale.getDefault()
            val lang = locale.language

            if ("zh".equals(lang, ignoreCase = true)) {
                val country = locale.country

                // Examples: zh-TW, zh-HK and zh-MO give chi_tra, while zh-CN, zh-SG and a bare zh
                // with no country give chi_sim.
                return if (!"TW".equals(country, ignoreCase = true) &&
                    !"HK".equals(country, ignoreCase = true) &&
                    !"MO".equals(country, ignoreCase = true)
                ) {
                    "chi_sim"
                } else {
                    "chi_tra"
                }
            }
            if ("de".equals(lang, ignoreCase = true)) {
                return "deu"
            }
            if ("fr".equals(lang, ignoreCase = true)) {
                return "fra"
            }
            if ("it".equals(lang, ignoreCase = true)) {
                return "ita"
            }
            if ("es".equals(lang, ignoreCase = true)) {
                return "spa"
            }
            if ("pt".equals(lang, ignoreCase = true)) {
                return "por"
            }
            if ("nl".equals(lang, ignoreCase = true)) {
                return "nld"
            }
            if ("pl".equals(lang, ignoreCase = true)) {
                return "pol"
            }
            if ("cs".equals(lang, ignoreCase = true)) {
                return "ces"
            }
            if ("ru".equals(lang, ignoreCase = true)) {
                return "rus"
            }
            if ("th".equals(lang, ignoreCase = true)) {
                return "tha"
            }
            if ("sk".equals(lang, ignoreCase = true)) {
                return "slk"
            }
            if ("hu".equals(lang, ignoreCase = true)) {
                return "hun"
            }
            if ("ro".equals(lang, ignoreCase = true)) {
                return "ron"
            }
            if ("da".equals(lang, ignoreCase = true)) {
                return "dan"
            }
            if ("sv".equals(lang, ignoreCase = true)) {
                return "swe"
            }
            // Norwegian has three language codes, and all of them map to the single nor model.
            if ("no".equals(lang, ignoreCase = true) || "nb".equals(
                    lang,
                    ignoreCase = true
                ) ||
                "nn".equals(lang, ignoreCase = true)
            ) {
                return "nor"
            }
            if ("fa".equals(lang, ignoreCase = true)) {
                return "fas"
            }
            if ("ar".equals(lang, ignoreCase = true)) {
                return "ara"
            }
            // Any unmatched language, and any Throwable while reading the locale, gives eng.
            return "eng"
        } catch (t: Throwable) {
            return "eng"
        }
    }

    /**
     * Integer division truncates toward zero: 2458 gives 2456, 7 gives 0, and -9 gives -8. Callers
     * apply max(8, ...) afterwards.
     */
    fun roundDownTo8(x: Int): Int {
        return (x / 8) * 8
    }

    /**
     * Writes text using, for each run of characters, the first font in the list that can encode it.
     * Characters no font can encode are rendered as U+FFFD with the first font.
     *
     * @throws IOException if content stream operations fail
     */
    @Throws(IOException::class)
    fun showTextWithFallbackFonts(
        contentStream: PDPageContentStream,
        text: String?,
        fontSize: Float,
        fallbackFonts: ArrayList<PDFont>
    ) {
        // The text is walked by code point. For each one, the fonts are tried in order with
        // encode, which throws for characters a font cannot represent, and the first font that
        // succeeds starts a run that grows while that same font encodes the following code points.
        // Example with fonts [A, B]: if A encodes "ab" but not X, and B encodes X, then "abX" is
        // shown as "ab" in A and then X in B. After each run, the search starts again at the first
        // font.
        if (text.isNullOrEmpty()) return
        // An empty font list is rejected here; loadFallbackFonts never returns one.
        if (fallbackFonts.isEmpty()) throw IllegalStateException("No fonts available")

        var i = 0
        val len = text.length
        while (i < len) {
            val cp = text.codePointAt(i)
            val chStr = String(Character.toChars(cp))

            // Find the first font that can encode this codepoint
            var chosenIdx = -1
            for (fi in fallbackFonts.indices) {
                try {
                    fallbackFonts[fi].encode(chStr)
                    chosenIdx = fi
                    break
                } catch (_: Exception) {
                }
            }

            if (chosenIdx < 0) {
                // No font can encode this character: emit Unicode replacement char
                contentStream.setFont(fallbackFonts[0], fontSize)
                try {
                    contentStream.showText("\uFFFD")
                } catch (_: Exception) {
                }
                i += Character.charCount(cp)
                continue
            }

            // Batch consecutive codepoints that can be encoded by the same font
            val sb = StringBuilder(chStr)
            i += Character.charCount(cp)
            while (i < len) {
                val nextCp = text.codePointAt(i)
                val nextStr = String(Character.toChars(nextCp))
                try {
                    fallbackFonts[chosenIdx].encode(nextStr)
                    sb.append(nextStr)
                    i += Character.charCount(nextCp)
                } catch (_: Exception) {
                    break
                }
            }

            contentStream.setFont(fallbackFonts[chosenIdx], fontSize)
            try {
                // If showing the run fails, a single U+FFFD stands in for the whole run, and any
                // error from that is ignored as well.
                contentStream.showText(sb.toString())
            } catch (e: Exception) {
                try {
                    contentStream.showText("\uFFFD")
                } catch (_: Exception) {
                }
            }
        }
    }

    /**
     * Clamp a float value to the range [0, max].
     *
     * @param v   value to clamp
     * @param max upper bound
     * @return clamped value
     */
    fun clampFloat(v: Float, max: Float): Float {
        // clampFloat(-3, 100) gives 0 and clampFloat(150, 100) gives 100; a negative max always
        // gives 0.
        return max(0.0f, min(max, v))
    }

    /**
     * Returns [width, height] of the view, using 2048 for a missing view or for any side that is
     * not measured yet (0) or whose read throws. For example, a view laid out at 1080x0 gives
     * [1080, 2048].
     */
    fun getViewSizeOrDefault(iv: ImageView?): IntArray {
        var w = 2048
        var h = 2048
        if (iv != null) {
            var vw = 0
            try {
                vw = iv.getWidth()
            } catch (_: Throwable) {
            }
            w = if (vw > 0) vw else 2048
        }
        if (iv != null) {
            var vh = 0
            try {
                vh = iv.getHeight()
            } catch (_: Throwable) {
            }
            if (vh > 0) h = vh
        }
        return intArrayOf(w, h)
    }

    /**
     * 120 gives 100 and -5 gives 0, the range that Bitmap.compress accepts.
     */
    fun clampQuality(q: Int): Int {
        return max(
            0, min(
                100, q
            )
        )
    }

    /**
     * Compresses the bitmap as JPEG into the given content URI.
     */
    fun compressToUri(context: Context, bitmap: Bitmap, quality: Int, target: Uri): Uri? {
        // Opens the URI in "w" mode and compresses into it. A null stream or a false result from
        // compress returns null, and IOException and SecurityException are logged and also return
        // null; any other exception propagates to the caller. use closes the stream on every exit,
        // including the early returns.
        val cr = context.getContentResolver()
        try {
            cr.openOutputStream(target, "w")
                .use { os ->
                    if (os == null) {
                        Log.e(
                            "JpegExporter",
                            "compressToUri: failed to open OutputStream for Uri: $target"
                        )
                        return null
                    }
                    val ok = bitmap.compress(
                        Bitmap.CompressFormat.JPEG, clampQuality(quality),
                        os
                    )
                    if (!ok) {
                        Log.e(
                            "JpegExporter",
                            "compressToUri: Bitmap.compress returned false"
                        )
                        return null
                    }
                    os.flush()
                }
        } catch (e: IOException) {
            Log.e("JpegExporter", "compressToUri: IO error while writing JPEG", e)
            return null
        } catch (e: SecurityException) {
            Log.e(
                "JpegExporter",
                "compressToUri: security error while writing JPEG",
                e
            )
            return null
        }
        return target
    }

    /**
     * Checks whether any of the OCR words contains predominantly right-to-left text.
     */
    fun anyRtlText(words: List<OcrWord?>?): Boolean {
        // Null entries are skipped, and the loop stops at the first RTL-dominant word.
        if (words.isNullOrEmpty()) return false
        for (word in words) {
            if (word == null) continue
            if (isRtlDominant(word.text)) return true
        }
        return false
    }

    fun vibrate(context: Context, ms: Long) {
        // Durations below 1 ms are raised to 1, because createOneShot rejects durations that are
        // not positive. On API 31 and above, the default vibrator of VibratorManager is used, and
        // nothing vibrates if that service is null; older versions use the Vibrator service
        // directly. Exceptions, such as one for a missing vibrate permission, are ignored.
        val dur = max(1L, ms)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vm =
                    context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager?
                if (vm != null) {
                    vm.getDefaultVibrator()
                        .vibrate(VibrationEffect.createOneShot(dur, VibrationEffect.DEFAULT_AMPLITUDE))
                    return
                }
            } else {
                val vibrator = context.getSystemService(Vibrator::class.java)
                vibrator?.vibrate(VibrationEffect.createOneShot(dur, VibrationEffect.DEFAULT_AMPLITUDE))
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Whether ExportFragment announces each new page through ProviderNotifier (a content change on
     * the app's pages URI). Always on: the announcement costs nothing when nobody observes it.
     */
    @JvmStatic
    fun shouldNotifyProvider(): Boolean = true

    /**
     * Whether a scan's bitmap still needs its rotation applied. "baked" records have it in their
     * image file, so a bitmap decoded from that file is upright; a bitmap kept in memory never has
     * it, and neither has the file of a "metadata" record.
     */
    @JvmStatic
    fun shouldRotate(rotation: Int, orientationMode: String?, loadedFromFile: Boolean): Boolean {
        // Example: a rotation of 450 normalizes to 90, while -360 normalizes to 0 and returns
        // false at once. A nonzero angle returns false only for a "baked" record whose bitmap was
        // decoded from its file.
        if ((rotation % 360 + 360) % 360 == 0) return false
        return !(loadedFromFile && "baked" == orientationMode)
    }

    /**
     * The OCR words as the JSON of words.json: an array of {text, left, top, right, bottom,
     * confidence}, coordinates in pixels of the page image. Entries that are not words are skipped.
     */
    fun wordsToJson(words: List<*>): String {
        // A null text is stored as an empty string, and list entries that are not OcrWord are
        // skipped, so the output array can be shorter than the list.
        val array = JSONArray()
        for (w in words) {
            if (w !is OcrWord) continue
            val box = w.bounds()
            array.put(
                JSONObject()
                    .put("text", w.text ?: "")
                    .put("left", box.left.toDouble())
                    .put("top", box.top.toDouble())
                    .put("right", box.right.toDouble())
                    .put("bottom", box.bottom.toDouble())
                    .put("confidence", w.confidence.toDouble())
            )
        }
        return array.toString()
    }

    /** The words of a words.json file (see wordsToJson); an empty list when it cannot be read. */
    @JvmStatic
    fun readWordsJson(path: String?): List<OcrWord?> {
        // Missing keys default to 0 and an empty text. An unreadable file or a malformed array
        // yields an empty list. An entry that is not an object stops the loop, and the words
        // parsed before it are returned.
        val words = ArrayList<OcrWord?>()
        if (path == null) return words
        try {
            val array = JSONArray(File(path).readText(StandardCharsets.UTF_8))
            for (i in 0 until array.length()) {
                val entry = array.getJSONObject(i)
                val box = RectF(
                    entry.optDouble("left", 0.0).toFloat(),
                    entry.optDouble("top", 0.0).toFloat(),
                    entry.optDouble("right", 0.0).toFloat(),
                    entry.optDouble("bottom", 0.0).toFloat()
                )
                words.add(OcrWord(entry.optString("text", ""), box, entry.optDouble("confidence", 0.0).toFloat()))
            }
        } catch (e: Exception) {
            Log.w("ScanPersister", "words.json could not be read: $path", e)
        }
        return words
    }

    // RecognizedWord's members under the names this file calls them by.
    private fun OcrWord.bounds(): RectF = getBoundingBox()
    private fun OcrWord.scaled(sx: Float, sy: Float): OcrWord = scaleBy(sx, sy)
    private fun OcrWord.clampedTo(w: Int, h: Int): OcrWord = clampToBounds(w.toFloat(), h.toFloat())

    @Throws(IOException::class)
    fun copyAssetToCache(context: Context, path: String): File {
        // The cache file takes only the asset's file name. An existing non-empty file is returned
        // without reading the asset again; otherwise the asset is streamed in 16 KiB chunks, and
        // use closes both streams.
        val outFile = File(context.getCacheDir(), File(path).getName())
        if (outFile.exists() && outFile.length() > 0L) {
            return outFile
        }
        context.getAssets()
            .open(path).use { input ->
                FileOutputStream(outFile).use { os ->
                    val buf = ByteArray(16 * 1024)
                    while (true) {
                        val count = input.read(buf)
                        if (count == -1) break
                        os.write(buf, 0, count)
                    }
                }
            }
        return outFile
    }
}
