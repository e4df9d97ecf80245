package app.ui.actions;

import androidx.fragment.app.Fragment;

/** Holds the list's fragment for the collections and scans list adapters. */
public final class FragmentHolder {
  public final Fragment fragment;

  /**
   * The held reference is final, so it is set once here and never reassigned.
   */
  public FragmentHolder(Fragment f) {
    this.fragment = f;
  }
}
