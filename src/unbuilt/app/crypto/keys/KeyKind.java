/*
 * Six distinct marker objects. The class adds no equals, so two kinds match only when they are the
 * same object.
 */
package app.crypto.keys;

/**
 * Marker instances that tell key kinds apart.
 */
public final class KeyKind {
    public static final KeyKind KIND_FIRST = new KeyKind();
    public static final KeyKind KIND_SECOND = new KeyKind();
    public static final KeyKind KIND_THIRD = new KeyKind();
    public static final KeyKind KIND_FOURTH = new KeyKind();
    public static final KeyKind KIND_FIFTH = new KeyKind();
    public static final KeyKind KIND_SIXTH = new KeyKind();

}
