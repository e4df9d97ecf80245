package app.ui.actions;

/** Marks the component that can inject ScanDetailsFragment. */
public interface ScanDetailsFragment_GeneratedInjector {
}
