/*
 * A mutable layout record: the constructor sets only bounds and type, so children stays null and
 * the numeric fields stay zero until a caller fills them.
 */
package app.library.repo;

import android.graphics.Rect;

import java.util.ArrayList;

/**
 * A rectangular page region found by the layout analysis: a column or the full page (type 9), a
 * table (type 4, its cells in children) or a table cell (type 2), among the other zone types.
 */
public class TableElement {
    public Rect bounds;
    public int type;
    public int column;
    public int index;
    public float confidence;
    public ArrayList<TableElement> children;

    public TableElement(Rect bounds, int type) {
        this.bounds = bounds;
        this.type = type;
    }
}
