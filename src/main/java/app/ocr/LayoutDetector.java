/*
 * Finds layout zones on an inverted binary page image held in an OpenCV Mat, where any nonzero
 * pixel counts as ink, and returns them as TableElement rectangles with a type code and a
 * confidence. The static methods test fixed bands at the top and bottom of the page by ink density
 * and keep large, dense outer contours as image blocks. detectColumns reads the header, footer and
 * image-block zones already in the caller's list, so those detections should run first. It cuts
 * out the band between header and footer, builds a smoothed per-x ink histogram and passes it to
 * LibraryRepo to get columns. When there are at least two columns and no footer, it tries three
 * footer searches in turn, adds the first hit to the caller's list and clips the columns to it.
 * Every submat and contour is released once it has been read.
 */
package app.ocr;

import android.util.Log;

import app.library.repo.LibraryRepo;
import app.library.repo.TableElement;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

public final class LayoutDetector {

    // ------------------------------------------------------------------ //
    //  Constants
    // ------------------------------------------------------------------ //
    private static final double HEADER_MAX_HEIGHT_RATIO = 0.12;
    /**
     * Band heights are fractions of page height: on a 1000-row page the header band is 120 rows
     * and the footer band is 80 rows.
     */
    private static final double FOOTER_MAX_HEIGHT_RATIO = 0.08;

    /**
     * Both density bounds are exclusive, so a band is accepted only when its ink fraction is
     * strictly between 1% and 50%; a blank band and a mostly solid band are both rejected.
     */
    private static final double HEADER_MIN_DENSITY = 0.01;
    private static final double HEADER_MAX_DENSITY = 0.50;

    private static final double FOOTER_MIN_DENSITY = 0.01;
    private static final double FOOTER_MAX_DENSITY = 0.50;

    /**
     * Area bounds apply to the bounding box and are inclusive fractions of page area: a 1000x1400
     * page gives 28,000 to 700,000 square pixels.
     */
    private static final double IMAGE_MIN_AREA_RATIO = 0.02;
    private static final double IMAGE_MAX_AREA_RATIO = 0.50;
    /**
     * The density must be strictly above one half, and the width/height aspect must lie strictly
     * between 0.2 and 5.
     */
    private static final double IMAGE_MIN_DENSITY = 0.50;
    private static final double IMAGE_MIN_ASPECT = 0.2;
    private static final double IMAGE_MAX_ASPECT = 5.0;

    /**
     * kind is read only by toString; language is public and can be changed after construction.
     */
    public final int kind;
    public String language;

    public LayoutDetector(String language, int kind) {
        this.kind = kind;
        this.language = language;
    }

    /**
     * The no-argument constructor fixes kind to 4 and language to "eng".
     */
    public LayoutDetector() {
        this.kind = 4;
        this.language = "eng";
    }

    // ------------------------------------------------------------------ //
    //  Helpers
    // ------------------------------------------------------------------ //

    public static double nonZeroRatio(Mat mat) {
        // An empty Mat returns 0 before rows*cols could be zero and divide by zero.
        if (mat.empty()) return 0;
        int count = Core.countNonZero(mat);
        // The result lies in 0..1 as a share of all elements. The pixel count (rows times cols) is
        // an int product that is only widened to double at the division.
        return (double) count / (mat.rows() * mat.cols());
    }


    // ------------------------------------------------------------------ //
    //  Detect zones: image blocks
    // ------------------------------------------------------------------ //

