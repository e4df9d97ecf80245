package app.ocr2;

import java.util.function.BiConsumer;

/**
 * Appends the second StringBuilder to the first.
 */
public final class BuilderCombiner implements BiConsumer {
  @Override
  public final void accept(Object target, Object source) {
    ((StringBuilder) target).append((StringBuilder) source);
  }
}
