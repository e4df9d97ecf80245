/*
 * Handles a tap on a page row of the import list: when the adapter holds a pending import, the
 * tapped page index starts a PDF import on a new thread.
 */
package app.ui.listeners;

import android.net.Uri;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Kind 0 starts a PDF import from a thumbnail click.
 */
public final class ActionClickListener implements android.view.View.OnClickListener {
  /**
   * The only constructor fixes this at 0.
   */
  public final int kind;

  public final Object data;
  public final int position;

  public ActionClickListener(ThumbnailAdapter adapter, int position) {
    kind = 0;
    this.data = adapter;
    this.position = position;
  }

  @Override
  public final void onClick(android.view.View v) {
    switch (kind) {
      case 0:
        {
          PopupMenuItemListener pending = ((ThumbnailAdapter) data).pendingImport;
          // With no pending import the tap does nothing; otherwise its dialog is closed before the
          // import runs off the UI thread.
          if (pending != null) {
            pending.dialog.dismiss();
            Fragment fragment = pending.fragment;
            Uri uri = pending.uri;
            ImportOptions importOptions = pending.options;
            new Thread(
                    new PdfImportRunnable(
                        fragment, uri, position, importOptions, 0))
                .start();
          }
          return;
        }
    }
  }
}
