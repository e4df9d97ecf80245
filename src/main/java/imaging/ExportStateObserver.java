/*
 * Enables the share and options buttons from the export state together with lastExportUri.
 * setLastExportUri publishes the state again, so this also runs when only the Uri changes.
 */
package imaging;

import androidx.lifecycle.Observer;

import databinding.FragmentExportBinding;
import export.ExportViewModel;

/**
 * Follows the export state: sharing needs a finished export, and the options stay closed while
 * one runs.
 */
public final class ExportStateObserver implements Observer<Integer> {
  public final FragmentExportBinding binding;
  public final ExportViewModel viewModel;

  public ExportStateObserver(FragmentExportBinding binding, ExportViewModel viewModel) {
    this.binding = binding;
    this.viewModel = viewModel;
  }

  @Override
  public void onChanged(Integer state) {
    // A null state counts as not running; Share also needs an exported Uri to be present.
    boolean running = state != null && state == ExportViewModel.STATE_RUNNING;
    binding.shareButton.setEnabled(!running && viewModel.lastExportUri.getValue() != null);
    binding.optionsButton.setEnabled(!running);
  }
}
