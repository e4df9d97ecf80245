/*
 * Tests whether the string at a given index equals the target; both matchMode branches run the
 * same comparison.
 */
package app.ocr.model;

import java.util.function.IntPredicate;

public final class StringMatchPredicate implements IntPredicate {
    public final String[] items;
    public final String target;
    public final int matchMode;

    public StringMatchPredicate(String[] items, String target, int matchMode) {
        this.matchMode = matchMode;
        this.items = items;
        this.target = target;
    }

    @Override // java.util.function.IntPredicate
    public final boolean test(int index) {
        switch (this.matchMode) {
            case 0:
                // An index outside items throws, and a null entry throws on equals.
                return this.items[index].equals(this.target);
            default:
                return this.items[index].equals(this.target);
        }
    }
}
