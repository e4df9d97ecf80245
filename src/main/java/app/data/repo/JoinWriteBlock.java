/*
 * Packs one write on the scan_collection_join table into a function that receives the open
 * SQLiteConnection, so the write runs on whatever connection the caller supplies.
 */
package app.data.repo;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import de.brirovex.makeacopy.data.library.ScanCollectionCrossRef;

import kotlin.jvm.functions.Function1;

/**
 * Scan-to-collection link writes on the given connection. Kind 1 inserts the link (first: the
 * ScanCollectionJoinDaoImpl, second: the ScanCollectionCrossRef); kind 0 removes the link of one
 * scan (first) to one collection (second).
 */
public final class JoinWriteBlock implements Function1<Object, Object> {
    public final int kind;
    public final Object first;
    public final Object second;

    public JoinWriteBlock(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public Object invoke(Object value) {
        SQLiteConnection connection = (SQLiteConnection) value;
        // Kind 1 hands the cross-ref to the insert adapter in the DAO's cache field; every other
        // kind, not only 0, falls through to the delete.
        if (kind == 1) {
            ((ModelInsertAdapter) ((ScanCollectionJoinDaoImpl) first).cache).insert(connection, (ScanCollectionCrossRef) second);
            return null;
        }
        // Try-with-resources closes the statement even if step() throws. Binding both ids removes
        // only that pair's row, and a pair that is absent deletes nothing.
        try (SQLiteStatement statement = connection.prepare("DELETE FROM scan_collection_join WHERE scanId = ? AND collectionId = ?")) {
            statement.bindText(1, (String) first);
            statement.bindText(2, (String) second);
            statement.step();
        }
        return null;
    }
}
