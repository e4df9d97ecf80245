/*
 * A mutable cell record with public fields; bounds is null until assigned.
 */
package app.library.repo;

import android.graphics.Rect;

/** One cell of a TableGrid, by row and column. */
public class GridCell {
    public int row;
    public int column;
    public Rect bounds;
}
