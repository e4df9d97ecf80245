/*
 * Builds the one app-wide component that the library, scan-detail and OCR screens are injected
 * from. of() creates it lazily and returns that same instance to every caller. The constructor
 * wires two LibraryRepo instances, collections first, into a FragmentModule and the application
 * into a FragmentRegistry.
 */
package app.callbacks;

import android.app.Application;

import app.library.repo.LibraryRepo;
import app.ocr.model.OcrFragmentInjector;
import app.ui.actions.CollectionsFragment_GeneratedInjector;
import app.ui.actions.ScanDetailsFragment_GeneratedInjector;
import app.ui.actions.ScansLibraryFragment_GeneratedInjector;

import de.brirovex.makeacopy.MakeACopyApplication;

/**
 * The app-wide dependency component: one collections and one scans repository, and the application's
 * services.
 */
public final class ComponentImpl implements CollectionsFragment_GeneratedInjector, ScanDetailsFragment_GeneratedInjector,
        ScansLibraryFragment_GeneratedInjector, OcrFragmentInjector {
    private static volatile ComponentImpl component;

    public final FragmentModule module;
    public final FragmentRegistry registry;

    private ComponentImpl(Application application) {
        LibraryRepo collections = new LibraryRepo(17);
        LibraryRepo scans = new LibraryRepo(18);
        module = new FragmentModule(() -> collections, () -> scans);
        registry = new FragmentRegistry(application, () -> ((MakeACopyApplication) application).services);
    }

    public static ComponentImpl of(Application application) {
        // Double-checked locking: the volatile read skips the lock once the component exists, and
        // the second check keeps two racing first calls from building two components. Calls after
        // the first ignore the application they pass.
        if (component == null) {
            synchronized (ComponentImpl.class) {
                if (component == null) {
                    component = new ComponentImpl(application);
                }
            }
        }
        return component;
    }
}
