/*
 * Provides a shared sequence with no elements, whose every iterator() call returns the same
 * EmptyIterator.INSTANCE.
 */
package app.lifecycle;

import app.collections.EmptyIterator;

import java.util.Iterator;

public final class EmptySequence implements LazySequence {
    public static final EmptySequence EMPTY = new EmptySequence();

    @Override
    public final Iterator iterator() {
        return EmptyIterator.INSTANCE;
    }
}
