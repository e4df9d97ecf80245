/*
 * The generic fields change type with action. For action 0 they are an EditText, a Context and a
 * scan id. For any other action they are a String array of language codes, an AutoCompleteTextView
 * and a String array of labels. The OCR branch pushes the joined languages to the view model and
 * preferences, then retitles the action button.
 */
package app.ui.actions;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Transformations;

import de.brirovex.makeacopy.ui.library.ScanDetailsFragment;
import de.brirovex.makeacopy.ui.ocr.OCRFragment;

import app.lifecycle.ConstantFunction;
import app.ocr.model.OcrActionClickListener;
import app.ocr.model.OcrUiState;
import app.tasks.CollectionAssignTask;
import uiutils.ToastUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

import de.brirovex.makeacopy.R;

/** Positive button handler: 0 creates a collection, others apply the chosen OCR languages. */
public final class DialogButtonListener implements DialogInterface.OnClickListener {
  public final Fragment fragment;
  public final Object input;
  public final Object context;
  public final Serializable extra;
  public final int action;

  public DialogButtonListener(
      Fragment fragment, Object input, Object context, Serializable extra, int action) {
    this.action = action;
    this.fragment = fragment;
    this.input = input;
    this.context = context;
    this.extra = extra;
  }

  @Override
  public void onClick(DialogInterface d, int which) {
    switch (action) {
      case 0:
        {
          ScanDetailsFragment f = (ScanDetailsFragment) fragment;
          EditText edit = (EditText) input;
          Context ctx = (Context) context;
          String scanId = (String) extra;
          // Trimmed, so input of only spaces gives an empty name and nothing starts.
          String name = String.valueOf(edit.getText()).trim();
          if (!name.isEmpty()) {
            // Here the name comes before the scan id, unlike the assign call for an existing
            // collection.
            new Thread(new CollectionAssignTask(f, ctx, name, scanId)).start();
          }
          return;
        }
      default:
        {
          OCRFragment ocr = (OCRFragment) fragment;
          String[] codes = (String[]) input;
          AutoCompleteTextView field = (AutoCompleteTextView) context;
          String[] labels = (String[]) extra;
          // This is the fragment's own list, so the fallback below also changes the fragment's
          // selection.
          ArrayList selected = ocr.selectedLanguages;
          boolean hasResult = false;
          if (selected.isEmpty()) {
            // At least one language is required; fall back to the first one.
            ToastUtils.showText(ocr.requireContext(), ocr.getString(R.string.ocr_language_required), Toast.LENGTH_SHORT);
            if (codes.length > 0) {
              selected.add(codes[0]);
            }
          }
          // Read before setLanguage so it still holds the earlier value for the comparison below.
          String previous =
              (String) Transformations.map(ocr.viewModel.language, new ConstantFunction(6)).getValue();
          String languages;
          if (selected.isEmpty()) {
            languages = "eng";
          } else {
            // For example, eng and deu give eng+deu; eng is used only when no codes were offered
            // at all.
            languages = String.join("+", selected);
          }
          ocr.updateLanguageField(field, codes, labels);
          ocr.viewModel.setLanguage(languages);
          // A failed preference write is ignored; the view model already holds the new value.
          try {
            ocr.requireContext()
                .getSharedPreferences("export_options", Context.MODE_PRIVATE)
                .edit()
                .putString("ocr_language", languages)
                .apply();
          } catch (Throwable e) {
          }
          OcrUiState state = ocr.viewModel.state.getValue();
          // A result exists when there is a state and it has blocks or recognized text.
          if (state != null && !(state.blocks.isEmpty() && state.recognizedText.isEmpty())) {
            hasResult = true;
          }
          boolean unchanged = Objects.equals(previous, languages);
          // With a result, changed languages offer a rerun and unchanged ones offer to continue.
          // Without a result the button stays as it was.
          if (hasResult && !unchanged) {
            ocr.binding.actionButton.setText(R.string.ocr_action_rerun);
            ocr.binding.actionButton.setOnClickListener(new OcrActionClickListener(ocr, 2));
          } else if (hasResult) {
            ocr.binding.actionButton.setText(R.string.ocr_action_continue);
            ocr.binding.actionButton.setOnClickListener(new OcrActionClickListener(ocr, 3));
          }
          return;
        }
    }
  }
}
