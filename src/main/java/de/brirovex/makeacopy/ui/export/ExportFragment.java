package de.brirovex.makeacopy.ui.export;

import common.ExportUtils;
import app.callbacks.UiTaskRunnable;
import common.PdfExportTask;
import app.ocr.model.ScanViewModel;
import common.TextObserver;

import app.camera.CameraController;
import app.ui.listeners.CameraState;

import export.BackPressCallback;
import export.ClickListener;
import export.ExportRunnable;
import export.ExportViewModel;
import export.FragmentObserver;
import export.OcrUpdateReceiver;
import export.PageAdapterListener;
import export.PageTouchCallback;
import export.ResultCallback;

import pages.PageAdapter;
import pages.PageListViewModel;
import session.ScanRecord;

import app.ocr.model.OcrUiState;
import settings.ExportSettingsViewModel;

import imaging.BitmapLoader;
import imaging.ExportStateObserver;
import imaging.ExportUiObserver;
import imaging.ImageProcessor;
import processing.BinarizeOptions;
import uiutils.ToastUtils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import de.brirovex.makeacopy.R;

import app.scan.ScanUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import provider.ProviderNotifier;

import databinding.FragmentExportBinding;

public class ExportFragment extends Fragment {

  private static final String TAG = "ExportFragment";
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  public final OcrUpdateReceiver ocrReceiver = new OcrUpdateReceiver(this);
  public FragmentExportBinding binding;
  public ExportViewModel exportViewModel;
  public CameraController previewViewModel;
  public ScanViewModel scanViewModel;
  public String documentName;
  public ActivityResultLauncher<String> pdfExportLauncher;
  public ActivityResultLauncher<String> txtExportLauncher;
  public ActivityResultLauncher<String> jpegExportLauncher;
  public ActivityResultLauncher<String> zipExportLauncher;
  public Uri pendingUri;
  public PageListViewModel pageListViewModel;
  public PageAdapter pageAdapter;
  public int selectedIndex = -1;
  public boolean pendingTextExport = false;
  // Tracks whether the OCR update receiver is currently registered
  public boolean receiverRegistered = false;
  public ExportSettingsViewModel settingsViewModel;

  /**
   * Creates a default file name for a document export operation.
   *
   * @return a default file name in the format {@code DOC_yyyyMMdd_HHmmss}, where the date and time
   *     represent the current timestamp when the method is invoked
   */
  public static @NonNull String createDefaultFileName() {
    // Second resolution, so two names created within the same second are equal.
    String timestamp =
        new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
    return ExportUtils.withPrefix("DOC_", timestamp);
  }

  /**
   * Starts the PDF export process for the specified document.
   *
   * @param docUri the URI of the document to be exported, or null if not explicitly provided
   */
  public final void startPdfExport(@Nullable String docName, int pageCount, @Nullable Uri docUri) {
    String name = docName != null ? docName : createDefaultFileName();
    // Zero or negative page counts are raised to 1.
    int numPages = Math.max(1, pageCount);
    Context appCtx = requireContext().getApplicationContext();
    // A new id for every export, so concurrent exports can be told apart.
    String taskId = UUID.randomUUID().toString();
    // Serialize the URI as a JSON array
    String docUriJson = (docUri != null) ? "[\"" + docUri + "\"]" : null;
    // Start PDF export via a background thread
    new Thread(new PdfExportTask(docUri, appCtx, taskId, name, numPages, docUriJson)).start();
  }

  /**
   * Launches the text file creation dialog for saving a document with a default name. If no
   * document name is provided, a default name is generated based on the current date and time. The
   * file is managed with a specific MIME type and extension.
   */
  public final void launchTxtCreate() {
    String base = documentName;
    if (base == null) {
      base = createDefaultFileName();
    } else {
      // strip extension if present
      int i = base.lastIndexOf('.');
      // Strips only a real extension. "scan.pdf" becomes "scan". ".notes" stays as is because the
      // dot is first, and "name." stays as is because the dot is last.
      if (i > 0 && i < base.length() - 1) base = base.substring(0, i);
    }
    String txtName = ExportUtils.withExtension(base, ".txt");
    txtExportLauncher.launch(txtName);
  }

