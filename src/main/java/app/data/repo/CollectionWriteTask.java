/*
 * Runs one collection write on the connection it receives: mode 0 inserts through the DAO's insert
 * adapter, and any other mode updates through its update adapter.
 */
package app.data.repo;

import androidx.sqlite.SQLiteConnection;

import kotlin.jvm.functions.Function1;

import de.brirovex.makeacopy.data.library.CollectionEntity;

public final class CollectionWriteTask implements Function1<Object, Object>
{
	public final int mode;
	public final LibraryDao dao;
	public final CollectionEntity collection;

	public CollectionWriteTask(LibraryDao dao, CollectionEntity collection, int mode)
	{
		this.mode = mode;
		this.dao = dao;
		this.collection = collection;
	}

	@Override
	public Object invoke(Object value)
	{
		SQLiteConnection _connection = (SQLiteConnection) value;
		switch (mode)
		{
			case 0:
				((ModelInsertAdapter) dao.operand).insert(_connection, collection);
				// Returns early so an insert never falls through to the update below.
				return null;
			default:
				break;
		}
		((EntityUpdateAdapter) dao.support).handle(_connection, collection);
		return null;
	}
}
