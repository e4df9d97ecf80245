package table;

/** One cell of a TableModel: its row and column indices and its box (left, top, right, bottom). */
public class TableCell {
  public int[] indices;
  public int[] bounds = new int[4];
}