    public static ArrayList<TableElement>
    findImageBlocks(Mat binaryInverted, ArrayList<TableElement> existing,
                   int imgWidth, int imgHeight) {

        ArrayList<TableElement> result = new ArrayList<>();
        List<MatOfPoint> contours = new ArrayList<>();
        Mat hierarchy = new Mat();

        // findContours is given a copy, so binaryInverted stays as it was for the density check on
        // each box below.
        Mat invertedForContours = binaryInverted.clone();
        // RETR_EXTERNAL keeps only outermost contours, so shapes nested inside a photo do not
        // become separate candidates; hierarchy is filled but never read.
        Imgproc.findContours(invertedForContours, contours, hierarchy,
                             Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        // imgWidth * imgHeight is computed in int and then widened; the area limits come from
        // these page dimensions, not from the Mat size.
        double imgArea = imgWidth * imgHeight;
        double minArea = imgArea * IMAGE_MIN_AREA_RATIO;
        double maxArea = imgArea * IMAGE_MAX_AREA_RATIO;

        for (MatOfPoint contour : contours) {
            Rect bbox = Imgproc.boundingRect(contour);
            // The area used is that of the bounding box, not the contour, so a thin diagonal
            // outline can still pass the size test.
            double area = bbox.width * bbox.height;

            if (area >= minArea && area <= maxArea) {
                double aspect = (double) bbox.width / bbox.height;
                if (aspect > IMAGE_MIN_ASPECT && aspect < IMAGE_MAX_ASPECT) {
                    // Проверяем плотность (фотографии имеют высокую плотность)
                    Mat roi = binaryInverted.submat(bbox);
                    // Density is measured on the original image inside the box, so ink from any
                    // other shape within the same box counts too.
                    double density = nonZeroRatio(roi);
                    roi.release();

                    if (density > IMAGE_MIN_DENSITY) {
                        // 5 — блок изображения
                        TableElement zone = new TableElement(new android.graphics.Rect(
                                bbox.x, bbox.y, bbox.x + bbox.width, bbox.y + bbox.height),
                                             5);
                        // Не пересекается с уже найденными зонами
                        boolean overlaps = false;
                        // A block is checked only against the zones passed in, not against blocks
                        // added to result earlier in this call; touching edges do not count as
                        // intersecting.
                        for (TableElement other : existing) {
                            if (android.graphics.Rect.intersects(zone.bounds, other.bounds)) {
                                overlaps = true;
                                break;
                            }
                        }
                        if (!overlaps) {
                            // Confidence is the raw density, so any accepted block has confidence
                            // above 0.5.
                            zone.confidence = (float) density;
                            result.add(zone);
                        }
                    }
                }
            }

            // Each contour is released whether or not it produced a zone.
            contour.release();
        }

        hierarchy.release();
        invertedForContours.release();
        return result;
    }

    // ------------------------------------------------------------------ //
    //  Detect zones: footer
    // ------------------------------------------------------------------ //
    public static TableElement detectFooter(Mat binaryInverted, int pageWidth, int pageHeight) {
        // On a 1000-row page this gives 80 rows and a top of 920; under 250 rows the band falls
        // below 20 rows and the method returns null.
        int footerHeight = (int) (pageHeight * FOOTER_MAX_HEIGHT_RATIO);
        if (footerHeight >= 20) {
            int footerTop = pageHeight - footerHeight;
            // The submat needs pageWidth and pageHeight to fit inside binaryInverted.
            Mat footerMat = binaryInverted.submat(new Rect(0, footerTop, pageWidth, footerHeight));
            double density = nonZeroRatio(footerMat);
            footerMat.release();
            if (density > FOOTER_MIN_DENSITY && density < FOOTER_MAX_DENSITY) {
                // 3 — нижний колонтитул
                TableElement footer = new TableElement(new android.graphics.Rect(0, footerTop, pageWidth, pageHeight), 3);
                // Confidence is ten times the density, capped at 1: a density of 0.05 gives 0.5,
                // and any density of 0.1 or more gives 1.
                footer.confidence = (float) Math.min(1.0, density * 10.0);
                return footer;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ //
    //  Detect zones: header
    // ------------------------------------------------------------------ //
    public static TableElement detectHeader(Mat binaryInverted, int pageWidth, int pageHeight) {
        // A 1000-row page gives a 120-row band from the top; the 20-row minimum is reached only
        // from 167 rows up (0.12 * 167 = 20.04).
        int headerHeight = (int) (pageHeight * HEADER_MAX_HEIGHT_RATIO);
        if (headerHeight >= 20) {
            Mat headerMat = binaryInverted.submat(new Rect(0, 0, pageWidth, headerHeight));
            double density = nonZeroRatio(headerMat);
            headerMat.release();
            if (density > HEADER_MIN_DENSITY && density < HEADER_MAX_DENSITY) {
                // 1 — верхний колонтитул
                TableElement header = new TableElement(new android.graphics.Rect(0, 0, pageWidth, headerHeight), 1);
                // Same scaling as the footer: density times ten, capped at 1.
                header.confidence = (float) Math.min(1.0, density * 10.0);
                return header;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ //
    //  Detect zones: columns
    // ------------------------------------------------------------------ //
    public ArrayList<TableElement>
    detectColumns(Mat binaryInverted, ArrayList<TableElement> existingZones,
                  int pageWidth, int pageHeight) {

        // The content band starts as the whole page. A header zone (type 1) pushes its top down to
        // the lowest header bottom, and a footer zone (type 3) pulls its bottom up to the highest
        // footer top.
        int contentTop = 0;
        int contentBottom = pageHeight;
        boolean hasFooter = false;

        for (TableElement zone : existingZones) {
            if (zone.type == 1) {          // header
                contentTop = Math.max(contentTop, zone.bounds.bottom);
            } else if (zone.type == 3) {   // footer
                contentBottom = Math.min(contentBottom, zone.bounds.top);
                hasFooter = true;
            }
        }

        // Защита от некорректных значений
        if (contentBottom <= contentTop) {
            // When header and footer leave no rows between them, the result is empty and
            // existingZones is left untouched.
            return new ArrayList<>();
        }

        // Вырезаем область между header и footer
        Rect contentRect = new Rect(0, contentTop, pageWidth, contentBottom - contentTop);
        // The band spans the full width from x = 0, so column x values need no shift later, but y
        // values inside it are relative to contentTop.
        Mat contentMat = binaryInverted.submat(contentRect);


        List<TableElement> columns;

        // Защита от null или пустой матрицы
        if (contentMat == null || contentMat.empty()) {
            Log.w("ColumnDetector", "detectColumns: empty or null image");
            columns = LibraryRepo.fullPageCell(0, 0);
        } else {
            // Bands smaller than 100 pixels on either side skip the histogram and use the fallback
            // cell.
            int contentWidth = contentMat.cols();
            int contentHeight = contentMat.rows();

            if ((contentWidth < 100) || (contentHeight < 100)) {
                // Изображение слишком маленькое — запасной вариант
                columns = LibraryRepo.fullPageCell(contentWidth, contentHeight);
            } else {
                try {
                    // 1. Гистограмма
                    int[] rawHistogram = calculateColumnHistogram(contentMat);

                    // 2. Сглаживание
                    int smoothWindow = Math.max(5, contentWidth / 100);
                    // The window grows with width: 1200 columns give max(5, 12) = 12, and anything
                    // under 600 columns gives 5.
                    int[] histogram = smoothHistogram(rawHistogram, smoothWindow);

                    // 3. Поиск границ
                    ArrayList<int[]> splits = LibraryRepo.findProfileSegments(histogram, contentWidth);

                    // 4. Построение колонок
                    ArrayList<TableElement> rawColumns = LibraryRepo.splitColumns(splits, contentWidth, contentHeight);

                    // 5. Нормализация
                    columns = LibraryRepo.filterNarrowColumns(rawColumns, contentWidth, contentHeight);

                } catch (Exception e) {
                    // Any exception from the histogram-to-columns steps is logged and replaced by
                    // the full-band fallback, so the method still returns columns.
                    Log.e("ColumnDetector", "detectColumns: error during detection", e);
                    columns = LibraryRepo.fullPageCell(contentWidth, contentHeight);
                }
            }
        }
        // The band Mat is released here; the columns keep their own android Rects and do not refer
        // to it.
        contentMat.release();
        
        // Преобразуем координаты колонок обратно
        for (TableElement zone : columns) {
            // Columns come back in band coordinates and are shifted down by contentTop: with a
            // header ending at row 120, a column top of 0 becomes 120.
            zone.bounds = new android.graphics.Rect(
                    zone.bounds.left,
                    zone.bounds.top + contentTop,
                    zone.bounds.right,
                    zone.bounds.bottom + contentTop
            );
        }

        // A footer search runs only with at least two columns and no footer among the input zones.
        // The three searches run in order and the first non-null result wins.
        if (columns.size() >= 2 && !hasFooter) {

            // Пытаемся найти нижний блок по широким строкам и тексту между колонками
            TableElement candidate = findSignatureZoneBetweenColumnsThresholded(
                    binaryInverted, columns, pageWidth, pageHeight, contentBottom);

            // Если не нашли, пробуем найти широкую область в нижней части
            if (candidate == null) {
                candidate = findColumnFooterCandidate(binaryInverted, columns, pageWidth, pageHeight, contentBottom);
            }

            // Иначе ищем блок ниже окончания содержимого колонок
            if (candidate == null) {
                candidate = findFarFooterInColumns(
                        binaryInverted, columns, pageWidth, pageHeight, contentBottom);
            }

            if (candidate != null) {
                // The candidate is added to the caller's list, so the caller sees the new footer
                // zone, and it also appears in the image-block loop below, where its type 3 is
                // ignored.
                existingZones.add(candidate);
                int candidateTop = candidate.bounds.top;
                for (TableElement col : columns) {
                    if (col.bounds.bottom > candidateTop) {
                        // Only columns reaching below the candidate are cut, so that each column
                        // ends where the footer zone begins.
                        col.bounds = new android.graphics.Rect(col.bounds.left, col.bounds.top, col.bounds.right, candidateTop);
                    }
                }
            }
        }

        // Отбрасываем колонки, пересекающиеся с зонами типа 5
        ArrayList<TableElement> filtered = new ArrayList<>();
        // Only image blocks (type 5) remove a column here. Rects that merely share an edge do not
        // intersect.
        for (TableElement column : columns) {
            boolean overlapsImage = false;
            // A column is dropped as soon as it intersects any single type-5 zone.
            for (TableElement zone : existingZones) {
                if (zone.type == 5) {
                    if (android.graphics.Rect.intersects(column.bounds, zone.bounds)) {
                        overlapsImage = true;
                        break;
                    }
                }
            }
            if (!overlapsImage) {
                filtered.add(column);
            }
        }

        return filtered;

    }


    // ------------------------------------------------------------------ //
    //  Нижний блок под колонками: широкие строки или текст в промежутке
    // ------------------------------------------------------------------ //
    private TableElement findSignatureZoneBetweenColumnsThresholded(
            Mat binaryInverted, List<TableElement> columns,
            int pageWidth, int pageHeight, int contentBottom) {

        // At least two columns are needed, since the search relies on a gap between a left and a
        // right column.
        if (columns.isEmpty() || columns.size() < 2) return null;

        // 1. Границы левой и правой колонок
        int rightColumnLeft = pageWidth;
        // The left extent combines every column that starts left of the page middle, and the right
        // extent every column that ends right of it; one column across the middle counts in both.
        // With columns 50..480 and 520..950 on a 1000-pixel page, the gap is 40.
        int leftColumnLeft = rightColumnLeft;
        int leftColumnRight = 0;
        int rightColumnRight = 0;
        for (TableElement col : columns) {
            android.graphics.Rect r = col.bounds;
            int half = pageWidth / 2;
            if (r.left < half) {
                leftColumnLeft = Math.min(leftColumnLeft, r.left);
                leftColumnRight = Math.max(leftColumnRight, r.right);
            }
            if (r.right > half) {
                rightColumnLeft = Math.min(rightColumnLeft, r.left);
                rightColumnRight = Math.max(rightColumnRight, r.right);
            }
        }
        int gapWidth = rightColumnLeft - leftColumnRight;

        // 2. Сканируем вверх от низа области содержимого (не выше 20% страницы)
        int scanStart = Math.max(0, contentBottom - (int) (0.20 * pageHeight));
        // footerTop stays at -1 until a footer row is seen. The scan covers at most the 20% of
        // page height above contentBottom: with contentBottom and page height both 1400, rows 1399
        // down to 1120.
        int footerTop = -1;
        // The buffer holds pageWidth bytes, and each get copies the first pageWidth values of one
        // row, which fits a single-channel 8-bit image.
        byte[] rowData = new byte[pageWidth];

        for (int y = contentBottom - 1; y >= scanStart; y--) {
            // Rows outside the image are skipped rather than treated as blank.
            if (y < 0 || y >= binaryInverted.rows()) continue;
            binaryInverted.get(y, 0, rowData);

            int firstInk = -1;
            for (int x = 0; x < pageWidth; x++) {
                if ((rowData[x] & 0xFF) != 0) {
                    firstInk = x;
                    break;
                }
            }
            int lastInk = -1;
            for (int x = pageWidth - 1; x >= 0; x--) {
                if ((rowData[x] & 0xFF) != 0) {
                    lastInk = x;
                    break;
                }
            }

            boolean isFooterRow;
            // A row with ink counts when its ink span exceeds 60% of the page width, or, if the
            // gap is wider than 2% of the page, when more than 5% of the gap pixels are inked: a
            // 40-pixel gap needs at least 3.
            if (firstInk >= 0 && lastInk >= 0) {
                // Строка шире 60% страницы
                isFooterRow = lastInk - firstInk > 0.6 * pageWidth;
                // Или заметный текст в промежутке между колонками
                if (gapWidth > pageWidth * 0.02) {
                    int gapInk = 0;
                    for (int x = leftColumnRight; x < rightColumnLeft && x < pageWidth; x++) {
                        if ((rowData[x] & 0xFF) != 0) {
                            gapInk++;
                        }
                    }
                    if (gapInk > gapWidth * 0.05) {
                        isFooterRow = true;
                    }
                }
            } else {
                isFooterRow = false;
            }

            // Each footer row raises footerTop. Rows without footer ink below the first footer row
            // are simply passed over; a footerTop of 0 is treated the same as none found.
            if (isFooterRow) {
                footerTop = y;
            } else if (footerTop > 0) {
                // Граница принимается, только если выше идёт не менее 10 почти пустых строк
                int emptyRowsAbove = 0;
                // This counts consecutive near-blank rows (ink under 1% of the width) upward from
                // y, over at most 51 rows and never above scanStart, stopping at the first inked
                // row.
                for (int yb = y; yb >= Math.max(scanStart, y - 50); yb--) {
                    if (yb < 0 || yb >= binaryInverted.rows()) continue;
                    binaryInverted.get(yb, 0, rowData);
                    int ink = 0;
                    for (int x = 0; x < pageWidth; x++) {
                        if ((rowData[x] & 0xFF) != 0) {
                            ink++;
                        }
                    }
                    if (!(ink < pageWidth * 0.01)) break;
                    emptyRowsAbove++;
                }
                if (emptyRowsAbove >= 10) {
                    footerTop = y + 1;
                }
                // The scan stops at the first non-footer row above a run of footer rows, so
                // footerTop is the top of the lowest such run.
                break;
            }
        }

        // 3. Если верх вычислен
        if (footerTop > 0 && footerTop < contentBottom) {
            // The zone must be 1% to 15% of page height (14 to 210 rows on a 1400-row page) and
            // must pass the same density window as detectFooter; it spans the full width down to
            // contentBottom.
            int footerHeight = contentBottom - footerTop;
            if (footerHeight >= (int)(pageHeight * 0.01)
                    && footerHeight <= (int)(pageHeight * 0.15)) {

                Mat footerMat = binaryInverted.submat(new Rect(0, footerTop, pageWidth, footerHeight));
                double density = nonZeroRatio(footerMat);
                footerMat.release();
                if (density > FOOTER_MIN_DENSITY && density < FOOTER_MAX_DENSITY) {
                    TableElement artifact = new TableElement(new android.graphics.Rect(0, footerTop, pageWidth, contentBottom), 3);
                    artifact.confidence = (float) Math.min(1.0, density * 10.0);
                    return artifact;
                }
            }
        }
        return null;
    }
// ------------------------------------------------------------------ //
    /**
     * Ищет в нижних 10% страницы не менее трёх подряд широких строк,
     * начинающихся у левого края и заходящих правее левой колонки.
     */
    private TableElement findColumnFooterCandidate(
            Mat binaryInverted, List<TableElement> columns,
            int pageWidth, int pageHeight, int contentBottom) {

        if (columns.isEmpty() || columns.size() < 2) return null;

        // Находим максимальный правый край левых колонок
        int leftColumnRightEdge = 0;
        // Only columns starting in the left half set this edge, which is the rightmost of their
        // right edges.
        for (TableElement col : columns) {
            if (col.bounds.left < pageWidth / 2) {  // левая колонка
                leftColumnRightEdge = Math.max(leftColumnRightEdge, col.bounds.right);
            }
        }

        // The scan covers the 10% of page height above contentBottom, which is 140 rows on a
        // 1400-row page.
        int scanStart = Math.max(0, contentBottom - (int)(pageHeight * 0.10));
        byte[] rowData = new byte[pageWidth];
        int wideRowCount = 0;
        int sigStart = -1;

        // Сканируем снизу вверх
        for (int y = contentBottom - 1; y >= scanStart; y--) {
            if (y >= binaryInverted.rows() || y < 0) continue;
            binaryInverted.get(y, 0, rowData);

            int firstInk = -1;
            int lastInk = -1;
            // A single pass records both the first and the last inked x.
            for (int x = 0; x < pageWidth; x++) {
                if ((rowData[x] & 0xFF) != 0) {
                    if (firstInk < 0) {
                        firstInk = x;
                    }
                    lastInk = x;
                }
            }

            if (firstInk >= 0 && lastInk >= 0) {
                // On a 1000-pixel page with a left-column edge of 480, a row qualifies when its
                // first ink is before x = 100, its last ink is past 480, and its span exceeds 300.
                boolean isFooterLine = firstInk < (int) (pageWidth * 0.1)   // начинается у левого края
                        && lastInk > leftColumnRightEdge                    // заходит правее левой колонки
                        && lastInk - firstInk > pageWidth * 0.3;            // достаточно длинная
                if (isFooterLine) {
                    // wideRowCount counts consecutive qualifying rows; from the third one on,
                    // sigStart moves up with each further row, so it ends at the top of the run.
                    if (++wideRowCount >= 3) {
                        sigStart = y;
                    }
                    continue;
                }
            }
            // The first non-qualifying row after a run of three or more ends the scan, and a
            // shorter run is discarded. Rows outside the image are skipped without resetting the
            // count.
            if (wideRowCount >= 3) {
                break;
            }
            wideRowCount = 0;
        }

        // The zone height must be 1% to 12% of page height, and the density must be strictly
        // between 1% and 50%.
        if (sigStart > 0 && sigStart < contentBottom) {
            int footerHeight = contentBottom - sigStart;
            if (footerHeight >= (int)(pageHeight * 0.01)
                    && footerHeight <= (int)(0.12 * pageHeight)) {
                Mat footerMat = binaryInverted.submat(
                        new Rect(0, sigStart, pageWidth, footerHeight));
                double density = nonZeroRatio(footerMat);
                footerMat.release();

                if (density > FOOTER_MIN_DENSITY && density < FOOTER_MAX_DENSITY) {
                    TableElement footer = new TableElement(new android.graphics.Rect(0, sigStart, pageWidth, contentBottom),
                            3);
                    footer.confidence = (float) Math.min(1.0, density * 10);
                    return footer;
                }
            }
        }
        return null;
    }
    // ------------------------------------------------------------------ //
    /**
     * Определяет по содержимому нижнюю границу каждой колонки; область
     * от самой высокой из них до низа содержимого считается нижним блоком.
     */
    private TableElement findFarFooterInColumns(
            Mat binaryInverted, List<TableElement> columns,
            int pageWidth, int pageHeight, int contentBottom) {

        // 1. Найдём нижнюю границу каждой колонки «по содержимому»
        int farthest = contentBottom;
        // farthest starts at contentBottom and keeps the smallest per-column end, so it marks the
        // highest point where a column's content stops. With no columns, the height stays 0 and
        // the method returns null.
        for (TableElement col : columns) {
            android.graphics.Rect r = col.bounds;
            // The column rectangle is clamped to the image; if nothing remains, the column's own
            // bottom is used.
            int x0 = Math.max(0, r.left);
            int y0 = Math.max(0, r.top);
            int x1 = Math.min(binaryInverted.cols(), r.right);
            int y1 = Math.min(binaryInverted.rows(), r.bottom);
            int lastContent;
            if (x1 > x0 && y1 > y0) {
                Mat colMat = binaryInverted.submat(new Rect(x0, y0, x1 - x0, y1 - y0));
                int rows = colMat.rows();
                int cols = colMat.cols();
                int[] rowSums = new int[rows];
                byte[] rowBuf = new byte[cols];
                for (int y = 0; y < rows; y++) {
                    colMat.get(y, 0, rowBuf);
                    int sum = 0;
                    for (int x = 0; x < cols; x++) if ((rowBuf[x] & 0xFF) != 0) sum++;
                    rowSums[y] = sum;
                }
                colMat.release();

                // A row with fewer inked pixels than 1% of the column width counts as blank; a
                // blank run must be at least 2% of the column height and never under 5 rows. A
                // 400x1000 column gives a threshold of 4 and a minimum run of 20.
                int threshold = (int) (0.01 * cols);
                int minGap = (int) (0.02 * rows);
                if (minGap < 5) minGap = 5;
                int gap = 0;
                // This is the default when no blank run is found: the clamped bottom of the
                // column.
                lastContent = y0 + rows;
                // Scanning upward, the first run of minGap blank rows ends the search, and
                // lastContent becomes the row just below that run. With rows 900..999 inked and
                // 880..899 blank, the scan stops at y = 880 and the result is y0 + 900.
                for (int y = rows - 1; y >= 0; y--) {
                    if (rowSums[y] < threshold) {
                        gap++;
                        if (gap >= minGap) {
                            lastContent = y0 + (y + gap);
                            break;
                        }
                    } else {
                        gap = 0;
                    }
                }
            } else {
                lastContent = r.bottom;
            }
            if (lastContent < farthest) farthest = lastContent;
        }

        // The zone must span 3% to 15% of page height (42 to 210 rows on a 1400-row page); when no
        // column ends early, the height is 0 and nothing is returned.
        int footerHeight = contentBottom - farthest;
        if (footerHeight >= (int) (0.03 * pageHeight) &&
            footerHeight <= (int) (0.15 * pageHeight)) {

            Mat footerMat = binaryInverted.submat(new Rect(0, farthest, pageWidth, footerHeight));
            double density = nonZeroRatio(footerMat);
            footerMat.release();
            if (density > FOOTER_MIN_DENSITY && density < FOOTER_MAX_DENSITY) {
                TableElement footer = new TableElement(new android.graphics.Rect(0, farthest, pageWidth, contentBottom),
                                  3);
                footer.confidence = (float) Math.min(1.0, density * 10);
                return footer;
            }
        }
        return null;
    }


    /**
     * Вычисляет гистограмму распределения тёмных пикселей по столбцам.
     */
    private int[] calculateColumnHistogram(Mat roi) {
        // histogram[x] counts nonzero pixels in column x over all rows, so each entry lies between
        // 0 and the height.
        int width = roi.cols();
        int height = roi.rows();
        int[] histogram = new int[width];
        byte[] rowData = new byte[width];

        for (int y = 0; y < height; y++) {
            roi.get(y, 0, rowData);
            for (int x = 0; x < width; x++) {
                if ((rowData[x] & 0xFF) != 0) {
                    histogram[x]++;
                }
            }
        }
        return histogram;
    }


    /**
     * Each entry becomes the integer mean of its neighbours within windowSize/2 on each side, and
     * windows are cut short at the ends. A window of 12 averages 13 entries in the interior, while
     * index 0 averages entries 0..6 over 7; a window below 1 is treated as 1.
     */
    private int[] smoothHistogram(int[] histogram, int windowSize) {
        if (windowSize < 1) windowSize = 1;
        int length = histogram.length;
        int[] smoothed = new int[length];
        int half = windowSize / 2;

        for (int i = 0; i < length; i++) {
            int start = Math.max(0, i - half);
            int end = Math.min(length - 1, i + half);
            int sum = 0;
            int count = 0;
            for (int j = start; j <= end; j++) {
                sum += histogram[j];
                count++;
            }
            smoothed[i] = sum / count;
        }
        return smoothed;
    }


    @Override
    public String toString(){
      // kind 3 prints the language in angle brackets, such as "<eng>"; every other kind uses
      // Object.toString.
      switch (kind) {
          case 3:
              return String.format("<%s>", this.language);
          default:
              return super.toString();
      }
    }
}
