/*
 * Injects dependencies into the OCR fragment when it is attached. Either onAttach overload first
 * wraps the base context once, then injects once, copying an application context and a service
 * from the generated component's registry into the OCRFragment fields. The component manager is
 * created lazily under componentLock, so racing first calls build only one. getContext and
 * onGetLayoutInflater hand out wrapper contexts, and the view model factory comes from a helper.
 */
package app.ocr.model;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.callbacks.ComponentImpl;
import app.callbacks.FragmentRegistry;

import app.component.ComponentHolder;

import app.di.ComponentManager;
import app.di.HiltContextWrapper;

import app.core.MatchRangeFactory;

import app.viewmodel.ViewModelFactoryHelper;

import services.AppService;

import app.util.CryptoUtils;

import de.brirovex.makeacopy.ui.ocr.OCRFragment;

/**
 * Base of {@code de.brirovex.makeacopy.ui.ocr.OCRFragment}: wraps its context and injects its
 * dependencies from the generated component.
 */
public abstract class InjectedOcrFragment extends Fragment implements ComponentHolder {
    public HiltContextWrapper contextWrapper;
    /**
     * Set from the base context at the first attach. After detach it decides whether getContext
     * still returns the wrapper or returns null.
     */
    public boolean keepContextWhenDetached;
    /** Lazily created manager of the generated component. */
    public volatile ComponentManager componentManager;

    /**
     * Guards only the first creation of componentManager. Later reads skip the lock because the
     * field is volatile.
     */
    public final Object componentLock = new Object();
    /**
     * Both onAttach overloads call inject, and the framework can call both, so this flag keeps
     * injection to a single run.
     */
    public boolean injected = false;

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);

        attachContext();

        inject();
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);

        // The first attach always passes because contextWrapper is still null. A later attach to a
        // different activity fails the check.
        MatchRangeFactory.checkState(
                contextWrapper == null || ComponentManager.findActivity(contextWrapper) == activity,
                "onAttach called multiple times with different Context! Hilt Fragments should"
                        + " not be retained.");

        attachContext();

        inject();
    }

    @Override
    public final Object generatedComponent() {
        // Double-checked: the outer test avoids locking once set, and the inner test stops a
        // second manager if another thread won the race.
        if (componentManager == null) {
            synchronized (componentLock) {
                if (componentManager == null) {
                    componentManager = new ComponentManager(this);
                }
            }
        }
        return componentManager.generatedComponent();
    }

    public final void attachContext() {
        if (contextWrapper == null) {
            // Built only once, so a later attach keeps the first wrapper and its keep-context
            // flag.
            contextWrapper = new HiltContextWrapper(super.getContext(), this);
            keepContextWhenDetached = CryptoUtils.keepsContextWhenDetached(super.getContext());
        }
    }

    public final void inject() {
        if (!injected) {
            injected = true;
            // The component must implement OcrFragmentInjector and be a ComponentImpl, or these
            // casts throw ClassCastException.
            OcrFragmentInjector injector = (OcrFragmentInjector) generatedComponent();
            FragmentRegistry registry =
                    ((ComponentImpl)
                                            injector)
                            .registry;
            // Only works when the concrete subclass is OCRFragment; any other subclass throws
            // here.
            OCRFragment fragment = (OCRFragment) this;
            fragment.appContext = registry.appContext;
            // The provider hands back an Object, so its result is cast to AppService on each
            // injection.
            fragment.injectedService = (AppService) registry.serviceProvider.get();
        }
    }

    @Override
    public final Context getContext() {
        // While detached, this returns null unless keepContextWhenDetached was set at attach;
        // otherwise the wrapper is returned.
        if (super.getContext() == null && !keepContextWhenDetached) {
            return null;
        }
        attachContext();
        return contextWrapper;
    }

    @Override
    public final ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return ViewModelFactoryHelper.getFactory(this, super.getDefaultViewModelProviderFactory());
    }

    @Override
    public final LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
        // The inflater is cloned around a wrapper, so views inflated by this fragment see the
        // wrapped context rather than the plain activity.
        return inflater.cloneInContext(new HiltContextWrapper(inflater, this));
    }
}
