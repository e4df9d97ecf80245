/*
 * Checks two layout rules on small built inputs. SortComparator must give the same order for all
 * six arrangements of three words on a slanted line. Separately, the zone that
 * LayoutDetector.findImageBlocks reports for an image block must suppress the single column that
 * detectColumns finds on the same page without zones.
 */
package app.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import androidx.test.core.app.ApplicationProvider;

import app.data.repo.SortComparator;
import app.library.repo.TableElement;
import app.ocr2.RecognizedWord;

import imaging.ImageProcessor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The rules the OCR text and layout rest on: the words' reading order and the page's zones. Runs in
 * the export screen's sandbox, where OpenCV's native library is bound.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class LayoutRulesTest {

  /** Words whose tops drift along a slanted line sort into one order, whatever order they come in. */
  @Test
  public void wordsOfASlantedLineSortIntoOneOrder() {
    // Tops grow by 4 per word while lefts shrink by 50, so the expected order a, b, c follows the
    // tops (0, 4, 8), not the lefts: a comes first although it lies furthest right, at left 100.
    RecognizedWord a = word(100, 0), b = word(50, 4), c = word(0, 8);
    // These are all 3! = 6 orderings, so the result cannot depend on the order the words arrive
    // in.
    List<List<RecognizedWord>> inputs =
        List.of(List.of(a, b, c), List.of(a, c, b), List.of(b, a, c), List.of(b, c, a), List.of(c, a, b), List.of(c, b, a));
    for (List<RecognizedWord> input : inputs) {
      // The list is copied into an ArrayList because lists from List.of reject sort.
      ArrayList<RecognizedWord> words = new ArrayList<>(input);
      words.sort(new SortComparator(6));
      assertEquals(List.of(a, b, c), words);
    }
  }

  /** An image block found on the page removes the column that it covers. */
  @Test
  public void imageBlockRemovesTheColumnItCovers() {
    // ImageProcessor.init is called before the first Mat is built, because both the page and
    // LayoutDetector use OpenCV.
    ImageProcessor.init(ApplicationProvider.getApplicationContext());
    // The page is 60x60, single channel and black, with a white 20x20 square at rows and columns
    // 10 to 29, since submat's end bounds are exclusive.
    Mat page = new Mat(60, 60, CvType.CV_8UC1, new Scalar(0));
    page.submat(10, 30, 10, 30).setTo(new Scalar(255));
    ArrayList<TableElement> zones = LayoutDetector.findImageBlocks(page, new ArrayList<>(), 60, 60);
    assertEquals(1, zones.size());
    assertEquals(5, zones.get(0).type);

    // On the same page, no zones gives one column and the image zone gives none, so the zone list
    // alone accounts for the difference.
    assertEquals(1, new LayoutDetector().detectColumns(page, new ArrayList<>(), 60, 60).size());
    assertTrue(new LayoutDetector().detectColumns(page, zones, 60, 60).isEmpty());
    page.release();
  }

  /**
   * Every word is 40 wide and 10 high with the same text and 90f, so only left and top differ
   * between them.
   */
  private static RecognizedWord word(float left, float top) {
    return new RecognizedWord("w", new RectF(left, top, left + 40, top + 10), 90f);
  }
}
