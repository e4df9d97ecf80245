/*
 * Packs several small mappings behind one Function1, so a single class can serve as a callback for
 * different jobs, picked by the kind given at construction. Kinds 1 and 2 take an SQLiteConnection
 * and return a fresh list of rows in query order. Kind 6 and every unknown kind return the value's
 * toString().
 */
package app.lifecycle;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import de.brirovex.makeacopy.data.library.CollectionEntity;
import de.brirovex.makeacopy.data.library.ScanEntity;

import java.util.ArrayList;

import kotlin.jvm.functions.Function1;

/**
 * One function object for several small mappings, chosen by kind: 1 reads all collections (by
 * sortOrder) and 2 all scans (newest first) from the library database connection it is given;
 * 6 turns a language value into the OCR language string (null stays null, callers fall back to "eng").
 */
public final class ConstantFunction implements Function1<Object, Object> {
    public final int kind;

    public ConstantFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object value) {
        switch (kind) {
            case 1: {
                ArrayList<CollectionEntity> rows = new ArrayList<>();
                // Try-with-resources closes the statement after the last row; sortOrder is read as
                // a long and narrowed to int.
                try (SQLiteStatement st = ((SQLiteConnection) value).prepare(
                        "SELECT id, name, sortOrder, createdAt FROM collections ORDER BY sortOrder, createdAt")) {
                    while (st.step()) {
                        rows.add(new CollectionEntity(st.getText(0), st.getText(1), (int) st.getLong(2), st.getLong(3)));
                    }
                }
                return rows;
            }
            case 2: {
                ArrayList<ScanEntity> rows = new ArrayList<>();
                try (SQLiteStatement st = ((SQLiteConnection) value).prepare(
                        "SELECT id, title, createdAt, pageCount, coverPath, exportPathsJson, sourceMetaJson FROM scans ORDER BY createdAt DESC")) {
                    while (st.step()) {
                        // Title, coverPath, exportPathsJson and sourceMetaJson go through text(),
                        // so SQL NULL becomes Java null; id is read directly.
                        rows.add(new ScanEntity(st.getText(0), text(st, 1), st.getLong(2), (int) st.getLong(3),
                                text(st, 4), text(st, 5), text(st, 6)));
                    }
                }
                return rows;
            }
            case 6:
            default:
                return value == null ? null : value.toString();
        }
    }

    /**
     * Checks for NULL before reading, so a NULL column yields null rather than a converted value.
     */
    private static String text(SQLiteStatement st, int column) {
        return st.isNull(column) ? null : st.getText(column);
    }
}
