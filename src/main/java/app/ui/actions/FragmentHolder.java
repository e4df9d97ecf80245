package app.ui.actions;

import de.brirovex.makeacopy.ui.library.CollectionsFragment;

/** Holds the collections fragment for the list adapter. */
public final class FragmentHolder {
  public final CollectionsFragment f;

  /**
   * The held reference is final, so it is set once here and never reassigned.
   */
  public FragmentHolder(CollectionsFragment f) {
    this.f = f;
  }
}
