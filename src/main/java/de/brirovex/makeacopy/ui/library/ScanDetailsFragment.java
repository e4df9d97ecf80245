/*
 * Shows one library scan. onCreate reads the scan id and registers the add-file picker.
 * onViewCreated binds the views, gives each button a ScanDetailsClickListener with its own action
 * number, sets up inset padding and starts a background load while the loading view shows. The
 * loaded scan and the open PDF (descriptor, renderer, page count, current page) live in public
 * fields that the background tasks fill and the page buttons step through. renderPage and closePdf
 * lock on the fragment, so a render and a close never overlap, and the PDF is closed with the
 * view.
 */
package de.brirovex.makeacopy.ui.library;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;

import de.brirovex.makeacopy.R;
import de.brirovex.makeacopy.data.library.CollectionEntity;
import de.brirovex.makeacopy.data.library.ScanEntity;

import app.callbacks.CallbackDispatcher;
import app.library.repo.LibraryRepo;
import app.ui.actions.CollectionChoiceListener;
import app.ui.actions.DialogShowListener;
import app.ui.actions.ScanDetailsClickListener;
import app.ui.actions.ScanDetailsFragmentBase;
import app.ui.actions.ScanDetailsLoadTask;
import app.ui.actions.ScanDetailsTask;
import app.ui.actions.WindowInsetsPaddingListener;
import uiutils.ToastUtils;
import util.FeatureFlags;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * The details of one library scan (argument "scanId"): title, meta line, preview of its document
 * (a PDF page by page, or an image), and rename, delete, share, open, cover export, "add to
 * collection" and "add file".
 * The work runs in ScanDetailsTask, UiTaskRunnable kinds 6 and 7, ScanDetailsLoadTask and
 * ThumbnailUpdateTask; the buttons go to ScanDetailsClickListener.
 */
public class ScanDetailsFragment extends ScanDetailsFragmentBase {
  public LibraryRepo collectionsRepository;
  public LibraryRepo scansRepository;
  /**
   * Null when the fragment was created without arguments.
   */
  public String scanId;
  /** The loaded scan; null until UiTaskRunnable kind 6 binds it. */
  public ScanEntity scan;

  public View header;
  public TextView titleView;
  public TextView metaView;
  public View openButton;
  public View shareButton;
  public View relinkButton;
  /**
   * loadingView and contentView swap visibility: loading shows and content hides while
   * ScanDetailsTask runs.
   */
  public View loadingView;
  public View contentView;
  public ImageView previewImage;
  public View pageControls;
  public TextView pageLabel;
  public View prevPageButton;
  public View nextPageButton;

  /** The open PDF of the scan (UiTaskRunnable kind 7), page by page. */
  public ParcelFileDescriptor descriptor;
  public PdfRenderer renderer;
  /**
   * Both are 0 when no PDF is open; currentPage counts from 0 and is shown plus one.
   */
  public int pageCount;
  public int currentPage;

