package app.ocr2;

import java.util.function.ObjIntConsumer;

/**
 * Appends a Unicode code point to a StringBuilder.
 */
public final class CodePointAppender implements ObjIntConsumer {
  @Override
  public final void accept(Object sb, int codePoint) {
    ((StringBuilder) sb).appendCodePoint(codePoint);
  }
}