  /**
   * Exports the provided scanned document on a background thread. Unless OCR is skipped, the
   * current OCR text and pages are passed along.
   *
   * @param page the {@link ScanRecord} object containing the document data to be exported; nothing
   *     happens unless its ID and bitmap are non-null
   */
  public final void exportDocument(@NonNull ScanRecord page) {
    // Pages without an id or bitmap are ignored, with no feedback.
    if (page.id == null || page.bitmap == null) {
      return;
    }
    Context appCtx = requireContext().getApplicationContext();
    String pageId = page.id;
    // Check if OCR should be skipped
    boolean skipOcr =
        requireContext()
            .getSharedPreferences("export_options", Context.MODE_PRIVATE)
            .getBoolean("skip_ocr", false);
    String ocrText = null;
    List<Integer> ocrPages = null;
    // With skip_ocr set, both the text and the page list stay null for the export.
    if (!skipOcr) {
      OcrUiState settingsState = settingsViewModel.state.getValue();
      ocrText =
          settingsState != null
              ? (settingsState.useEdited && settingsState.editedText != null
                  ? settingsState.editedText
                  : settingsState.recognizedText)
              : null;
      ocrPages =
          settingsState != null
              ? (settingsState.useEdited && settingsState.words != null
                  ? settingsState.words
                  : settingsState.blocks)
              : null;
    }

    new Thread(new ExportRunnable(this, appCtx, page, ocrText, ocrPages, pageId)).start();
  }

  /**
   * Persistently grants permission to access the specified URI.
   *
   * <p>This method takes the necessary steps to persist read and write permissions for the given
   * URI, ensuring that access to the URI is retained across device reboots. If the permission
   * request fails due to security exceptions or invalid arguments, failures are silently ignored.
   *
   * @param uri the URI for which persist permissions are to be granted
   */
  public final void persistUriPermission(@NonNull Uri uri) {
    try {
      ContentResolver cr = requireContext().getContentResolver();
      int flags =
          android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
              | android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
      // Both read and write grants are requested together. A provider that refuses persistence
      // throws, and the throw is ignored.
      cr.takePersistableUriPermission(uri, flags);
    } catch (SecurityException | IllegalArgumentException ignored) {
      // As a fallback, the URI grant may still work for the current session
    }
  }

