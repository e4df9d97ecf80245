/*
 * Holds the two values ComponentImpl passes for the OCR screen; serviceProvider is a supplier, so
 * the services are read when it is called, not when the registry is built.
 */
package app.callbacks;

import android.content.Context;

import java.util.function.Supplier;

/** What the OCR screen is injected with: the application context and the app-wide services. */
public final class FragmentRegistry {
    public final Context appContext;
    public final Supplier<Object> serviceProvider;

    public FragmentRegistry(Context appContext, Supplier<Object> serviceProvider) {
        this.appContext = appContext;
        this.serviceProvider = serviceProvider;
    }
}
