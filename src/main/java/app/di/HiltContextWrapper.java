/*
 * Wraps a context and remembers which fragment it was made for; every context call goes to the
 * base, and the second constructor takes the base from a LayoutInflater.
 */
package app.di;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.LayoutInflater;

import androidx.fragment.app.Fragment;

/** The context a fragment's views are inflated with: the host context, tied to the fragment. */
public final class HiltContextWrapper extends ContextWrapper {
    public final Fragment fragment;

    public HiltContextWrapper(Context base, Fragment fragment) {
        super(base);
        this.fragment = fragment;
    }

    public HiltContextWrapper(LayoutInflater inflater, Fragment fragment) {
        this(inflater.getContext(), fragment);
    }
}
