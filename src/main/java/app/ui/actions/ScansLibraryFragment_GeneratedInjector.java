package app.ui.actions;

/** Marks the component that can inject ScansLibraryFragment. */
public interface ScansLibraryFragment_GeneratedInjector {
}
