package app.ocr2;

import java.util.function.BiConsumer;

/**
 * Appends the second StringBuilder to the first.
 */
public final class BuilderCombiner implements BiConsumer {
  @Override
  public final void accept(Object bb1, Object bb2) {
    ((StringBuilder) bb1).append((StringBuilder) bb2);
  }
}
