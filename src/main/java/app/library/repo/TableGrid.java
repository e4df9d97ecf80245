/*
 * A plain mutable record; cells and bounds are null until a caller assigns them.
 */
package app.library.repo;

import android.graphics.Rect;

import java.util.ArrayList;

/** A table found from ruling lines: its outline, its cells and how sure the detection is (0..1). */
public class TableGrid {
    public Rect bounds;
    public ArrayList<GridCell> cells;
    public float confidence;
}
