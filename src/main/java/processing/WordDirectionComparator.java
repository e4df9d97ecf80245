/*
 * Sorts words by the left x of their bounding box, reversed when rightToLeft is set. Ties are
 * broken by a caller-supplied map from each word object to its original index.
 */
package processing;

import java.util.Comparator;
import java.util.IdentityHashMap;

import app.ocr2.RecognizedWord;

/**
 * Orders the words of one text line in reading order: by left edge, right to left when the line
 * is mostly right-to-left script. Words with the same edge keep their original order.
 */
public final class WordDirectionComparator implements Comparator<RecognizedWord> {
  public final boolean rightToLeft;
  public final IdentityHashMap<RecognizedWord, Integer> index;

  public WordDirectionComparator(boolean rightToLeft, IdentityHashMap<RecognizedWord, Integer> index) {
    this.rightToLeft = rightToLeft;
    this.index = index;
  }

  @Override
  public int compare(RecognizedWord a, RecognizedWord b) {
    int byEdge = Float.compare(a.getBoundingBox().left, b.getBoundingBox().left);
    // Only the edge comparison is negated. With edges 10 and 50, word a comes first left to right
    // and second right to left.
    if (rightToLeft) byEdge = -byEdge;
    if (byEdge != 0) return byEdge;
    Integer ia = index.get(a);
    Integer ib = index.get(b);
    // The tie-break is not reversed, so equal edges keep their original order in both directions.
    // A word missing from the map counts as index 0.
    return Integer.compare(ia != null ? ia : 0, ib != null ? ib : 0);
  }
}
