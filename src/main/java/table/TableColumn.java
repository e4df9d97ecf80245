package table;

/** One column of a TableModel: the indices of its cells and its box (left, top, right, bottom). */
public class TableColumn {
  public int[] indices;
  public int[] bounds = new int[4];
}
