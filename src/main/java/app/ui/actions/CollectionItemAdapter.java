/*
 * Shows CollectionItem entries in a RecyclerView using the platform two-line row. The name goes on
 * the first line and the formatted scan count on the second, with click and long-click handlers
 * built from this adapter and the item.
 */
package app.ui.actions;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.brirovex.makeacopy.R;

import app.ui.listeners.ActionClickListener2;

import java.util.ArrayList;

public final class CollectionItemAdapter extends RecyclerView.Adapter<TwoLineViewHolder> {
  /**
   * Filled by callers; RecyclerView needs a notify call after changes before it redraws.
   */
  public final ArrayList<CollectionItem> items = new ArrayList<>();
  public FragmentHolder listener;

  @NonNull
  @Override
  public TwoLineViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    // attachToRoot is false because RecyclerView attaches the row itself.
    View v =
        LayoutInflater.from(parent.getContext())
            .inflate(android.R.layout.simple_list_item_2, parent, false);
    return new TwoLineViewHolder(v);
  }

  @Override
  public void onBindViewHolder(@NonNull TwoLineViewHolder holder, int position) {
    CollectionItem item = items.get(position);
    holder.primaryText.setText(item.name);
    String sub = holder.secondaryText.getContext().getString(R.string.label_format_scans, item.count);
    holder.secondaryText.setText(sub);
    // Listeners are replaced on every bind, so a recycled row acts on its current item.
    holder.itemView.setOnClickListener(new ActionClickListener2(2, this, item));
    holder.itemView.setOnLongClickListener(new ActionClickListener2(1, this, item));
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

}
