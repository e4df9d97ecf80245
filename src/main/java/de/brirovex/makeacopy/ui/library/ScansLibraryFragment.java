/*
 * Lists scans in a RecyclerView through a ScanSelection adapter, with a title, loading and empty
 * views, and a button that removes the selected scans from the shown collection. The collection id
 * and name are read from the fragment arguments in onCreate and used when the view is built. A
 * worker thread loads the list again each time the screen resumes. Selection changes reach the
 * button through updateSelectionUi, and removal runs UiTaskRunnable kind 9 for each scan off the
 * main thread.
 */
package de.brirovex.makeacopy.ui.library;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.brirovex.makeacopy.R;
import de.brirovex.makeacopy.data.library.ScanEntity;

import app.callbacks.UiTaskRunnable;
import app.library.repo.LibraryRepo;
import app.ui.actions.FragmentHolder;
import app.ui.actions.ScanSelection;
import app.ui.actions.ScansLibraryFragmentBase;
import app.ui.actions.ScansLibraryRunnable;

import java.util.ArrayList;

/**
 * The scans of one collection (arguments "collectionId", "collectionName"; all scans without an
 * id). A tap opens a scan's details; a long press selects it, and the selected scans can be
 * removed from the collection (UiTaskRunnable kind 9, then ScansLibraryRunnable kind 0 reloads).
 */
public class ScansLibraryFragment extends ScansLibraryFragmentBase {
  public LibraryRepo collectionsRepository;
  public LibraryRepo scansRepository;
  /**
   * Stays null without arguments or without the key, and then updateSelectionUi keeps the remove
   * button hidden.
   */
  public String collectionId;
  public String collectionName;
  public ScanSelection adapter;
  public RecyclerView listView;
  public View loadingView;
  public View emptyView;
  public Button removeButton;

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    if (args != null) {
      collectionId = args.getString("collectionId");
      collectionName = args.getString("collectionName");
    }
  }

  @Override
  public View onCreateView(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle state) {
    return inflater.inflate(R.layout.fragment_scans_library, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    TextView title = view.findViewById(R.id.scans_library_title);
    // Without a collection name the title falls back to the all-scans string.
    title.setText(collectionName != null ? collectionName : getString(R.string.scans_library_all));
    listView = view.findViewById(R.id.scans_library_list);
    loadingView = view.findViewById(R.id.scans_library_loading);
    emptyView = view.findViewById(R.id.scans_library_empty);
    removeButton = view.findViewById(R.id.scans_library_remove);
    adapter = new ScanSelection(new FragmentHolder(this));
    listView.setLayoutManager(new LinearLayoutManager(requireContext()));
    listView.setAdapter(adapter);
    removeButton.setOnClickListener(v -> removeSelected());
  }

  @Override
  public void onResume() {
    super.onResume();
    // A scan deleted or renamed on its details screen shows here on return.
    new Thread(new ScansLibraryRunnable(this, 1)).start();
  }

  /** "Remove from collection" is offered while scans of a collection are selected. */
  public void updateSelectionUi() {
    // Selection can change before onViewCreated has found the button; until then there is nothing
    // to update.
    if (removeButton == null) return;
    int count = adapter.selected().size();
    removeButton.setVisibility(collectionId != null && count > 0 ? View.VISIBLE : View.GONE);
    // The count goes into the label even while the button is hidden, so it is already correct when
    // the button is shown.
    removeButton.setText(getString(R.string.scans_library_remove_selected, count));
  }

  private void removeSelected() {
    ArrayList<ScanEntity> selected = adapter.selected();
    // Hidden at once, before the worker starts, so the same selection cannot be sent again while
    // the worker runs unless updateSelectionUi shows the button.
    removeButton.setVisibility(View.GONE);
    new Thread(
            () -> {
              for (ScanEntity scan : selected) {
                // run() is called directly, so the removals happen one after another on this
                // worker thread, in the order of the selection list.
                new UiTaskRunnable(9, this, scan).run();
              }
            })
        .start();
  }
}