  /**
   * Executes the given {@code Runnable} on the main thread. If the current thread is already the
   * main thread, the {@code Runnable} is executed immediately. Otherwise, it is posted to the main
   * thread's message queue for later execution. The method ensures safety by checking if the
   * fragment is currently attached and its binding is not null before executing or posting the
   * runnable.
   *
   * @param r the {@code Runnable} to be executed on the main thread
   */
  public final void runOnMainThread(@NonNull Runnable r) {
    // Avoid executing callbacks after the fragment has been detached or its view destroyed
    if (!isAdded() || binding == null) return;
    // Runs inline when already on the main thread, so the callback executes before this method
    // returns. Otherwise it is queued.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      r.run();
    } else {
      mainHandler.post(new UiTaskRunnable(3, this, r));
    }
  }

  /**
   * Reads the export options (at view creation, and when the options dialog closes): OCR text,
   * grayscale and format into the export view model, then the preview filters onto a ready
   * preview.
   */
  public final void applyExportOptions() {
    // Initialize OCR Preference
    SharedPreferences prefs =
        requireContext().getSharedPreferences("export_options", Context.MODE_PRIVATE);
    boolean includeOcr = prefs.getBoolean("include_ocr", false);
    // Unlike the preview filters, the legacy convert_to_grayscale preference is not consulted
    // here. Only pdf_bw_mode GRAYSCALE sets grayscale.
    boolean grayscale = "GRAYSCALE".equalsIgnoreCase(prefs.getString("pdf_bw_mode", null));

    boolean exportAsJpeg = prefs.getBoolean("export_as_jpeg", false);
    String jpegModeName = prefs.getString("jpeg_mode", "AUTO");
    try {
      ExportUtils.parseJpegMode(jpegModeName);
    } catch (IllegalArgumentException ignored) {
    }

    exportViewModel.includeOcr.setValue(includeOcr);
    exportViewModel.grayscale.setValue(grayscale);
    exportViewModel.setFormat(exportAsJpeg ? "JPEG" : "PDF");
    Bitmap preview = exportViewModel.preview.getValue();
    if (Boolean.TRUE.equals(exportViewModel.readyState.getValue()) && preview != null) {
      applyPreviewFilters(preview);
    }
  }

  /**
   * Applies preview filters to the given bitmap and updates the image preview in the UI. The
   * filters are applied based on user preferences, including grayscale conversion and binarization.
   *
   * @param src the source bitmap to which the filters should be applied; if {@code null}, no
   *     changes are made
   */
  public final void applyPreviewFilters(@Nullable Bitmap src) {
    if (binding == null || src == null) return;
    Context ctx = getContext();
    if (ctx == null) return;

    Bitmap bitmap = src;
    try {
      SharedPreferences prefs = ctx.getSharedPreferences("export_options", Context.MODE_PRIVATE);
      // Legacy grayscale preference; only kept for PDF when no known B/W mode is set
      boolean flagGrayscale = prefs.getBoolean("convert_to_grayscale", false);
      boolean exportAsJpeg = prefs.getBoolean("export_as_jpeg", false);

      // Map the JPEG mode or the PDF B/W mode to the preview flags
      boolean flagClassicBw = false;
      boolean flagOcrRobust = false;
      boolean flagSimpleBinarize = false;
      // In JPEG mode the legacy convert_to_grayscale preference is ignored; only jpeg_mode decides
      // the filter.
      if (exportAsJpeg) {
        flagGrayscale = false;
        String jpegModeName = prefs.getString("jpeg_mode", "AUTO");
        try {
          int jpegMode = ExportUtils.parseJpegMode(jpegModeName);
          // Modes 3 and 4 go through the classic B/W path, 5 through OCR binarize and 2 through
          // simple binarize. Any other value, or a parse failure, leaves every flag false.
          if (jpegMode == 3 || jpegMode == 4) flagClassicBw = true;
          else if (jpegMode == 5) flagOcrRobust = true;
          else if (jpegMode == 2) flagSimpleBinarize = true;
        } catch (Exception ignored) {
          /* treat as AUTO */
        }
      } else {
        // PDF path: pdf_bw_mode drives the B/W processing options
        try {
          String modeName = prefs.getString("pdf_bw_mode", null);
          // An unknown or absent pdf_bw_mode leaves flagGrayscale at the legacy
          // convert_to_grayscale value, so old grayscale settings still apply to PDF.
          if ("GRAYSCALE".equalsIgnoreCase(modeName)) {
            flagGrayscale = true;
          } else if ("ROBUST".equalsIgnoreCase(modeName) || "CLASSIC".equalsIgnoreCase(modeName)) {
            flagGrayscale = false;
            flagClassicBw = true;
          } else if ("OCR_ROBUST".equalsIgnoreCase(modeName)) {
            flagGrayscale = false;
            flagOcrRobust = true;
          }
        } catch (Throwable ignored) {
          /* no B/W processing */
        }
      }

      // Downscale for preview performance
      bitmap = ScanUtils.downscaleBitmap(src);

      // Only one filter runs, in this priority: classic B/W, then grayscale, then OCR-robust
      // binarize, then simple binarize. If no flag is set, the preview is only downscaled.
      if (flagClassicBw || flagGrayscale || flagOcrRobust || flagSimpleBinarize) {
        // Ensure OpenCV native libraries are initialized before using ImageProcessor
        try {
          // Initialized once. Failures are swallowed because each operation below has its own
          // catch and keeps the current bitmap.
          if (!ImageProcessor.initialized) {
            ImageProcessor.init(ctx.getApplicationContext());
          }
        } catch (Throwable ignored) {
          /* proceed; operations are guarded by exceptions */
        }

        if (flagClassicBw) {
          boolean useClassicOptions;
          try {
            // A classic flag can come from two different settings. Only JPEG mode 3 or PDF mode
            // CLASSIC get the explicit options below. JPEG mode 4 and PDF ROBUST use the default
            // options. A missing pdf_bw_mode reads as ROBUST here.
            useClassicOptions =
                exportAsJpeg
                    ? ExportUtils.parseJpegMode(prefs.getString("jpeg_mode", "AUTO")) == 3
                    : "CLASSIC".equalsIgnoreCase(prefs.getString("pdf_bw_mode", "ROBUST"));
          } catch (Throwable t) {
            useClassicOptions = false;
          }
          try {
            if (useClassicOptions) {
              BinarizeOptions opts = new BinarizeOptions();
              opts.mode = 2;
              opts.deskew = false;
              opts.denoise = false;
              Bitmap processed = ImageProcessor.process(bitmap, opts);
              // A null result keeps the downscaled bitmap.
              if (processed != null) bitmap = processed;
            } else {
              Bitmap result = ImageProcessor.process(bitmap, new BinarizeOptions());
              if (result != null) bitmap = result;
            }
          } catch (Throwable t) {
            // Keep the downscaled preview
          }
        } else if (flagGrayscale) {
          try {
            Bitmap gray = ImageProcessor.toGrayscale(bitmap);
            if (gray != null) bitmap = gray;
          } catch (Throwable t) {
            // Keep the downscaled preview
          }
        } else if (flagOcrRobust) {
          try {
            Bitmap binarized = ImageProcessor.ocrBinarize(bitmap, false);
            if (binarized != null) bitmap = binarized;
          } catch (Throwable t) {
            // Keep the downscaled preview
          }
        } else {
          // Simple binarize via OpenCV on a BGR copy of the bitmap
          Mat rgba = null;
          Mat bgr = null;
          try {
            rgba = new Mat();
            bgr = new Mat();
            Utils.bitmapToMat(bitmap, rgba);
            // bitmapToMat yields RGBA, while binarize is given a BGR Mat, hence the conversion
            // both ways.
            Imgproc.cvtColor(rgba, bgr, Imgproc.COLOR_RGBA2BGR);
            ImageProcessor.binarize(bgr);
            // Convert back to RGBA for display
            Imgproc.cvtColor(bgr, rgba, Imgproc.COLOR_BGR2RGBA);
            // A new ARGB_8888 bitmap of the same size, because matToBitmap needs matching
            // dimensions and a supported config.
            Bitmap out =
                Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(rgba, out);
            bitmap = out;
          } catch (Throwable t) {
            // Continue showing the downscaled bitmap if OpenCV ops fail for any reason
          } finally {
            if (rgba != null) {
              try {
                rgba.release();
              } catch (Throwable ignore) {
              }
            }
            if (bgr != null) {
              try {
                bgr.release();
              } catch (Throwable ignore) {
              }
            }
          }
        }
      }
    } catch (Throwable t) {
      // Fall back to the original bitmap
      bitmap = src;
    }
    // Set view bitmap (may have been scaled for performance)
    binding.previewImage.setImageBitmap(bitmap);
    binding.previewImage.setVisibility(View.VISIBLE);
  }

  /**
   * Enables or disables the export button based on the specified state.
   *
   * @param enabled Whether the export button should be enabled (true) or disabled (false).
   */
  public final void setSaveButtonEnabled(boolean enabled) {
    // Reads the field once, so the view cannot become null between the check and the call if
    // onDestroyView runs in between.
    FragmentExportBinding current = binding;
    if (current != null) {
      current.saveButton.setEnabled(enabled);
    }
  }

  /**
   * Writes the provided OCR text to a specified URI. If the text is null, an empty string is used
   * as the default content. The method ensures that the output stream is closed properly to avoid
   * resource leaks.
   *
   * @param uri the URI where the OCR text file should be saved
   * @param text the OCR text to be written to the file
   */
  public final void writeOcrText(@NonNull Uri uri, @Nullable String text) {
    try {
      // The stream is closed by try-with-resources on every path. A null stream is only logged,
      // with no toast.
      try (OutputStream os = requireContext().getContentResolver().openOutputStream(uri)) {
        if (os != null) {
          // Null text produces an empty file. The content is always UTF-8.
          String content = text != null ? text : "";
          os.write(content.getBytes(StandardCharsets.UTF_8));
          // The last export URI and the pending-text flag change only after a successful write.
          exportViewModel.setLastExportUri(uri);
          ToastUtils.showText(requireContext(), getString(R.string.done), Toast.LENGTH_SHORT);
          // Reset flag if it was set
          if (pendingTextExport) pendingTextExport = false;
        } else {
          Log.e(TAG, "exportOcrTextToTxt: Failed to open output stream for TXT file");
        }
      }
    } catch (FileNotFoundException | SecurityException e) {
      Log.e(TAG, "exportOcrTextToTxt: Permission or file error during TXT export", e);
      ToastUtils.showText(
          requireContext(), getString(R.string.error_export, e.getMessage()), Toast.LENGTH_SHORT);
    } catch (IOException e) {
      Log.e(TAG, "exportOcrTextToTxt: I/O error during TXT export", e);
      ToastUtils.showText(
          requireContext(), getString(R.string.error_export, e.getMessage()), Toast.LENGTH_SHORT);
    }
  }

  @Override
  public final View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Each required child view is looked up in turn. missingId always holds the last id tried, so
    // the exception at the end names the view that was absent.
    View view = inflater.inflate(R.layout.fragment_export, container, false);
    int missingId;
    bind:
    {
      missingId = R.id.export_options_button;
      ImageButton optionsButton = ViewBindings.findChildViewById(view, missingId);
      if (optionsButton == null) break bind;
      missingId = R.id.export_cancel_button;
      Button cancelButton = ViewBindings.findChildViewById(view, missingId);
      if (cancelButton == null) break bind;
      missingId = R.id.export_text_button;
      Button textButton = ViewBindings.findChildViewById(view, missingId);
      if (textButton == null) break bind;
      missingId = R.id.export_ocr_button;
      ImageButton ocrButton = ViewBindings.findChildViewById(view, missingId);
      if (ocrButton == null) break bind;
      missingId = R.id.export_delete_page_button;
      Button deleteButton = ViewBindings.findChildViewById(view, missingId);
      if (deleteButton == null) break bind;
      missingId = R.id.export_share_button;
      ImageButton shareButton = ViewBindings.findChildViewById(view, missingId);
      if (shareButton == null) break bind;
      missingId = R.id.export_add_page_button;
      ImageButton addPageButton = ViewBindings.findChildViewById(view, missingId);
      if (addPageButton == null) break bind;
      missingId = R.id.export_save_button;
      ImageButton saveButton = ViewBindings.findChildViewById(view, missingId);
      if (saveButton == null) break bind;
      missingId = R.id.export_preview_image;
      ImageView previewImage = ViewBindings.findChildViewById(view, missingId);
      if (previewImage == null) break bind;
      missingId = R.id.export_preview_layout;
      LinearLayout previewLayout = ViewBindings.findChildViewById(view, missingId);
      if (previewLayout == null) break bind;
      missingId = R.id.export_progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(view, missingId);
      if (progressBar == null) break bind;
      missingId = R.id.export_pages_label;
      // This view is only checked for presence. It is not passed into the binding.
      if (ViewBindings.findChildViewById(view, missingId) == null) break bind;
      missingId = R.id.export_pages_layout;
      LinearLayout pageListLayout = ViewBindings.findChildViewById(view, missingId);
      if (pageListLayout == null) break bind;
      missingId = R.id.export_pages_list;
      RecyclerView pageList = ViewBindings.findChildViewById(view, missingId);
      if (pageList == null) break bind;
      missingId = R.id.export_status_text;
      TextView statusText = ViewBindings.findChildViewById(view, missingId);
      if (statusText == null) break bind;

      // The layout root must be a ConstraintLayout, or this cast throws.
      ConstraintLayout root = (ConstraintLayout) view;
      binding =
          new FragmentExportBinding(
              root,
              optionsButton,
              cancelButton,
              textButton,
              ocrButton,
              deleteButton,
              shareButton,
              addPageButton,
              saveButton,
              previewImage,
              previewLayout,
              progressBar,
              pageListLayout,
              pageList,
              statusText);

      SharedPreferences prefs =
          requireContext().getSharedPreferences("export_options", Context.MODE_PRIVATE);
      // Scoped to this fragment, while the view models below are scoped to the activity and shared
      // with other screens.
      exportViewModel = new ViewModelProvider(this).get(ExportViewModel.class);
      applyExportOptions();

      // Bind & observe export UI state
      FragmentExportBinding boundView = binding;
      LifecycleOwner owner = getViewLifecycleOwner();
      ExportViewModel viewModel = exportViewModel;
      if (boundView != null && owner != null && viewModel != null) {
        viewModel.exportState.observe(owner, new ExportStateObserver(boundView, viewModel));
        viewModel.busyState.observe(owner, new ExportUiObserver(boundView, 0));
        viewModel.hasPagesState.observe(owner, new ExportUiObserver(boundView, 1));
      }

      View secondaryBtn = root.findViewById(R.id.export_text_button);
      if (secondaryBtn != null) {
        secondaryBtn.setOnClickListener(new ClickListener(this, 0));
      }
      // Shared with the other screens of the same activity, so the preview and settings survive
      // this fragment's view.
      previewViewModel = new ViewModelProvider(requireActivity()).get(CameraController.class);
      settingsViewModel =
          new ViewModelProvider(requireActivity()).get(ExportSettingsViewModel.class);
      scanViewModel = new ViewModelProvider(requireActivity()).get(ScanViewModel.class);

      // A new capture (its path stored by the camera screen) becomes the page image.
      previewViewModel.loadCapture(
          (String) new ViewModelProvider(requireActivity()).get(CameraState.class).lastPath.getValue());
      // Try to populate the source bitmap in previewViewModel from scanViewModel if not already set
      if (previewViewModel.previewBitmap.getValue() == null) {
        Context ctx = getContext();
        if (ctx != null) {
          String filename =
              scanViewModel.docName != null ? scanViewModel.docName.getValue() : null;
          Uri documentUri = scanViewModel.docUri != null ? scanViewModel.docUri.getValue() : null;
          Bitmap fullBitmap = BitmapLoader.load(ctx, filename, documentUri);
          if (fullBitmap != null) {
            previewViewModel.setSourceBitmap(fullBitmap);
          }
        }
      }

      // Initialize page list management
      pageListViewModel = new ViewModelProvider(requireActivity()).get(PageListViewModel.class);
      // The adapter and the drag helper call back into this fragment.
      pageAdapter = new PageAdapter(new PageAdapterListener(this));

      // Setup RecyclerView with horizontal layout
      LinearLayoutManager layoutManager =
          new LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false);
      // Horizontal, non-reversed strip of page thumbnails.
      binding.pageList.setLayoutManager(layoutManager);
      binding.pageList.setAdapter(pageAdapter);

      // Setup drag-and-drop reordering using PageTouchCallback
      PageTouchCallback callback = new PageTouchCallback(this);
      ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
      touchHelper.attachToRecyclerView(binding.pageList);

      // Observe page list changes
      pageListViewModel.pages.observe(getViewLifecycleOwner(), new FragmentObserver(this, 2));

      // CROP accepted:
      // 1) Ensure at least one page exists in PageList if a preview exists.
      // 2) If "add new page" flow is active, append a new page.
      Bitmap previewBitmap = previewViewModel.previewBitmap.getValue();
      List<ScanRecord> listNow = pageListViewModel.pages.getValue();
      int existingPages = (listNow == null) ? 0 : listNow.size();
      // Set elsewhere to request that the current preview be appended as a new page. It is read
      // once here and then cleared.
      boolean startAdded = prefs.getBoolean("pending_add_page", false);

      if (existingPages == 0) {
        // Initial crop: create page only if we actually have a preview bitmap
        if (previewBitmap != null) {
          Integer rotVal = previewViewModel.rotation.getValue();
          // Java's % keeps the sign of the dividend, so adding 360 and taking % again maps any
          // angle into 0..359. For example, -90 gives 270 and 450 gives 90.
          int rotation = (rotVal != null) ? ((rotVal % 360) + 360) % 360 : 0;
          ScanRecord page =
              new ScanRecord(
                  UUID.randomUUID().toString(),
                  null,
                  rotation,
                  null,
                  null,
                  null,
                  System.currentTimeMillis(),
                  previewBitmap.getWidth(),
                  previewBitmap.getHeight(),
                  previewBitmap,
                  1,
                  "metadata");
          // The provider is notified before the page is added to the list, and only while the
          // fragment is attached.
          if (ScanUtils.shouldNotifyProvider() && isAdded()) {
            Context context = getContext();
            if (context != null)
              ProviderNotifier.notifyPageAdded(context.getApplicationContext(), page.id);
          }
          pageListViewModel.addPage(page);

          // Export starts right after the page is added, on its own background thread.
          exportDocument(page);
        } else {
          // Reflect 0 pages (UI empty / disabled states)
          pageListViewModel.addPage(null);
        }
      } else {
        // There are existing pages
        if (startAdded) {
          if (previewBitmap != null) {
            // Check if an identical bitmap already exists (by reference). If not, append new page.
            boolean addNew = true;
            for (ScanRecord p : listNow) {
              if (p != null && p.bitmap == previewBitmap) {
                addNew = false;
                break;
              }
            }
            if (addNew) {
              Integer rotVal = previewViewModel.rotation.getValue();
              int rotation = (rotVal != null) ? ((rotVal % 360) + 360) % 360 : 0;
              ScanRecord page =
                  new ScanRecord(
                      UUID.randomUUID().toString(),
                      null,
                      rotation,
                      null,
                      null,
                      null,
                      System.currentTimeMillis(),
                      previewBitmap.getWidth(),
                      previewBitmap.getHeight(),
                      previewBitmap,
                      1,
                      "metadata");
              if (ScanUtils.shouldNotifyProvider() && isAdded()) {
                Context context = getContext();
                if (context != null)
                  ProviderNotifier.notifyPageAdded(context.getApplicationContext(), page.id);
              }
              // Append the page unless one with the same id is already present
              ArrayList<ScanRecord> pages = new ArrayList<>(pageListViewModel.currentPages());
              boolean alreadyPresent = false;
              for (ScanRecord existing : pages) {
                if (page.id.equals(existing.id)) {
                  alreadyPresent = true;
                  break;
                }
              }
              if (!alreadyPresent) {
                pages.add(page);
                pageListViewModel.pages.setValue(pages);
              }
              exportDocument(page);
            }
          }
          //  clear the one-shot flag (prevents infinite appends on UI refresh)
          prefs.edit().putBoolean("pending_add_page", false).apply();
        }
      }

      // Setup button click listeners
      binding.optionsButton.setOnClickListener(new ClickListener(this, 7));
      binding.ocrButton.setOnClickListener(new ClickListener(this, 1));
      binding.shareButton.setOnClickListener(new ClickListener(this, 2));

      // Create launchers for document save
      pdfExportLauncher =
          registerForActivityResult(
              new ActivityResultContracts.CreateDocument("application/pdf"),
              new ResultCallback(this, 0));

      txtExportLauncher =
          registerForActivityResult(
              new ActivityResultContracts.CreateDocument("text/plain"),
              new ResultCallback(this, 1));

      jpegExportLauncher =
          registerForActivityResult(
              new ActivityResultContracts.CreateDocument("image/jpeg"),
              new ResultCallback(this, 2));

      zipExportLauncher =
          registerForActivityResult(
              new ActivityResultContracts.CreateDocument("application/zip"),
              new ResultCallback(this, 3));
      // Receive results when the user picks completed scans
      getParentFragmentManager()
          .setFragmentResultListener(
              "pick_completed_scans", getViewLifecycleOwner(), new ResultCallback(this, 4));

      // Back press handling bound to the view lifecycle
      requireActivity()
          .getOnBackPressedDispatcher()
          .addCallback(getViewLifecycleOwner(), new BackPressCallback(this));

      exportViewModel.statusText.observe(
          getViewLifecycleOwner(), new TextObserver(0, binding.statusText));

      // Setup action buttons
      binding.deleteButton.setOnClickListener(new ClickListener(this, 3));
      binding.addPageButton.setOnClickListener(new ClickListener(this, 4));
      binding.cancelButton.setOnClickListener(new ClickListener(this, 5));
      binding.saveButton.setOnClickListener(new ClickListener(this, 6));

      // Apply window insets to the root layout
      ViewCompat.setOnApplyWindowInsetsListener(root, new ResultCallback(this, 7));

      // Observe ready and progress state
      exportViewModel.readyState.observe(getViewLifecycleOwner(), new FragmentObserver(this, 0));
      exportViewModel.progressState.observe(
          getViewLifecycleOwner(), new FragmentObserver(this, 1));
      // Initialize readyState based on whether preview bitmap is available, and also pre-rotate
      // the preview for display to match the current rotation state.
      {
        Boolean captured = previewViewModel.captured.getValue();
        Bitmap pix = previewViewModel.previewBitmap.getValue();
        if (Boolean.TRUE.equals(captured) && pix != null) {
          Integer rot = previewViewModel.rotation.getValue();
          // Same normalization as for new pages: null counts as 0, and -90 becomes 270.
          int deg = ((rot != null ? rot : 0) % 360 + 360) % 360;
          if (deg != 0) {
            Matrix m = new Matrix();
            m.postRotate(deg);
            Bitmap rotated =
                Bitmap.createBitmap(pix, 0, 0, pix.getWidth(), pix.getHeight(), m, true);
            if (rotated != null) pix = rotated;
          }
          exportViewModel.setPreview(pix);
          // Ready only when a capture is flagged and a preview bitmap exists. Any other
          // combination resets the preview and marks the export not ready.
          exportViewModel.readyState.setValue(true);
        } else {
          // Reset any previous export state if no preview is available
          exportViewModel.setPreview(null);
          exportViewModel.readyState.setValue(false);
        }
      }

      // Same rule as in exportDocument: use the selected text only when a selection exists and its
      // text is non-null, otherwise the default text.
      OcrUiState initialSettings = settingsViewModel.state.getValue();
      String initialText =
          initialSettings != null
              ? (initialSettings.useEdited && initialSettings.editedText != null
                  ? initialSettings.editedText
                  : initialSettings.recognizedText)
              : null;
      // A null text leaves any earlier recognizedText unchanged.
      if (initialText != null) exportViewModel.recognizedText.setValue(initialText);
      return root;
    }
    // Reached only when a required view is absent. The message names its resource.
    String resourceName = view.getResources().getResourceName(missingId);
    throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
  }

  @Override
  public final void onDestroyView() {
    super.onDestroyView();
    // Cleared so runOnMainThread, applyPreviewFilters and setSaveButtonEnabled become no-ops
    // once the view is gone.
    binding = null;
  }

  @Override
  public final void onStart() {
    super.onStart();
    // Register OCR broadcast receiver with the application context
    if (!receiverRegistered) {
      // The application context is used for both registering and unregistering, so the same
      // context is used in both calls.
      Context appCtx = requireContext().getApplicationContext();
      IntentFilter filter = new IntentFilter("de.brirovex.makeacopy.ACTION_OCR_UPDATED");
      try {
        // Not exported, so only broadcasts sent from within this app are delivered.
        ContextCompat.registerReceiver(
            appCtx, ocrReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // Set only after registration succeeds. After a failure, onStop does not try to
        // unregister.
        receiverRegistered = true;
      } catch (IllegalArgumentException | SecurityException e) {
        Log.w(TAG, "Failed to register OCR update receiver", e);
      }
    }
  }

  @Override
  public final void onStop() {
    if (receiverRegistered) {
      Context appCtx = requireContext().getApplicationContext();
      try {
        appCtx.unregisterReceiver(ocrReceiver);
      } catch (IllegalArgumentException | SecurityException e) {
        Log.w(TAG, "Failed to unregister OCR update receiver", e);
      }
      // Cleared even when unregistering failed, so the next onStart registers again.
      receiverRegistered = false;
    }
    super.onStop();
  }
}
