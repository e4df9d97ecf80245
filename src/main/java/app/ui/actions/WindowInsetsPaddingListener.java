/*
 * Applies system bar insets to the scan details screen. The root view gets fixed padding chosen at
 * construction. The fragment's header gets a top margin of the top bar inset plus an extra amount,
 * and the optional PDF controls overlay gets a bottom margin of the bottom bar inset plus its own
 * extra.
 */
package app.ui.actions;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import de.brirovex.makeacopy.ui.library.ScanDetailsFragment;

// ---------- WindowInsets handling using AndroidX ----------

public final class WindowInsetsPaddingListener implements OnApplyWindowInsetsListener {
  public final ScanDetailsFragment f;
  public final int pLeft;
  public final int pTop;
  public final int pRight;
  public final int pBottom;
  public final int topMarginAddPx;
  public final View pdfControlsOverlay;
  public final int pdfControlsBottomMarginAddPx;

  public WindowInsetsPaddingListener(
      ScanDetailsFragment f,
      int pLeft,
      int pTop,
      int pRight,
      int pBottom,
      int topMarginAddPx,
      View pdfControlsOverlay,
      int pdfControlsBottomMarginAddPx) {
    this.f = f;
    this.pLeft = pLeft;
    this.pTop = pTop;
    this.pRight = pRight;
    this.pBottom = pBottom;
    this.topMarginAddPx = topMarginAddPx;
    this.pdfControlsOverlay = pdfControlsOverlay;
    this.pdfControlsBottomMarginAddPx = pdfControlsBottomMarginAddPx;
  }

  @NonNull
  @Override
  public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
    // Set padding for the root view
    Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
    // Padding uses the captured values, not the insets, so repeated dispatches never add up.
    v.setPadding(pLeft, pTop, pRight, pBottom);

    // Adjust top margin for header
    if (f.header != null) {
      ViewGroup.LayoutParams params = f.header.getLayoutParams();
      // A header whose layout params are not margin params keeps its margins unchanged.
      if (params instanceof ViewGroup.MarginLayoutParams) {
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) params;
        // Assigned rather than added, so each dispatch recomputes it; a 24 px top inset with 16 px
        // extra gives 40 px.
        mlp.topMargin = systemBars.top + topMarginAddPx;
        f.header.setLayoutParams(mlp);
      }
    }

    // Adjust bottom margin for PDF controls overlay to clear the navigation bar
    if (pdfControlsOverlay != null) {
      ViewGroup.LayoutParams params = pdfControlsOverlay.getLayoutParams();
      if (params instanceof ViewGroup.MarginLayoutParams) {
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) params;
        mlp.bottomMargin = systemBars.bottom + pdfControlsBottomMarginAddPx;
        pdfControlsOverlay.setLayoutParams(mlp);
      }
    }
    // The insets are returned unchanged; this listener does not consume them.
    return insets;
  }
}
