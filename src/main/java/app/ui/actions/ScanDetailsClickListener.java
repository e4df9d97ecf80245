/*
 * Handles the scan details buttons by kind: 0 edits the title, 1 and 2 step to the previous or
 * next PDF page, 3 confirms deletion, 4 shares the file, 5 opens it in a viewer, 6 starts an
 * export task, and any other kind navigates back. Dialog buttons pass the fragment to
 * OptionClickListener or ChoiceListener. Page steps render on a new thread through
 * DeferredScanAction, which posts the bitmap to the UI thread. Share, view and back each catch any
 * Throwable and fall back or show a toast.
 */
package app.ui.actions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.navigation.Navigation;

import app.ui.listeners.ExportTaskRunnable;

import de.brirovex.makeacopy.R;
import de.brirovex.makeacopy.ui.library.ScanDetailsFragment;

import uiutils.ToastUtils;

import listeners.ChoiceListener;

import dialogs.OptionClickListener;

import util.FeatureFlags;

/**
 * Click handler for the scan details screen; {@code kind} selects the action.
 */
public final class ScanDetailsClickListener implements View.OnClickListener {

    public final int kind;
    public final ScanDetailsFragment fragment;

    public ScanDetailsClickListener(ScanDetailsFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }
    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                            // With no scan loaded, the click does nothing.
                            if (fragment.scan == null) return;

                            EditText input = new EditText(fragment.requireContext());
                            input.setHint(R.string.edit_title_hint);
                            // A null title is shown as an empty field rather than the text "null".
                            String current = fragment.scan.title != null ? fragment.scan.title : "";
                            input.setText(current);

                            // OK passes the EditText to OptionClickListener kind 3, which reads
                            // the text only when pressed.
                            AlertDialog dlg =
                                    new AlertDialog.Builder(fragment.requireContext())
                                            .setTitle(R.string.edit_title)
                                            .setView(input)
                                            .setPositiveButton(
                                                    R.string.btn_ok, new OptionClickListener(3, fragment, input))
                                            .setNegativeButton(android.R.string.cancel, null)
                                            .create();

                            dlg.setOnShowListener(new DialogShowListener(fragment, dlg, 0));
                            dlg.show();
                            return;
            }
            case 1: {
                // Previous page of the scan's PDF
                            int prevIndex = fragment.currentPage - 1;
                            // The index must lie in 0 to pageCount - 1. At either end the click
                            // does nothing rather than wrapping around.
                            if (fragment.renderer != null && prevIndex >= 0 && prevIndex < fragment.pageCount) {
                                // Rendering runs on a fresh thread to keep it off the UI thread.
                                // currentPage is only read here, not changed.
                                new Thread(
                                                new DeferredScanAction(fragment, prevIndex, 0))
                                        .start();
                            }
                            return;
            }
            case 2: {
                // Next page of the scan's PDF
                            int nextIndex = fragment.currentPage + 1;
                            // For example, currentPage 4 with pageCount 5 gives nextIndex 5, which
                            // fails the bound, so no thread starts. A null renderer also blocks
                            // the step.
                            if (fragment.renderer != null && nextIndex >= 0 && nextIndex < fragment.pageCount) {
                                new Thread(
                                                new DeferredScanAction(fragment, nextIndex, 0))
                                        .start();
                            }
                            return;
            }
            case 3: {
                if (fragment.scan == null) return;

                            // The scan is deleted only from the positive button through
                            // ChoiceListener kind 2; cancel does nothing.
                            AlertDialog dlg =
                                    new AlertDialog.Builder(fragment.requireContext())
                                            .setTitle(R.string.delete_scan_title)
                                            .setMessage(R.string.delete_scan_message)
                                            .setPositiveButton(
                                                    R.string.btn_delete, new ChoiceListener(2, fragment))
                                            .setNegativeButton(android.R.string.cancel, null)
                                            .create();

                            dlg.setOnShowListener(new DialogShowListener(fragment, dlg, 1));
                            dlg.show();
                            return;
            }
            case 4: {
                // Share and view both need a file Uri; without one they show a toast and stop.
                Uri uri = fragment.getFileUri();
                            if (uri == null) {
                                ToastUtils.showResource(fragment.requireContext(), R.string.toast_no_scan_selected, Toast.LENGTH_SHORT);
                                return;
                            }

                            // Any Throwable from the preferred share falls through to the plain
                            // ACTION_SEND chooser below.
                            try {
                                // Preferred share flow
                                FeatureFlags.share(
                                        fragment, uri, null, FeatureFlags.resolveShareName(fragment.requireContext(), uri));
                                // Returning here keeps the fallback chooser from also opening
                                // after a successful share.
                                return;
                            } catch (Throwable ignored) {
                                // Fallback to generic ACTION_SEND
                            }

                            try {
                                String mime = fragment.getMimeType(uri);
                                Intent share = new Intent(Intent.ACTION_SEND);
                                share.putExtra(Intent.EXTRA_STREAM, uri);
                                share.setType(mime);
                                // Grants read access so the receiving app can open the Uri.
                                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                fragment.startActivity(Intent.createChooser(share, fragment.getString(R.string.share_via)));
                            } catch (Throwable e) {
                                // Any failure in the fallback, such as no app able to receive,
                                // ends in this toast.
                                ToastUtils.showResource(fragment.requireContext(), R.string.share_failed, Toast.LENGTH_SHORT);
                            }
                return;
            }
            case 5: {
                Uri uri = fragment.getFileUri();
                if (uri == null) {
                    ToastUtils.showResource(fragment.requireContext(), R.string.toast_no_scan_selected, Toast.LENGTH_SHORT);
                    return;
                }

                try {
                    String mime = fragment.getMimeType(uri);
                    Intent view = new Intent(Intent.ACTION_VIEW);
                    view.setDataAndType(uri, mime);
                    view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The chooser lists the apps that can view the MIME type reported for this
                    // Uri.
                    fragment.startActivity(
                            Intent.createChooser(view, fragment.getString(R.string.choose_viewer)));
                } catch (Throwable e) {
                    ToastUtils.showResource(fragment.requireContext(), R.string.error_no_viewer, Toast.LENGTH_SHORT);
                }
                return;
            }
            case 6: {
                String scanId = fragment.scanId;
                        // Without a scan id, export does nothing.
                        if (scanId != null) {
                            // The application context is handed to the export thread instead of
                            // the fragment's own context, since the task may outlive the screen.
                            Context appContext =
                                    fragment.requireContext().getApplicationContext();
                            new Thread(new ExportTaskRunnable(fragment, appContext, scanId, 4))
                                    .start();
                        }
                        return;
            }
            default: {
                try {
                    // If no navigation controller is found for the view, the call throws and the
                    // back dispatcher is used instead.
                    Navigation.findNavController(fragment.requireView()).navigateUp();
                } catch (Throwable e) {
                    fragment.requireActivity().getOnBackPressedDispatcher().onBackPressed();
                }
                    return;
            }
        }
    }
}
