/*
 * Sorts words only by the index the caller recorded for each word object in an identity map. Equal
 * or missing entries compare as equal.
 */
package processing;

import java.util.Comparator;
import java.util.IdentityHashMap;

import app.ocr2.RecognizedWord;

/**
 * Orders OCR words by their position in the original word list (kind 0), so that grouping words
 * into lines does not depend on the order a sort happened to leave them in. Words missing from the
 * map come last.
 */
public final class WordIndexComparator implements Comparator<RecognizedWord> {
  /**
   * compare never reads kind.
   */
  public final int kind;
  public final IdentityHashMap<RecognizedWord, Integer> index;

  public WordIndexComparator(int kind, IdentityHashMap<RecognizedWord, Integer> index) {
    this.kind = kind;
    this.index = index;
  }

  @Override
  public int compare(RecognizedWord a, RecognizedWord b) {
    Integer ia = index.get(a);
    Integer ib = index.get(b);
    // Integer.MAX_VALUE sends words missing from the map to the end. Two missing words compare as
    // equal, so a stable sort keeps their order.
    return Integer.compare(
        ia != null ? ia : Integer.MAX_VALUE, ib != null ? ib : Integer.MAX_VALUE);
  }
}
