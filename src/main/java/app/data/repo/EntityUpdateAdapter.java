/*
 * Supplies Room with UPDATE statements and their bindings for two tables: kind 0 updates
 * collections and every other kind updates scans. createQuery and bind must agree on placeholder
 * order, because bind fills positions by number. OR ABORT makes a constraint conflict, such as
 * changing id to one another row already has, fail the statement.
 */
package app.data.repo;

import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.sqlite.SQLiteStatement;

import de.brirovex.makeacopy.data.library.CollectionEntity;
import de.brirovex.makeacopy.data.library.ScanEntity;

public final class EntityUpdateAdapter extends EntityDeleteOrUpdateAdapter
{
	public final int kind;

	public EntityUpdateAdapter(int kind)
	{
		super();
		this.kind = kind;
	}

	@Override
	public String createQuery()
	{
		switch (kind)
		{
			case 0:
				return "UPDATE OR ABORT `collections` SET `id` = ?,`name` = ?,`sortOrder` = ?,`createdAt` = ? WHERE `id` = ?";
			default:
				return "UPDATE OR ABORT `scans` SET `id` = ?,`title` = ?,`createdAt` = ?,`pageCount` = ?,`coverPath` = ?,`exportPathsJson` = ?,`sourceMetaJson` = ? WHERE `id` = ?";
		}
	}

	/**
	 * Positions start at 1; null strings become SQL NULL and the integer fields go through
	 * bindLong.
	 */
	@Override
	public void bind(SQLiteStatement statement, Object value)
	{
		switch (kind)
		{
			case 0:
				CollectionEntity _entity = (CollectionEntity) value;
				String _tmpId = _entity.id;
				if (_tmpId == null) {
					statement.bindNull(1);
				} else {
					statement.bindText(1, _tmpId);
				}
				String _tmpName = _entity.name;
				if (_tmpName == null) {
					statement.bindNull(2);
				} else {
					statement.bindText(2, _tmpName);
				}
				statement.bindLong(3, _entity.sortOrder);
				statement.bindLong(4, _entity.createdAt);
				// The id is bound again for the WHERE clause; a null id there compares as NULL and
				// matches no row, so nothing is updated.
				String _tmpId_1 = _entity.id;
				if (_tmpId_1 == null) {
					statement.bindNull(5);
				} else {
					statement.bindText(5, _tmpId_1);
				}
				break;
			default:
				ScanEntity _entity_1 = (ScanEntity) value;
				String _tmpId_2 = _entity_1.id;
				if (_tmpId_2 == null) {
					statement.bindNull(1);
				} else {
					statement.bindText(1, _tmpId_2);
				}
				String _tmpTitle = _entity_1.title;
				if (_tmpTitle == null) {
					statement.bindNull(2);
				} else {
					statement.bindText(2, _tmpTitle);
				}
				statement.bindLong(3, _entity_1.createdAt);
				statement.bindLong(4, _entity_1.pageCount);
				String _tmpCoverPath = _entity_1.coverPath;
				if (_tmpCoverPath == null) {
					statement.bindNull(5);
				} else {
					statement.bindText(5, _tmpCoverPath);
				}
				String _tmpExportPathsJson = _entity_1.exportPathsJson;
				if (_tmpExportPathsJson == null) {
					statement.bindNull(6);
				} else {
					statement.bindText(6, _tmpExportPathsJson);
				}
				String _tmpSourceMetaJson = _entity_1.sourceMetaJson;
				if (_tmpSourceMetaJson == null) {
					statement.bindNull(7);
				} else {
					statement.bindText(7, _tmpSourceMetaJson);
				}
				// Position 8 is the WHERE key after the seven SET values, the same pattern as the
				// collection branch with its position 5.
				String _tmpId_3 = _entity_1.id;
				if (_tmpId_3 == null) {
					statement.bindNull(8);
				} else {
					statement.bindText(8, _tmpId_3);
				}
				break;
		}
	}
}
