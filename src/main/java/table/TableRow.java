package table;

/** One row of a TableModel: where it starts, its box (left, top, right, bottom) and its span. */
public class TableRow {
  public int rowIndex;
  public int columnIndex;
  public int[] bounds = new int[4];
  public int rowSpan = 1;
  public int columnSpan = 1;
}
