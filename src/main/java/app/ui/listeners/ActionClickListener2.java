/*
 * Routes clicks from several screens through one listener, where the integer type picks the
 * handler and decides how target and extra are cast. Code 0 shares camera logs, either as text or
 * as an attached cache file. Code 1 clears the saved inbox folder. Codes 2 and 4 navigate to the
 * scan library or to scan details with an id argument. Code 3 launches a file picker, and code 5
 * copies OCR candidate text into an edit field. The three final fields are set once in the
 * constructor and read on every click.
 */
package app.ui.listeners;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import app.ui.actions.CollectionItem;
import app.ui.actions.CollectionItemAdapter;
import app.ui.actions.FragmentHolder;
import app.ui.actions.ScanSelection;

import de.brirovex.makeacopy.R;
import de.brirovex.makeacopy.data.library.ScanEntity;
import de.brirovex.makeacopy.ui.camera.CameraOptionsDialogFragment;
import de.brirovex.makeacopy.ui.export.ExportOptionsDialogFragment;
import de.brirovex.makeacopy.ui.library.CollectionsFragment;
import de.brirovex.makeacopy.ui.library.ScanDetailsFragment;

import uiutils.ToastUtils;

/** Click listener that dispatches on a type code. */
public final class ActionClickListener2 implements View.OnClickListener, View.OnLongClickListener {
  public final int type;
  /**
   * The receiver of the action, cast according to type: an options dialog fragment, an adapter,
   * the details fragment, a selection holder or an edit field.
   */
  public final Object target;
  /**
   * The second argument, cast according to type: a Context, a CollectionItem, a possibly null PDF
   * Uri, a ScanEntity or a TextBlock.
   */
  public final Object extra;

  public ActionClickListener2(int type, Object target, Object extra) {
    this.type = type;
    this.target = target;
    this.extra = extra;
  }

