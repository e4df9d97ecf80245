package table;

import java.util.List;

/**
 * A table found on a page: its size in rows and columns, and its rows, columns and cells with
 * their boxes (ScanUtils.deepCopyTable copies one).
 */
public class TableModel {
  /** The table's size in rows and columns. */
  public static class Size {
    public int rowCount;
    public int columnCount;
  }

  public final Size size = new Size();
  public List<TableRow> rows;
  public List<TableColumn> columns;
  public List<TableCell> cells;
}
