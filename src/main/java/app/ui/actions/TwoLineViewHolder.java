/*
 * Caches the two text views of a platform two-line row so binding avoids repeated lookups.
 */
package app.ui.actions;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/** Simple ViewHolder using platform layout android.R.layout.simple_list_item_2. */
public final class TwoLineViewHolder extends RecyclerView.ViewHolder {
  public final TextView primaryText;
  public final TextView secondaryText;

  public TwoLineViewHolder(@NonNull View itemView) {
    super(itemView);
    // These ids belong to simple_list_item_2; a layout without them would leave the fields null.
    primaryText = itemView.findViewById(android.R.id.text1);
    secondaryText = itemView.findViewById(android.R.id.text2);
  }
}
