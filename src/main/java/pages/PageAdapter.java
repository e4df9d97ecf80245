/*
 * Binds ScanRecord pages to rows that show a thumbnail and a 1-based number, and it keeps at most
 * one row marked as selected. Thumbnails are built lazily during binding and cached by page id.
 * movePage changes the order live while a drag is under way, and setPages replaces the whole list.
 * Taps report the row's current position to PageAdapterListener.
 */
package pages;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.media.ImageUtils;
import app.scan.ScanUtils;
import de.brirovex.makeacopy.R;
import export.PageAdapterListener;
import session.ScanRecord;

/**
 * The export screen's strip of page thumbnails, in document order. A tap selects a page (for
 * removal); dragging reorders (export.PageTouchCallback moves the rows, the page list is set when
 * the drag ends).
 */
public class PageAdapter extends RecyclerView.Adapter<PageAdapter.PageHolder> {
  /**
   * The longest side of a thumbnail, in pixels.
   */
  private static final int THUMB_SIDE = 240;

  public final PageAdapterListener listener;
  private final ArrayList<ScanRecord> pages = new ArrayList<>();
  // Small copies of the pages, by page id, so the strip does not draw full-size images.
  private final HashMap<String, Bitmap> thumbs = new HashMap<>();
  /**
   * Holds -1 when no row is selected.
   */
  private int selected = -1;

  public PageAdapter(PageAdapterListener listener) {
    this.listener = listener;
  }

  /** Shows the pages (null entries are left out). */
  public void setPages(List<ScanRecord> list) {
    pages.clear();
    if (list != null) {
      for (ScanRecord p : list) if (p != null) pages.add(p);
    }
    // A selection that now points past the end of the list is dropped.
    if (selected >= pages.size()) selected = -1;
    notifyDataSetChanged();
  }

  /** The pages in their shown order (a copy). */
  public ArrayList<ScanRecord> getPages() {
    return new ArrayList<>(pages);
  }

  public void movePage(int from, int to) {
    // A move with either index out of range is ignored.
    if (from < 0 || to < 0 || from >= pages.size() || to >= pages.size()) return;
    // The page is removed first and then inserted at to. For example, [A,B,C] with from=0 and to=2
    // gives [B,C] and then [B,C,A].
    pages.add(to, pages.remove(from));
    // The positions have shifted, so the old selected index no longer names the same page.
    selected = -1;
    notifyItemMoved(from, to);
  }

  public void setSelected(int position) {
    int old = selected;
    selected = position;
    // Both the old row and the new row are rebound, so the activated look moves from one to the
    // other.
    if (old >= 0) notifyItemChanged(old);
    if (position >= 0) notifyItemChanged(position);
  }

  @Override
  public int getItemCount() {
    return pages.size();
  }

  @NonNull
  @Override
  public PageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View view =
        LayoutInflater.from(parent.getContext()).inflate(R.layout.item_export_page, parent, false);
    return new PageHolder(view);
  }

  @Override
  public void onBindViewHolder(@NonNull PageHolder holder, int position) {
    ScanRecord page = pages.get(position);
    holder.image.setImageBitmap(thumbOf(page));
    holder.number.setText(String.valueOf(position + 1));
    holder.itemView.setActivated(position == selected);
    holder.itemView.setOnClickListener(
        v -> {
          // The position is read at tap time, because drag moves shift rows without rebinding
          // them.
          int pos = holder.getBindingAdapterPosition();
          if (pos != RecyclerView.NO_POSITION) listener.onPageClicked(pos);
        });
  }

  private Bitmap thumbOf(ScanRecord page) {
    Bitmap thumb = thumbs.get(page.id);
    if (thumb != null) return thumb;
    // The page's in-memory image comes first, then the thumbnail file, then the full image. Each
    // file is decoded at a reduced size to fit the thumbnail box.
    Bitmap source = page.bitmap;
    if (source == null) {
      source = ImageUtils.decodeSampledBitmap(THUMB_SIDE, THUMB_SIDE, page.thumbPath);
      if (source == null) source = ImageUtils.decodeSampledBitmap(THUMB_SIDE, THUMB_SIDE, page.imagePath);
      // If nothing can be decoded, nothing is cached, so the next bind tries again.
      if (source == null) return null;
    }
    int w = source.getWidth();
    int h = source.getHeight();
    // The scale never goes above 1, so small images are not enlarged. For example, a 3000x4000
    // source gives 240/4000 = 0.06, which is 180x240.
    float scale = Math.min(1f, (float) THUMB_SIDE / Math.max(w, h));
    thumb =
        Bitmap.createScaledBitmap(
            source, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
    // A page whose rotation is not in its image yet is shown upright.
    if (ScanUtils.shouldRotate(page.rotationDegrees, page.orientationMode, page.bitmap == null)) {
      thumb = ScanUtils.rotateBitmap(thumb, page.rotationDegrees);
    }
    thumbs.put(page.id, thumb);
    return thumb;
  }

  /** One page of the strip: its thumbnail and number. */
  public static final class PageHolder extends RecyclerView.ViewHolder {
    public final ImageView image;
    public final TextView number;

    public PageHolder(View view) {
      super(view);
      image = view.findViewById(R.id.export_page_thumb);
      number = view.findViewById(R.id.export_page_number);
    }
  }
}