  /**
   * type decides how target and extra are cast, so a mismatched pair throws ClassCastException on
   * click. Codes 0 to 5 are handled, and any other code does nothing.
   */
  @Override
  public void onClick(View view) {
    switch (type) {
      case 0:
        {
          // share logs button
          CameraOptionsDialogFragment f = (CameraOptionsDialogFragment) target;
          android.content.Context ctx = (android.content.Context) extra;
          try {
            // collectLogs and getOptionsSummary are static, so the fragment f is only used later
            // to start the chooser activity.
            String logs = CameraOptionsDialogFragment.collectLogs(ctx);
            String optionsText = CameraOptionsDialogFragment.getOptionsSummary();
            // A null summary becomes empty, so the concatenation below does not insert the text
            // "null".
            if (optionsText == null) optionsText = "";
            String content = logs + "\n\n" + optionsText;

            // Attempt sharing as text first
            final int maxTextBytes = 48 * 1024;
            // Content of at most 49,152 characters is shared inline as EXTRA_TEXT. Anything longer
            // takes the attachment branch below.
            if (content.length() <= maxTextBytes) {
              android.content.Intent share =
                  new android.content.Intent(android.content.Intent.ACTION_SEND);
              share.setType("text/plain");
              share.putExtra(
                  android.content.Intent.EXTRA_SUBJECT,
                  ctx.getString(R.string.camera_options_logs_subject));
              share.putExtra(android.content.Intent.EXTRA_TEXT, content);
              f.startActivity(
                  android.content.Intent.createChooser(
                      share, ctx.getString(R.string.camera_options_logs_title)));
            } else {
              // If too large, limit and/or attach file
              final int maxTotalSize = 1024 * 1024; // 1 MB
              String payload = content;
              // Over the limit, only the last 1,048,576 characters of content are kept, placed
              // behind a header that notes the truncation.
              if (payload.length() > maxTotalSize) {
                String header = "[truncated to last 1024 KB]\n\n";
                // For a content of 1,200,000 characters, the substring starts at index 151,424 and
                // keeps the newest tail.
                payload = header + payload.substring(payload.length() - maxTotalSize);
              }

              // Write to file and share as attachment
              java.io.File outDir = new java.io.File(ctx.getCacheDir(), "debug");
              if (!outDir.exists()) {
                // create dir best-effort; ignore result
                //noinspection ResultOfMethodCallIgnored
                outDir.mkdirs();
              }
              // A timestamp with one-second resolution names the file, so shares made in different
              // seconds create separate files in cache/debug. Two shares in the same second
              // overwrite the same file.
              String stamp =
                  new java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.US)
                      .format(new java.util.Date());
              java.io.File outFile =
                  new java.io.File(outDir, "makeacopy-logs-" + stamp + ".txt");
              java.io.FileOutputStream fos = null;
              try {
                // The stream is closed in finally even if the write throws. A write failure still
                // reaches the outer catch and its toast, while close failures are ignored.
                fos = new java.io.FileOutputStream(outFile);
                fos.write(payload.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                fos.flush();
              } finally {
                try {
                  if (fos != null) fos.close();
                } catch (Throwable ignore) {
                  // ignore
                }
              }

              // Converts the cache file into a content Uri that another app can read.
              // getUriForFile throws IllegalArgumentException when the path lies outside the
              // provider's roots, which ends in the outer catch.
              android.net.Uri uri =
                  androidx.core.content.FileProvider.getUriForFile(
                      ctx, "de.brirovex.makeacopy.fileprovider", outFile);

              android.content.Intent share =
                  new android.content.Intent(android.content.Intent.ACTION_SEND);
              share.setType("text/plain");
              share.putExtra(
                  android.content.Intent.EXTRA_SUBJECT,
                  ctx.getString(R.string.camera_options_logs_subject));
              share.putExtra(
                  android.content.Intent.EXTRA_TEXT,
                  "[saved as attachment due to size]");
              share.putExtra(android.content.Intent.EXTRA_STREAM, uri);
              // Grants the receiving activity read access to the content Uri.
              share.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
              f.startActivity(
                  android.content.Intent.createChooser(
                      share, ctx.getString(R.string.camera_options_logs_title)));
            }
          } catch (Throwable e) {
            // Any Throwable from collecting, writing or launching the chooser ends here. The
            // message argument comes from e.getMessage(), which may be null.
            android.widget.Toast.makeText(
                    ctx,
                    ctx.getString(R.string.camera_options_logs_fetch_error, e.getMessage()),
                    android.widget.Toast.LENGTH_LONG)
                .show();
          }
          break;
        }
      case 1:
        {
          // inbox reset
          ExportOptionsDialogFragment f = (ExportOptionsDialogFragment) target;
          android.content.Context ctx = (android.content.Context) extra;
          // Removes the stored inbox Uri and turns the inbox flag off in the shared export_options
          // file. apply() writes asynchronously.
          android.content.SharedPreferences prefs =
              ctx.getSharedPreferences("export_options", android.content.Context.MODE_PRIVATE);
          prefs
              .edit()
              .remove("inbox_uri")
              .putBoolean("inbox_enabled", false)
              .apply();
          // Brings the open dialog's switch and its dependent inbox views in line with the cleared
          // preference.
          f.inboxSwitch.setChecked(false);
          f.refreshInboxViews();
          break;
        }
      case 2:
        {
          // open Collection item
          CollectionItemAdapter adapter = (CollectionItemAdapter) target;
          CollectionItem item = (CollectionItem) extra;
          // A null listener means the adapter has no fragment to navigate from, so the click is
          // ignored.
          FragmentHolder holder = adapter.listener;
          if (holder != null) {
            Fragment f = holder.fragment;
            try {
              Bundle args = new Bundle();
              args.putString("collectionId", item.id);
              args.putString("collectionName", item.name);
              // requireView throws IllegalStateException without a view, findNavController throws
              // when no NavController is found, and navigate throws for an unknown destination.
              // All three end in the error toast.
              NavController nav =
                  Navigation.findNavController(f.requireView());
              nav.navigate(R.id.scanLibraryFragment, args);
            } catch (Throwable t) {
              ToastUtils.showResource(
                  f.requireContext(), R.string.scan_library_open_error, android.widget.Toast.LENGTH_SHORT);
            }
          }
          break;
        }
      case 3:
        {
          // add file button in details
          ScanDetailsFragment f = (ScanDetailsFragment) target;
          android.net.Uri scanPdfUri = (android.net.Uri) extra;
          // Restrict the picker to PDFs when the scan URI is a PDF
          String[] picks;
          if (scanPdfUri != null && ScanDetailsFragment.isPdfUri(scanPdfUri)) {
            picks = new String[] {"application/pdf"};
          } else {
            picks = new String[] {"image/*", "application/pdf", "application/zip", "*/*"};
          }
          try {
            // Failures while launching the picker are reported as a toast instead of crashing the
            // details screen.
            f.addFileLauncher.launch(picks);
          } catch (Throwable t) {
            ToastUtils.showResource(
                f.requireContext(), R.string.scan_details_error_add_file, android.widget.Toast.LENGTH_SHORT);
          }
          break;
        }
      case 4:
        {
          // click on list item name/view
          ScanSelection adapter = (ScanSelection) target;
          ScanEntity s = (ScanEntity) extra;
          // The selections map is keyed by scan id. A missing entry yields null, which
          // Boolean.TRUE.equals treats as not selected.
          Boolean selected = adapter.selections.get(s.id);
          if (Boolean.TRUE.equals(selected)) {
            // clicked on selected item -> show hint
            try {
              // The hint only informs. Navigation below still proceeds, and a failing toast is
              // swallowed so it cannot block opening the details screen.
              ToastUtils.showResource(
                  view.getContext(), R.string.scan_library_selection_hint, android.widget.Toast.LENGTH_SHORT);
            } catch (Throwable ignore) {
              // ignore
            }
          }
          FragmentHolder holder = adapter.holder;
          Fragment f = holder.fragment;
          try {
            Bundle args = new Bundle();
            args.putString("scanId", s.id);
            NavController nav =
                Navigation.findNavController(f.requireView());
            nav.navigate(R.id.scanDetailsFragment, args);
          } catch (Throwable t) {
            ToastUtils.showResource(
                f.requireContext(), R.string.scan_library_open_error, android.widget.Toast.LENGTH_SHORT);
          }
          break;
        }
      case 5:
        {
          // candidate text button click
          com.google.android.material.textfield.TextInputEditText editText =
              (com.google.android.material.textfield.TextInputEditText) target;
          app.ocr.result.TextBlock candidate = (app.ocr.result.TextBlock) extra;
          // Replaces the whole field with the candidate text, then moves the cursor to its end.
          // getText is null-checked before its length is read.
          editText.setText(candidate.text);
          if (editText.getText() != null) {
            editText.setSelection(editText.getText().length());
          }
          break;
        }
    }
  }

  /**
   * Long press, registered on its own: 1 is a row of the collections list (target the adapter, extra
   * the CollectionItem), which opens the rename/delete prompt of CollectionsFragment.
   */
  @Override
  public boolean onLongClick(View view) {
    // Only type 1 reacts to a long press. Every other type, and a null holder, returns false, so
    // the long click is reported as not consumed.
    if (type == 1) {
      FragmentHolder holder = ((CollectionItemAdapter) target).listener;
      if (holder != null) {
        ((CollectionsFragment) holder.fragment).editCollection((CollectionItem) extra);
        return true;
      }
    }
    return false;
  }
}
