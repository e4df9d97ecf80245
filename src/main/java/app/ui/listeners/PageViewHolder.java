package app.ui.listeners;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Looks up the row's views once per holder, so binding does not repeat findViewById calls.
 */
public final class PageViewHolder extends RecyclerView.ViewHolder {
  public final ImageView thumbnail;
  public final TextView title;
  public final TextView pageNumber;
  public final View placeholder;

  public PageViewHolder(View view) {
    super(view);
    this.thumbnail = view.findViewById(2131231227);
    this.title = view.findViewById(2131231224);
    this.pageNumber = view.findViewById(2131231225);
    // Only the visibility of the placeholder is used, so a plain View is enough.
    this.placeholder = view.findViewById(2131231387);
  }
}
