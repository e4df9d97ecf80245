/*
 * Provides a lazy iterator with two modes chosen by constructor. Mode 0 walks the mapped values of
 * a TransformingSequence and yields only those the FilteringSequence predicate rejects. Mode 1
 * yields source elements while the sequence function returns true, and stops at the first false.
 * Both modes look one element ahead: hasNext computes it once into nextItem and nextState, and
 * next hands it over and resets nextState to -1 so the following call pulls afresh.
 */
package app.lifecycle;

import app.markers.ReadOnlyMarker;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class FilteringIterator implements Iterator, ReadOnlyMarker {

    public Object nextItem;

    public final int kind;

    public final LazySequence sequence;

    public final Iterator iterator;

    // -1: not computed yet, 0: exhausted, 1: nextItem is ready
    public int nextState;

    public FilteringIterator(FilteringSequence sequence) {
        this.kind = 0;
        this.sequence = sequence;
        // The filtering sequence's source must be a TransformingSequence, or this cast throws. The
        // predicate therefore sees values already passed through its function.
        TransformingSequence source = (TransformingSequence) sequence.source;
        this.iterator = new MappingIterator(source);
        this.nextState = -1;
    }

    public FilteringIterator(TransformingSequence sequence) {
        this.kind = 1;
        this.sequence = sequence;
        this.iterator = sequence.source.iterator();
        this.nextState = -1;
    }

    // Advances to the next element the predicate rejects
    public void computeNextUnmatched() {
        FilteringSequence sequence = (FilteringSequence) this.sequence;
        while (true) {
            Iterator it = this.iterator;
            if (!it.hasNext()) {
                break;
            }
            Object next = it.next();
            // The predicate's result is unboxed, so a null result throws NullPointerException. If
            // the predicate returns true for every element, nothing is yielded.
            if (!(Boolean) ((ConstantFunction) sequence.predicate).invoke(next)) {
                this.nextItem = next;
                this.nextState = 1;
                return;
            }
        }
        this.nextState = 0;
    }

    // Takes the next element only while the predicate still holds
    public void computeNextWhileMatching() {
        // Each call pulls at most one element from the source. After a false result nextState
        // stays 0, because hasNext and next recompute only from -1, so later source elements are
        // never read.
        Iterator it = this.iterator;
        if (it.hasNext()) {
            Object next = it.next();
            if ((Boolean) ((TransformingSequence) this.sequence).function.invoke(next)) {
                this.nextState = 1;
                this.nextItem = next;
                return;
            }
        }
        this.nextState = 0;
    }

    @Override
    public final boolean hasNext() {
        switch (this.kind) {
            case 0:
                if (this.nextState == -1) {
                    computeNextUnmatched();
                }
                // Repeated hasNext calls do not advance, because the computed state is cached
                // until next consumes it.
                return this.nextState == 1;
            default:
                if (this.nextState == -1) {
                    computeNextWhileMatching();
                }
                return this.nextState == 1;
        }
    }

    @Override
    public final Object next() {
        switch (this.kind) {
            case 0: {
                if (this.nextState == -1) {
                    computeNextUnmatched();
                }
                if (this.nextState == 0) {
                    throw new NoSuchElementException();
                }
                Object obj = this.nextItem;
                // Dropping the reference stops the iterator from holding the consumed item.
                // Setting -1 makes the next call fetch again.
                this.nextItem = null;
                this.nextState = -1;
                return obj;
            }
            default: {
                if (this.nextState == -1) {
                    computeNextWhileMatching();
                }
                if (this.nextState == 0) {
                    throw new NoSuchElementException();
                }
                Object obj2 = this.nextItem;
                this.nextItem = null;
                this.nextState = -1;
                return obj2;
            }
        }
    }

    @Override
    public final void remove() {
        switch (this.kind) {
            case 0:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            default:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
        }
    }
}
