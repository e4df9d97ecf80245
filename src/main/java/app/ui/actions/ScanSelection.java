/*
 * Keeps the shown scans in items and the selection in a map keyed by scan id, so a selection
 * survives a reload as long as its id is still listed. Binding stores each row's scan in the view
 * tag. The long-press handler reads that tag back, flips the map entry, redraws the row and posts
 * the new selected count.
 */
package app.ui.actions;

import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.brirovex.makeacopy.R;
import de.brirovex.makeacopy.data.library.ScanEntity;

import app.ui.listeners.ActionClickListener2;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The scans list of the scans library: title and "date • pages" per row. A tap opens the scan
 * (ActionClickListener2 kind 4); a long press selects or deselects it, and DeferredScanAction kind
 * 1 then reports the number selected.
 */
public final class ScanSelection extends RecyclerView.Adapter<TwoLineViewHolder>
    implements View.OnLongClickListener {
  /** Selection state by scan id; only TRUE entries count as selected. */
  public final Map<String, Boolean> selections = new HashMap<>();
  public final ArrayList<ScanEntity> items = new ArrayList<>();
  public final FragmentHolder holder;

  public ScanSelection(FragmentHolder holder) {
    this.holder = holder;
  }

  /** The selected scans, in list order. */
  public ArrayList<ScanEntity> selected() {
    ArrayList<ScanEntity> out = new ArrayList<>();
    for (ScanEntity s : items) {
      // Walks items rather than the map, so the result follows list order and skips ids that are
      // no longer shown.
      if (Boolean.TRUE.equals(selections.get(s.id))) out.add(s);
    }
    return out;
  }

  /** Shows scans; selections of scans no longer listed are dropped. */
  public void setItems(List<?> scans) {
    items.clear();
    for (Object o : scans) items.add((ScanEntity) o);
    // Example: with A and C selected and a new list of B and C, only C is kept and A's entry is
    // dropped.
    HashMap<String, Boolean> kept = new HashMap<>();
    for (ScanEntity s : items) {
      if (Boolean.TRUE.equals(selections.get(s.id))) kept.put(s.id, Boolean.TRUE);
    }
    selections.clear();
    selections.putAll(kept);
    // The whole list is redrawn because both the rows and the selection may have changed.
    notifyDataSetChanged();
  }

  @NonNull
  @Override
  public TwoLineViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View v =
        LayoutInflater.from(parent.getContext())
            .inflate(android.R.layout.simple_list_item_2, parent, false);
    return new TwoLineViewHolder(v);
  }

  @Override
  public void onBindViewHolder(@NonNull TwoLineViewHolder row, int position) {
    ScanEntity s = items.get(position);
    // A null or empty title falls back to the scan id.
    row.primaryText.setText(s.title != null && !s.title.isEmpty() ? s.title : s.id);
    String date = DateFormat.getDateFormat(row.itemView.getContext()).format(new Date(s.createdAt));
    // Math.max with 1 makes a page count of 0 show as one page.
    String pages =
        row.itemView.getContext().getString(R.string.details_pages_format, Math.max(1, s.pageCount));
    row.secondaryText.setText(date + " \u2022 " + pages);
    boolean selected = Boolean.TRUE.equals(selections.get(s.id));
    row.itemView.setActivated(selected);
    // Selected rows get a tinted background and all others are set back to transparent, because
    // recycled views keep the colour of their last scan.
    row.itemView.setBackgroundColor(selected ? 0x3380868B : Color.TRANSPARENT);
    // onLongClick reads this tag to find the scan of a pressed row.
    row.itemView.setTag(s);
    row.itemView.setOnClickListener(new ActionClickListener2(4, this, s));
    row.itemView.setOnLongClickListener(this);
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  @Override
  public boolean onLongClick(View v) {
    ScanEntity s = (ScanEntity) v.getTag();
    // selected is the state after the toggle: true when the scan was not selected before.
    boolean selected = !Boolean.TRUE.equals(selections.get(s.id));
    if (selected) {
      selections.put(s.id, Boolean.TRUE);
    } else {
      selections.remove(s.id);
    }
    notifyItemChanged(items.indexOf(s));
    // Posted so that the feedback runs after this touch event, on the UI thread.
    v.post(new DeferredScanAction(holder.fragment, selected().size(), 1));
    // Returning true consumes the long press, so the tap listener does not also open the scan.
    return true;
  }
}
