/*
 * Lets a caller fetch an injection component without knowing its concrete type.
 */
package app.component;

/** Something that owns the dependency component its fragments are injected from. */
public interface ComponentHolder {
    Object generatedComponent();
}
