/*
 * String helpers with no shared state. Each one replaces a null name with a fixed default before
 * comparing: an empty string for prefixes, document for extensions.
 */
package common;

import java.util.Locale;

import jpeg.JpegExportOptions;

/** File-name helpers of the export screen and the parsing of the "jpeg_mode" setting. */
public final class ExportUtils {
  private ExportUtils() {}

  /** The name with the prefix in front, unless it already starts with it. */
  public static String withPrefix(String prefix, String name) {
    if (name == null) name = "";
    // Example: prefix scan_ with name page gives scan_page, and a null name gives just the prefix.
    return name.startsWith(prefix) ? name : prefix + name;
  }

  /** The name with the extension (".txt") at its end, unless it already ends with it in any case. */
  public static String withExtension(String name, String extension) {
    if (name == null || name.isEmpty()) name = "document";
    // Both sides are lower-cased, so Notes.TXT with .txt stays as it is; a null or empty name
    // becomes document.txt.
    return name.toLowerCase(Locale.ROOT).endsWith(extension.toLowerCase(Locale.ROOT))
        ? name
        : name + extension;
  }

  /**
   * The JPEG mode number for a mode name (see JpegExportOptions.MODE_NAMES), ignoring case.
   *
   * @throws IllegalArgumentException for null or an unknown name
   */
  public static int parseJpegMode(String name) {
    if (name != null) {
      // The key is upper-cased, so only upper-case entries of MODE_NAMES can ever match; the index
      // found is the mode number.
      String key = name.trim().toUpperCase(Locale.ROOT);
      for (int i = 0; i < JpegExportOptions.MODE_NAMES.length; i++) {
        if (JpegExportOptions.MODE_NAMES[i].equals(key)) return i;
      }
    }
    throw new IllegalArgumentException("Unknown JPEG mode: " + name);
  }
}
