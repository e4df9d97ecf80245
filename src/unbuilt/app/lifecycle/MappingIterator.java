/*
 * Applies a TransformingSequence's function lazily to each source element. hasNext defers to the
 * source iterator and removal always throws.
 */
package app.lifecycle;

import app.markers.ReadOnlyMarker;

import java.util.Iterator;

public final class MappingIterator implements Iterator, ReadOnlyMarker {
    public final TransformingSequence sequence;
    public final Iterator iterator;

    public MappingIterator(TransformingSequence sequence) {
        this.sequence = sequence;
        this.iterator = sequence.source.iterator();
    }

    @Override
    public final boolean hasNext() {
        return this.iterator.hasNext();
    }

    @Override
    public final Object next() {
        // The function runs once per next call and never during hasNext.
        return this.sequence.function.invoke(this.iterator.next());
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
