/*
 * Two observers of Boolean LiveData share this class, and the kind set at construction chooses
 * which views they switch. Both kinds treat null as false.
 */
package imaging;

import android.view.View;

import androidx.lifecycle.Observer;

import databinding.FragmentExportBinding;

/**
 * Kind 0 follows the busy state: progress bar shown and page actions paused while an export runs.
 * Kind 1 follows whether the document has pages: the page strip and the page actions.
 */
public final class ExportUiObserver implements Observer<Boolean> {
  public final FragmentExportBinding binding;
  public final int kind;

  public ExportUiObserver(FragmentExportBinding binding, int kind) {
    this.binding = binding;
    this.kind = kind;
  }

  @Override
  public void onChanged(Boolean value) {
    boolean on = Boolean.TRUE.equals(value);
    switch (kind) {
      // Kind 0 touches only add, OCR and cancel, and kind 1 touches only delete and text, so the
      // two kinds never overwrite each other's buttons.
      case 0:
        binding.progressBar.setVisibility(on ? View.VISIBLE : View.GONE);
        binding.addPageButton.setEnabled(!on);
        binding.ocrButton.setEnabled(!on);
        binding.cancelButton.setEnabled(!on);
        return;
      case 1:
        binding.pageListLayout.setVisibility(on ? View.VISIBLE : View.GONE);
        binding.deleteButton.setEnabled(on);
        binding.textButton.setEnabled(on);
        return;
      default:
        return;
    }
  }
}
