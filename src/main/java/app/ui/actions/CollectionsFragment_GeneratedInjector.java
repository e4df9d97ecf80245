package app.ui.actions;

/** Marks the component that can inject CollectionsFragment. */
public interface CollectionsFragment_GeneratedInjector {
}
