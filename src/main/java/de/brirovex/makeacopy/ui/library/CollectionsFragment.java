/*
 * Lists the library's collections and offers dialogs to create, rename and delete them. Every
 * reload and every change runs on a new background thread that is handed this fragment. The
 * adapter reports back through a FragmentHolder that wraps this fragment, and the view fields are
 * public. The list is read again on every resume, so the counts are current after returning from a
 * collection's scans.
 */
package de.brirovex.makeacopy.ui.library;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.brirovex.makeacopy.R;

import app.callbacks.UiTaskRunnable;
import app.library.repo.LibraryRepo;
import app.scan.ScanUtils;
import app.ui.actions.CollectionItem;
import app.ui.actions.CollectionItemAdapter;
import app.ui.actions.CollectionsFragmentBase;
import app.ui.actions.CollectionsRunnable;
import app.ui.actions.FragmentHolder;

/**
 * The library's collections with their number of scans. A tap opens the collection's scans, a long
 * press renames or deletes it (only an empty one), and "new collection" creates one. Loading is
 * CollectionsRunnable kind 0 with UiTaskRunnable kind 5; creating is UiTaskRunnable kind 4.
 */
public class CollectionsFragment extends CollectionsFragmentBase {
  public LibraryRepo collectionsRepository;
  public CollectionItemAdapter adapter;
  /**
   * The loading, list and empty views are looked up once in onViewCreated and stay null before it.
   */
  public View loadingView;
  public RecyclerView listView;
  public View emptyView;

  @Override
  public View onCreateView(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle state) {
    return inflater.inflate(R.layout.fragment_collections, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    loadingView = view.findViewById(R.id.collections_loading);
    listView = view.findViewById(R.id.collections_list);
    emptyView = view.findViewById(R.id.collections_empty);
    adapter = new CollectionItemAdapter();
    // Row events reach this fragment, for example editCollection on a long press, through the
    // FragmentHolder set as the adapter's listener.
    adapter.listener = new FragmentHolder(this);
    listView.setLayoutManager(new LinearLayoutManager(requireContext()));
    listView.setAdapter(adapter);
    // The create button only opens the name dialog; nothing is written until OK is pressed with a
    // name.
    view.findViewById(R.id.collections_create).setOnClickListener(v -> createCollection());
  }

  @Override
  public void onResume() {
    super.onResume();
    // Counts change while the scans of a collection are on show, so the list is read again here.
    new Thread(new CollectionsRunnable(this, 0)).start();
  }

  /** Asks for a name; a name that is blank after trimming creates nothing. */
  private void createCollection() {
    // A bare EditText is the whole dialog view, and its hint is its only label.
    EditText input = new EditText(requireContext());
    input.setHint(R.string.edittext_hint);
    AlertDialog dialog =
        new AlertDialog.Builder(requireContext())
            .setTitle(R.string.fragment_title_new_collection)
            .setView(input)
            .setPositiveButton(
                R.string.btn_ok,
                (d, which) -> {
                  // Trimmed, so spaces at either end are not stored and a name of only spaces is
                  // ignored.
                  String name = String.valueOf(input.getText()).trim();
                  if (!name.isEmpty()) {
                    // The trimmed name goes to UiTaskRunnable kind 4 on a new thread; the dialog
                    // closes whether or not anything starts.
                    new Thread(new UiTaskRunnable(4, this, name)).start();
                  }
                })
            .setNegativeButton(R.string.btn_cancel, null)
            .create();
    // Tinting waits for the show event because an AlertDialog's buttons exist only once it is
    // shown.
    dialog.setOnShowListener(d -> ScanUtils.tintDialogButtons(dialog, requireContext()));
    dialog.show();
  }

  /** Long press on a row: rename the collection, or delete it when it holds no scans. */
  public void editCollection(CollectionItem item) {
    EditText input = new EditText(requireContext());
    input.setHint(R.string.edittext_hint);
    // Filled in with the current name, so the user edits it rather than typing it again.
    input.setText(item.name);
    AlertDialog dialog =
        new AlertDialog.Builder(requireContext())
            .setTitle(item.name)
            .setView(input)
            .setPositiveButton(
                R.string.btn_ok,
                (d, which) -> {
                  String name = String.valueOf(input.getText()).trim();
                  // A name that matches the current one after trimming starts no rename; for
                  // example, " Work " typed for a collection named Work does nothing.
                  if (!name.isEmpty() && !name.equals(item.name)) {
                    new Thread(new CollectionsRunnable(this, 2, item, name)).start();
                  }
                })
            .setNeutralButton(
                R.string.btn_delete,
                (d, which) -> new Thread(new CollectionsRunnable(this, 3, item, null)).start())
            .setNegativeButton(R.string.btn_cancel, null)
            .create();
    dialog.setOnShowListener(d -> ScanUtils.tintDialogButtons(dialog, requireContext()));
    dialog.show();
  }
}
