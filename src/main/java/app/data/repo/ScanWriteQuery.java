/*
 * Wraps a single insert or update of a ScanEntity as a function over a database connection; invoke
 * casts its argument to SQLiteConnection and passes it, with the scan, to one of the DAO's two
 * adapters.
 */
package app.data.repo;

import androidx.sqlite.SQLiteConnection;

import de.brirovex.makeacopy.data.library.ScanEntity;

import kotlin.jvm.functions.Function1;

/**
 * Runs one scan write on the given connection (the scans counterpart of CollectionWriteTask).
 * Mode 0 inserts; any other mode updates the row with the same id.
 */
public final class ScanWriteQuery implements Function1<Object, Object> {
    public final LibraryDao dao;
    public final ScanEntity scan;
    public final int mode;

    public ScanWriteQuery(LibraryDao dao, ScanEntity scan, int mode) {
        this.dao = dao;
        this.scan = scan;
        this.mode = mode;
    }

    @Override
    public Object invoke(Object connection) {
        // Only mode 0 inserts; 1, 2 or a negative mode all update.
        if (mode == 0) {
            ((ModelInsertAdapter) dao.operand).insert((SQLiteConnection) connection, scan);
        } else {
            ((EntityUpdateAdapter) dao.support).handle((SQLiteConnection) connection, scan);
        }
        return null;
    }
}
