/*
 * Groups the export screen's views in one immutable object. The caller finds every view and passes
 * it to the constructor, which only stores the references. Unlike the camera and OCR bindings
 * there is no inflate method, so the caller owns both inflation and lookup. getRoot hands back the
 * ConstraintLayout.
 */
package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

/**
 * The views of layout fragment_export (written by hand, as view binding would generate it;
 * ExportFragment looks the views up and builds it).
 */
public final class FragmentExportBinding implements ViewBinding {
  @NonNull public final ConstraintLayout root;
  /** Opens the export options. */
  @NonNull public final ImageButton optionsButton;
  /** Discards the document. */
  @NonNull public final Button cancelButton;
  /** Saves the OCR text as a TXT file. */
  @NonNull public final Button textButton;
  @NonNull public final ImageButton ocrButton;
  /** Removes the selected page. */
  @NonNull public final Button deleteButton;
  @NonNull public final ImageButton shareButton;
  /** Adds a page from the camera. */
  @NonNull public final ImageButton addPageButton;
  /** Saves the document in the chosen format. */
  @NonNull public final ImageButton saveButton;
  @NonNull public final ImageView previewImage;
  @NonNull public final LinearLayout previewLayout;
  @NonNull public final ProgressBar progressBar;
  @NonNull public final LinearLayout pageListLayout;
  @NonNull public final RecyclerView pageList;
  @NonNull public final TextView statusText;

  /**
   * Arguments come in the same order as the fields are declared. Several parameters share a type
   * (five Buttons or ImageButtons in a row, two LinearLayouts), so two swapped arguments still
   * compile and silently wire the wrong view to a field.
   */
  public FragmentExportBinding(
      @NonNull ConstraintLayout root,
      @NonNull ImageButton optionsButton,
      @NonNull Button cancelButton,
      @NonNull Button textButton,
      @NonNull ImageButton ocrButton,
      @NonNull Button deleteButton,
      @NonNull ImageButton shareButton,
      @NonNull ImageButton addPageButton,
      @NonNull ImageButton saveButton,
      @NonNull ImageView previewImage,
      @NonNull LinearLayout previewLayout,
      @NonNull ProgressBar progressBar,
      @NonNull LinearLayout pageListLayout,
      @NonNull RecyclerView pageList,
      @NonNull TextView statusText) {
    this.root = root;
    this.optionsButton = optionsButton;
    this.cancelButton = cancelButton;
    this.textButton = textButton;
    this.ocrButton = ocrButton;
    this.deleteButton = deleteButton;
    this.shareButton = shareButton;
    this.addPageButton = addPageButton;
    this.saveButton = saveButton;
    this.previewImage = previewImage;
    this.previewLayout = previewLayout;
    this.progressBar = progressBar;
    this.pageListLayout = pageListLayout;
    this.pageList = pageList;
    this.statusText = statusText;
  }

  /**
   * Returning ConstraintLayout instead of View narrows the ViewBinding return type. Callers get
   * the layout class without a cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return root;
  }
}
