/*
 * Base for ScanDetailsFragment that gives it a wrapped context and fills both scansRepository and
 * collectionsRepository from a lazily built component. Either onAttach overload first creates the
 * HiltContextWrapper and then injects, in that order. Afterwards getContext, the layout inflater
 * and the default ViewModel factory route through wrapper-based or helper-supplied objects. The
 * wrapper and both flags are set once per instance.
 */
package app.ui.actions;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import de.brirovex.makeacopy.ui.library.ScanDetailsFragment;

import app.callbacks.ComponentImpl;
import app.callbacks.FragmentModule;
import app.core.MatchRangeFactory;
import app.component.ComponentHolder;
import app.library.repo.LibraryRepo;
import app.di.ComponentManager;
import app.di.HiltContextWrapper;
import app.util.CryptoUtils;
import app.viewmodel.ViewModelFactoryHelper;

// Base that wraps the fragment context and injects the fragment's repositories.

public abstract class ScanDetailsFragmentBase extends Fragment implements ComponentHolder
{
    /**
     * Volatile so threads reading it outside componentLock see a fully built manager.
     */
    public volatile ComponentManager componentManager;
    public final Object componentLock;
    public HiltContextWrapper hiltContextWrapper;
    public boolean keepContextWhenDetached;
    public boolean injected;

    @Override
    public final void onAttach(final Context context) {
        super.onAttach(context);
        this.ensureContextWrapper();
        this.injectFragment();
    }

    @Override
    public final void onAttach(final Activity activity) {
        super.onAttach(activity);
        final HiltContextWrapper hiltContextWrapper = this.hiltContextWrapper;
        // This holds on first attach, when no wrapper exists, or when the wrapper already made
        // resolves to the same activity; it is handed to checkState with its message.
        MatchRangeFactory.checkState(hiltContextWrapper == null || ComponentManager.findActivity(hiltContextWrapper) == activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
        this.ensureContextWrapper();
        this.injectFragment();
    }

    @Override
    public final Object generatedComponent() {
        if (this.componentManager == null) {
            synchronized (this.componentLock) {
                // Rechecked under the lock so concurrent first calls build only one manager.
                if (this.componentManager == null) {
                    this.componentManager = new ComponentManager(this);
                }
            }
        }
        return this.componentManager.generatedComponent();
    }

    public final void ensureContextWrapper() {
        if (this.hiltContextWrapper == null) {
            // Built only while null, so later calls reuse the first wrapper and flag even if
            // super.getContext() changes.
            this.hiltContextWrapper = new HiltContextWrapper(super.getContext(), this);
            this.keepContextWhenDetached = CryptoUtils.keepsContextWhenDetached(super.getContext());
        }
    }

    public ScanDetailsFragmentBase() {
        this.componentLock = new Object();
        this.injected = false;
    }

    @Override
    public final Context getContext() {
        // Before attach this returns null, unless keepContextWhenDetached was set when the
        // wrapper was made.
        if (super.getContext() == null && !this.keepContextWhenDetached) {
            return null;
        }
        this.ensureContextWrapper();
        return this.hiltContextWrapper;
    }

    @Override
    public final ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return ViewModelFactoryHelper.getFactory(this, super.getDefaultViewModelProviderFactory());
    }

    public final void injectFragment() {
        // The guard makes repeated calls, such as one from each onAttach overload, do nothing
        // after the first.
        if (!this.injected) {
            this.injected = true;
            // The casts require the component to be a ComponentImpl and this object to be a
            // ScanDetailsFragment. Both repositories come from providers on that component's
            // module.
            final ScanDetailsFragment_GeneratedInjector injector = (ScanDetailsFragment_GeneratedInjector) this.generatedComponent();
            final ScanDetailsFragment fragment = (ScanDetailsFragment) this;
            final FragmentModule module = ((ComponentImpl) injector).module;
            fragment.scansRepository = (LibraryRepo) module.scansRepositoryProvider.get();
            fragment.collectionsRepository = (LibraryRepo) module.collectionsRepositoryProvider.get();
        }
    }

    @Override
    public final LayoutInflater onGetLayoutInflater(final Bundle bundle) {
        final LayoutInflater inflater = super.onGetLayoutInflater(bundle);
        // Each call builds a new HiltContextWrapper from the inflater and this fragment for the
        // clone to use.
        return inflater.cloneInContext(new HiltContextWrapper(inflater, this));
    }
}
