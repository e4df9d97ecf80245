/*
 * Adapts a value to a sequence according to kind. Kind 0 uses a DialogShowHandler, kind 2 iterates
 * a CharSequence's characters, and any other kind calls Iterable.iterator().
 */
package app.lifecycle;

import app.core.MatchRangeFactory;
import app.functions.DialogShowHandler;
import app.text.CharSequenceIterator;

import java.util.Iterator;

public final class IterableAdapter implements LazySequence {
    // selects how value is turned into an iterator
    public final int kind;
    public final Object value;

    public IterableAdapter(int i, Object obj) {
        this.kind = i;
        this.value = obj;
    }

    @Override
    public final Iterator iterator() {
        switch (this.kind) {
            case 0:
                return MatchRangeFactory.iteratorOf((DialogShowHandler) this.value);
            case 1:
                // Kind 1 returns the same stored iterator on every call, so the sequence can be
                // walked through only once.
                return (Iterator) this.value;
            case 2:
                return new CharSequenceIterator((CharSequence) this.value);
            default:
                return ((Iterable) this.value).iterator();
        }
    }
}
