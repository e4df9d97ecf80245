/*
 * A single Comparator whose kind picks both the element type and the ordering, covering
 * collections, recognized words, lists of words, coordinate arrays and boxed numbers. Arguments
 * are cast without checks, so pairing a kind with the wrong element type throws
 * ClassCastException.
 */
package app.data.repo;

import app.ocr2.RecognizedWord;

import de.brirovex.makeacopy.data.library.CollectionEntity;

import java.util.Comparator;

public final class SortComparator implements Comparator
{
	public final int kind;

	public SortComparator(int kind)
	{
		this.kind = kind;
	}

	@Override
	public int compare(Object lhs, Object rhs)
	{
		switch (kind)
		{
			case 0:
			{
				CollectionEntity a = (CollectionEntity) lhs;
				CollectionEntity b = (CollectionEntity) rhs;
				// Orders by sortOrder, then by name ignoring case with null read as empty; at
				// equal sortOrder, "Alpha" comes before "beta".
				int byOrder = Integer.compare(a.sortOrder, b.sortOrder);
				if (byOrder != 0) return byOrder;
				String na = a.name != null ? a.name : "";
				String nb = b.name != null ? b.name : "";
				return na.compareToIgnoreCase(nb);
			}
			case 1:
			{
				java.util.List<RecognizedWord> la = (java.util.List<RecognizedWord>) lhs;
				java.util.List<RecognizedWord> lb = (java.util.List<RecognizedWord>) rhs;
				float ya = 0f, yb = 0f;
				for (RecognizedWord w : la)
				{
					ya += (w.getBoundingBox().top + w.getBoundingBox().bottom) * 0.5f;
				}
				for (RecognizedWord w : lb)
				{
					yb += (w.getBoundingBox().top + w.getBoundingBox().bottom) * 0.5f;
				}
				// Each list is ranked by the mean vertical center of its words; a word with top 10
				// and bottom 30 adds 20. An empty list divides 0 by 0, giving NaN, which
				// Float.compare places after every number.
				ya /= la.size();
				yb /= lb.size();
				return Float.compare(ya, yb);
			}
			case 3:
			{
				double[] box1 = (double[]) lhs;
				double[] box2 = (double[]) rhs;
				// Averages elements 1 and 3 of each array; [0, 10, 5, 30] has center 20.
				double centerY1 = (box1[1] + box1[3]) / 2.0;
				double centerY2 = (box2[1] + box2[3]) / 2.0;
				return Double.compare(centerY1, centerY2);
			}
			case 4:
			{
				double[] box1 = (double[]) lhs;
				double[] box2 = (double[]) rhs;
				double centerX1 = (box1[0] + box1[2]) / 2.0;
				double centerX2 = (box2[0] + box2[2]) / 2.0;
				return Double.compare(centerX1, centerX2);
			}
			case 5:
				return ((java.lang.Double) lhs).compareTo((java.lang.Double) rhs);
			case 6:
			{
				RecognizedWord w1 = (RecognizedWord) lhs;
				RecognizedWord w2 = (RecognizedWord) rhs;
				float top1 = w1.getBoundingBox().top;
				float top2 = w2.getBoundingBox().top;
				// Words sort by top, then by left edge. A "same line" tolerance on the tops would not
				// be transitive on a slanted line; toText groups the sorted words into lines and
				// orders each line by its left edges itself.
				int byTop = Float.compare(top1, top2);
				if (byTop != 0)
				{
					return byTop;
				}
				return Float.compare(w1.getBoundingBox().left, w2.getBoundingBox().left);
			}
			case 7:
			{
				// The arguments are swapped into w2 and w1, so words sort by descending left edge:
				// a word at 10 comes before one at 5.
				RecognizedWord w2 = (RecognizedWord) lhs;
				RecognizedWord w1 = (RecognizedWord) rhs;
				return Float.compare(w1.getBoundingBox().left, w2.getBoundingBox().left);
			}
			case 8:
			{
				RecognizedWord w1 = (RecognizedWord) lhs;
				RecognizedWord w2 = (RecognizedWord) rhs;
				return Float.compare(w1.getBoundingBox().left, w2.getBoundingBox().left);
			}
			default:
				// Kind 2 and any unlisted kind land here and compare boxed Floats.
				return Float.compare((java.lang.Float) lhs, (java.lang.Float) rhs);
		}
	}
}
