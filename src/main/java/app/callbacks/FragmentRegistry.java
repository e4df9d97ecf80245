package app.callbacks;

import android.content.Context;

import java.util.function.Supplier;

/** What the OCR screen is injected with: the application context and the app-wide services. */
public final class FragmentRegistry {
    public final Context instance;
    public final Supplier<Object> serviceProvider;

    public FragmentRegistry(Context instance, Supplier<Object> serviceProvider) {
        this.instance = instance;
        this.serviceProvider = serviceProvider;
    }
}
