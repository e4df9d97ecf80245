package app.lifecycle;

import kotlin.jvm.functions.Function1;

/**
 * One function object for several small mappings, chosen by kind: 6 turns a language value into the OCR
 * language string (null stays null, callers fall back to "eng").
 */
public final class ConstantFunction implements Function1<Object, Object> {
    public final int kind;

    public ConstantFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object value) {
        switch (kind) {
            case 6:
            default:
                return value == null ? null : value.toString();
        }
    }
}
