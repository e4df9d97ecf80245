/*
 * Holds one immutable flag set at construction; false means the picked page starts a new document.
 */
package app.ui.listeners;

/**
 * How a PDF page picked in the import page picker joins the document: appended to the document
 * in progress, or as the first page of a new one.
 */
public final class ImportOptions {
  public final boolean appendPage;

  public ImportOptions(boolean appendPage) {
    this.appendPage = appendPage;
  }
}
