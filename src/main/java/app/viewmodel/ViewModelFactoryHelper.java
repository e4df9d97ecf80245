/*
 * Hands back defaultFactory unchanged without reading the fragment, so each caller gets exactly
 * the factory it passed, null included.
 */
package app.viewmodel;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

/** The view-model factory of an injected fragment: its view models need no injected arguments, so it is the default one. */
public final class ViewModelFactoryHelper {
    private ViewModelFactoryHelper() {}

    public static ViewModelProvider.Factory getFactory(Fragment fragment, ViewModelProvider.Factory defaultFactory) {
        return defaultFactory;
    }
}