  /** "Add file": picks a document; the result goes to CallbackDispatcher's default kind. */
  public ActivityResultLauncher<String[]> addFileLauncher;

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    scanId = args != null ? args.getString("scanId") : null;
    // Registered in onCreate because AndroidX requires launchers to exist before the fragment
    // starts; OpenDocument takes the array of MIME types to offer.
    addFileLauncher =
        registerForActivityResult(
            new ActivityResultContracts.OpenDocument(), new CallbackDispatcher(0, this));
  }

  @Override
  public View onCreateView(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle state) {
    return inflater.inflate(R.layout.fragment_scan_details, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    header = view.findViewById(R.id.details_header);
    titleView = view.findViewById(R.id.details_title);
    metaView = view.findViewById(R.id.details_meta);
    openButton = view.findViewById(R.id.details_open);
    shareButton = view.findViewById(R.id.details_share);
    relinkButton = view.findViewById(R.id.details_relink);
    loadingView = view.findViewById(R.id.details_loading);
    contentView = view.findViewById(R.id.details_content);
    previewImage = view.findViewById(R.id.details_preview);
    pageControls = view.findViewById(R.id.details_page_controls);
    pageLabel = view.findViewById(R.id.details_page_label);
    prevPageButton = view.findViewById(R.id.details_page_prev);
    nextPageButton = view.findViewById(R.id.details_page_next);

    // Action numbers by button: 0 title edit, 1 previous page, 2 next page, 3 delete, 4 share, 5
    // open, 6 export, 7 back.
    view.findViewById(R.id.details_edit_title).setOnClickListener(new ScanDetailsClickListener(this, 0));
    prevPageButton.setOnClickListener(new ScanDetailsClickListener(this, 1));
    nextPageButton.setOnClickListener(new ScanDetailsClickListener(this, 2));
    view.findViewById(R.id.details_delete).setOnClickListener(new ScanDetailsClickListener(this, 3));
    shareButton.setOnClickListener(new ScanDetailsClickListener(this, 4));
    openButton.setOnClickListener(new ScanDetailsClickListener(this, 5));
    view.findViewById(R.id.details_export).setOnClickListener(new ScanDetailsClickListener(this, 6));
    view.findViewById(R.id.details_back).setOnClickListener(new ScanDetailsClickListener(this, 7));
    view.findViewById(R.id.details_add_to_collection).setOnClickListener(v -> addToCollection());

    // The layout's margins are read once, before any inset arrives, so the listener adds insets to
    // these base values and not to values already padded; the casts need margin-aware layout
    // params on both views.
    ViewGroup.MarginLayoutParams headerParams = (ViewGroup.MarginLayoutParams) header.getLayoutParams();
    ViewGroup.MarginLayoutParams controlsParams =
        (ViewGroup.MarginLayoutParams) pageControls.getLayoutParams();
    ViewCompat.setOnApplyWindowInsetsListener(
        view,
        new WindowInsetsPaddingListener(
            this,
            view.getPaddingLeft(),
            view.getPaddingTop(),
            view.getPaddingRight(),
            view.getPaddingBottom(),
            headerParams.topMargin,
            pageControls,
            controlsParams.bottomMargin));

    // The loading view shows first with the content hidden until the background load finishes.
    loadingView.setVisibility(View.VISIBLE);
    contentView.setVisibility(View.GONE);
    new Thread(new ScanDetailsTask(this, 0)).start();
  }

  @Override
  public void onDestroyView() {
    // Closed before the view goes because the renderer and descriptor hold the file open; because
    // closePdf is synchronized, it waits for a page that is still rendering.
    closePdf();
    super.onDestroyView();
  }

  /**
   * "Add to collection": loads the collections off the UI thread, then lists their names and a
   * last "new collection" entry, answered by CollectionChoiceListener.
   */
  public void addToCollection() {
    // The thread keeps only the application context and its own reference to the id, not the
    // fragment's context.
    Context appCtx = requireContext().getApplicationContext();
    String id = scanId;
    new Thread(
            () -> {
              List collections;
              try {
                // Any failure while loading the collections ends quietly, with no dialog shown.
                collections = collectionsRepository.getAllCollections(appCtx);
              } catch (Throwable e) {
                return;
              }
              // Checked here and again in showCollectionChoice, because the fragment can detach
              // between posting and running.
              if (isAdded()) {
                requireActivity().runOnUiThread(() -> showCollectionChoice(appCtx, id, collections));
              }
            })
        .start();
  }

  private void showCollectionChoice(Context appCtx, String id, List collections) {
    if (!isAdded()) return;
    int count = collections.size();
    // One slot more than there are collections, for the trailing entry: with 3 collections,
    // names[0..2] are their names, names[3] is "new collection", and CollectionChoiceListener is
    // given count 3.
    String[] names = new String[count + 1];
    for (int i = 0; i < count; i++) names[i] = ((CollectionEntity) collections.get(i)).name;
    names[count] = getString(R.string.details_new_collection_entry);
    AlertDialog dlg =
        new AlertDialog.Builder(requireContext())
            .setTitle(R.string.details_add_to_collection)
            .setItems(names, new CollectionChoiceListener(this, count, appCtx, id, collections))
            .create();
    dlg.setOnShowListener(new DialogShowListener(this, dlg, 2));
    dlg.show();
  }

  /** The scan's document: its first exported file (a content or file URI, or a plain path). */
  public Uri getFileUri() {
    ScanEntity s = scan;
    // No loaded scan, or no export path, gives null.
    String path = s != null ? FeatureFlags.firstExportPath(s.exportPathsJson) : null;
    if (path == null || path.isEmpty()) return null;
    // Strings already in URI form are parsed as they are; any other string is taken as a file
    // path, so a plain path ending in scan.pdf becomes a file URI.
    if (path.startsWith("content://") || path.startsWith("file://")) return Uri.parse(path);
    return Uri.fromFile(new File(path));
  }

  /** Whether the URI names a PDF by its file name (the MIME type is checked by the callers). */
  public static boolean isPdfUri(Uri uri) {
    if (uri == null) return false;
    String name = uri.getLastPathSegment();
    // With no last path segment, the whole URI string is tested instead.
    if (name == null) name = uri.toString();
    // Locale.ROOT keeps the lower-casing independent of the device language, so ".PDF" also
    // matches.
    return name.toLowerCase(Locale.ROOT).endsWith(".pdf");
  }

  /** The MIME type the provider reports, else the one of the file extension, else any. */
  public String getMimeType(Uri uri) {
    String type = null;
    try {
      // The provider may fail or throw; any throwable falls through to the extension lookup.
      type = requireContext().getContentResolver().getType(uri);
    } catch (Throwable ignored) {
      // fall back to the extension
    }
    if (type == null) {
      String name = uri.getLastPathSegment();
      int dot = name != null ? name.lastIndexOf('.') : -1;
      if (dot >= 0) {
        type =
            MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
      }
    }
    return type != null ? type : "*/*";
  }

  /** Renders one page of the open PDF for the preview, or null when there is none. */
  public synchronized Bitmap renderPage(int index) {
    PdfRenderer r = renderer;
    // An out-of-range index or no open PDF gives null instead of throwing. A PdfRenderer allows
    // only one open page at a time, and try-with-resources closes the page before the next call
    // can open one.
    if (r == null || index < 0 || index >= r.getPageCount()) return null;
    try (PdfRenderer.Page page = r.openPage(index)) {
      return render(page);
    }
  }

  /** The first page of a PDF that is not the scan's open document (a preview or cover path). */
  public Bitmap renderPdfPreview(Uri uri) {
    ContentResolver resolver = requireContext().getContentResolver();
    // Each call opens and closes its own descriptor and renderer and leaves the shared fields
    // alone; any error, including a file that is not a PDF, gives null.
    try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "r")) {
      if (pfd == null) return null;
      try (PdfRenderer r = new PdfRenderer(pfd)) {
        // An empty document has no page 0 to open.
        if (r.getPageCount() == 0) return null;
        try (PdfRenderer.Page page = r.openPage(0)) {
          return render(page);
        }
      }
    } catch (Throwable e) {
      return null;
    }
  }

  /** A white page at most 1080 pixels wide (twice the PDF size for small pages). */
  private static Bitmap render(PdfRenderer.Page page) {
    // The width is capped at 1080 pixels and the scale at 2. A 612×792 page gets scale 1080/612 ≈
    // 1.76 and becomes 1080×1398; a 300-wide page gets scale 2 and becomes 600 wide. Math.max(1,
    // …) avoids dividing by zero and a zero-sized bitmap.
    float scale = Math.min(2f, 1080f / Math.max(1, page.getWidth()));
    Bitmap bmp =
        Bitmap.createBitmap(
            Math.max(1, Math.round(page.getWidth() * scale)),
            Math.max(1, Math.round(page.getHeight() * scale)),
            Bitmap.Config.ARGB_8888);
    // PdfRenderer draws only the page content onto the bitmap, so it is filled white first;
    // otherwise blank areas would stay transparent.
    bmp.eraseColor(Color.WHITE);
    page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
    return bmp;
  }

  /** Closes the open PDF, if any. */
  public synchronized void closePdf() {
    // The renderer is closed before its descriptor, and each close is tried on its own, so a
    // failure in one still lets the other close.
    try {
      if (renderer != null) renderer.close();
    } catch (Throwable ignored) {
      // already closed
    }
    try {
      if (descriptor != null) descriptor.close();
    } catch (Throwable ignored) {
      // already closed
    }
    // Once these are reset, renderPage returns null and the page count reads 0 until a PDF is
    // opened again.
    renderer = null;
    descriptor = null;
    pageCount = 0;
    currentPage = 0;
  }

  /** Shows an image file or URI (a PDF by its first page) in the preview, decoded off the UI thread. */
  public void showImage(String path) {
    // With no path, the preview is cleared and hidden at once on the calling thread.
    if (path == null || path.isEmpty()) {
      previewImage.setImageDrawable(null);
      previewImage.setVisibility(View.GONE);
      return;
    }
    // Each call starts a new ScanDetailsLoadTask thread in mode 1.
    new Thread(new ScanDetailsLoadTask(this, path, 1)).start();
  }

  /** The first PDF page is on show: the page controls appear for documents of several pages. */
  public void onPreviewReady() {
    loadingView.setVisibility(View.GONE);
    // With pageCount 1 the page controls stay hidden; with 3 they show.
    pageControls.setVisibility(pageCount > 1 ? View.VISIBLE : View.GONE);
    updateUi();
  }

  /** The page label and the previous/next buttons for the page on show. */
  public void updateUi() {
    // Null before onViewCreated, so there is nothing to update then.
    if (pageLabel == null) return;
    // One-based for display: currentPage 0 with pageCount 3 is shown as page 1 of 3.
    pageLabel.setText(getString(R.string.details_page_indicator, currentPage + 1, pageCount));
    prevPageButton.setEnabled(currentPage > 0);
    // Next is disabled on the last index, pageCount - 1; with 3 pages that is index 2.
    nextPageButton.setEnabled(currentPage < pageCount - 1);
  }

  /** A new cover was stored: say so and load the scan again. */
  public void onCoverUpdated() {
    // A cover update that finishes after the fragment has detached is dropped without a message.
    if (!isAdded()) return;
    ToastUtils.showResource(requireContext(), R.string.details_cover_saved, Toast.LENGTH_SHORT);
    // Reloads with the same ScanDetailsTask kind 0 that onViewCreated starts.
    new Thread(new ScanDetailsTask(this, 0)).start();
  }
}
