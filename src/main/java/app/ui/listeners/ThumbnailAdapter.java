/*
 * Lists one row per PDF page with a fixed count, showing each page's thumbnail once it has been
 * stored in the thumbnails array and a placeholder until then. Tapping a row hands its position
 * and the shared pending import to an ActionClickListener.
 */
package app.ui.listeners;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import de.brirovex.makeacopy.R;

public final class ThumbnailAdapter extends RecyclerView.Adapter {
  public final PopupMenuItemListener pendingImport;
  public final Fragment fragment;
  public final int pageCount;
  /**
   * Sized to pageCount at construction; slots stay null until a thumbnail arrives.
   */
  public final Bitmap[] thumbnails;

  public ThumbnailAdapter(int pageCount, Fragment fragment,
      PopupMenuItemListener pendingImport) {
    this.pageCount = pageCount;
    this.thumbnails = new Bitmap[pageCount];
    this.pendingImport = pendingImport;
    this.fragment = fragment;
  }

  @Override
  public final int getItemCount() {
    return pageCount;
  }

  @Override
  public final void onBindViewHolder(
      RecyclerView.ViewHolder holder, int position) {
    PageViewHolder pageHolder = (PageViewHolder) holder;
    TextView title = pageHolder.title;
    View placeholder = pageHolder.placeholder;
    ImageView thumbnail = pageHolder.thumbnail;
    // Labels are 1-based, so position 0 shows page 1.
    title.setText(this.fragment.getString(
        R.string.pdf_import_page_title, position + 1));
    pageHolder.pageNumber.setText(String.valueOf(position + 1));
    Bitmap thumb = this.thumbnails[position];
    if (thumb != null) {
      thumbnail.setImageBitmap(thumb);
      placeholder.setVisibility(View.GONE);
    } else {
      // Rows are recycled, so the image is cleared here; otherwise a row could show another page's
      // bitmap.
      thumbnail.setImageBitmap(null);
      placeholder.setVisibility(View.VISIBLE);
    }
    // A new listener per bind keeps a recycled row reporting its current position.
    pageHolder.itemView.setOnClickListener(
        new ActionClickListener(this, position));
  }

  @Override
  public final RecyclerView.ViewHolder onCreateViewHolder(
      ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_pdf_import_page, parent, false);
    return new PageViewHolder(view);
  }
}
