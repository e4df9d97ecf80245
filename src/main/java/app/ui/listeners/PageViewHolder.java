/*
 * Holds the four views of one inflated page row, looked up once here so each bind reuses them
 * instead of searching the layout again.
 */
package app.ui.listeners;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.brirovex.makeacopy.R;

public final class PageViewHolder extends RecyclerView.ViewHolder {
  public final ImageView thumbnail;
  public final TextView title;
  public final TextView pageNumber;
  public final View placeholder;

  public PageViewHolder(View view) {
    super(view);
    // Any id missing from the inflated layout leaves its field null.
    this.thumbnail = view.findViewById(R.id.pdf_import_page_thumbnail);
    this.title = view.findViewById(R.id.pdf_import_page_label);
    this.pageNumber = view.findViewById(R.id.pdf_import_page_number);
    this.placeholder = view.findViewById(R.id.pdf_import_page_placeholder);
  }
}
