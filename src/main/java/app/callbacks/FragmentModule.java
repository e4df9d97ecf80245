/*
 * Holds the two repository suppliers that ComponentImpl builds; they are typed only as Object, and
 * ComponentImpl's suppliers return the same LibraryRepo instance on every call.
 */
package app.callbacks;

import java.util.function.Supplier;

/** Providers of the repositories that the library screens are injected with. */
public final class FragmentModule {
    public final Supplier<Object> collectionsRepositoryProvider;
    public final Supplier<Object> scansRepositoryProvider;

    public FragmentModule(Supplier<Object> collectionsRepositoryProvider, Supplier<Object> scansRepositoryProvider) {
        this.collectionsRepositoryProvider = collectionsRepositoryProvider;
        this.scansRepositoryProvider = scansRepositoryProvider;
    }
}
