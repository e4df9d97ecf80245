/*
 * Passes each value a lifecycle Observer receives into the held TextView, but only for kind 0; for
 * any other kind onChanged does nothing and the view keeps its text.
 */
package common;

import android.widget.TextView;

import androidx.lifecycle.Observer;

/** Kind 0 shows each new value in the text view (null as empty). */
public final class TextObserver implements Observer<CharSequence> {
  public final int kind;
  public final TextView view;

  public TextObserver(int kind, TextView view) {
    this.kind = kind;
    this.view = view;
  }

  @Override
  public void onChanged(CharSequence text) {
    if (kind == 0) view.setText(text != null ? text : "");
  }
}
