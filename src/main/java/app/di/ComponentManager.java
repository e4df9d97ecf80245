/*
 * Resolves the component for one fragment through its activity's application, and walks context
 * wrappers to find an activity.
 */
package app.di;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import androidx.fragment.app.Fragment;

import app.callbacks.ComponentImpl;

/** Hands a fragment the app-wide component that its dependencies are injected from. */
public final class ComponentManager {
    private final Fragment fragment;

    public ComponentManager(Fragment fragment) {
        this.fragment = fragment;
    }

    public Object generatedComponent() {
        // requireActivity() throws while the fragment is detached, so this only works once the
        // fragment is attached.
        return ComponentImpl.of(fragment.requireActivity().getApplication());
    }

    /** The activity a (wrapped) context belongs to, or null. */
    public static Activity findActivity(Context context) {
        // Unwraps one layer per turn; a context that is not a ContextWrapper ends the walk with
        // null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
