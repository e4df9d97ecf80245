/*
 * Sends a content-change notice for one page through the ContentResolver, with no data attached.
 */
package provider;

import android.content.Context;
import android.net.Uri;

/**
 * Announces a new page of the document as a content change on the app's own pages Uri
 * (content://de.brirovex.makeacopy.pages/pages/&lt;pageId&gt;), for any ContentObserver registered
 * there. No content provider serves that Uri; the change notice is all.
 */
public final class ProviderNotifier {
  public static final Uri PAGES_URI = Uri.parse("content://de.brirovex.makeacopy.pages/pages");

  private ProviderNotifier() {}

  public static void notifyPageAdded(Context context, String pageId) {
    // A null page id sends nothing.
    if (pageId == null) return;
    // The id is appended as a path segment. Observers registered on PAGES_URI with
    // notifyForDescendants set receive the notice too.
    context.getContentResolver().notifyChange(Uri.withAppendedPath(PAGES_URI, pageId), null);
  }
}
