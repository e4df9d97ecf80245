/*
 * Supplies Room with INSERT statements and their bindings for three tables chosen by kind: 0 for
 * collections, 1 for scan_collection_join and any other value for scans. Each bind branch fills
 * placeholders in the column order its query lists, so the two switches must stay paired.
 * Collections and scans use OR ABORT, so a duplicate id fails the insert.
 */
package app.data.repo;

import androidx.room.EntityInsertAdapter;
import androidx.sqlite.SQLiteStatement;

import de.brirovex.makeacopy.data.library.CollectionEntity;
import de.brirovex.makeacopy.data.library.ScanCollectionCrossRef;
import de.brirovex.makeacopy.data.library.ScanEntity;

public final class ModelInsertAdapter extends EntityInsertAdapter
{
	public final int kind;

	public ModelInsertAdapter(int kind)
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
				return "INSERT OR ABORT INTO `collections` (`id`,`name`,`sortOrder`,`createdAt`) VALUES (?,?,?,?)";
			case 1:
				// OR IGNORE turns adding a scan to a collection it already belongs to into a
				// silent no-op, because the pair is the table's primary key.
				return "INSERT OR IGNORE INTO `scan_collection_join` (`scanId`,`collectionId`,`addedAt`) VALUES (?,?,?)";
			default:
				return "INSERT OR ABORT INTO `scans` (`id`,`title`,`createdAt`,`pageCount`,`coverPath`,`exportPathsJson`,`sourceMetaJson`) VALUES (?,?,?,?,?,?,?)";
		}
	}

	@Override
	public void bind(SQLiteStatement statement, Object value)
	{
		switch (kind)
		{
			case 0:
				CollectionEntity _entity = (CollectionEntity) value;
				String _tmpId = _entity.id;
				// Null text is bound as SQL NULL; for the NOT NULL columns id and name that makes
				// the insert fail under OR ABORT.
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
				break;
			case 1:
				ScanCollectionCrossRef _entity_1 = (ScanCollectionCrossRef) value;
				String _tmpScanId = _entity_1.scanId;
				if (_tmpScanId == null) {
					statement.bindNull(1);
				} else {
					statement.bindText(1, _tmpScanId);
				}
				String _tmpCollectionId = _entity_1.collectionId;
				if (_tmpCollectionId == null) {
					statement.bindNull(2);
				} else {
					statement.bindText(2, _tmpCollectionId);
				}
				// addedAt goes through bindLong with no null check, unlike the two ids.
				statement.bindLong(3, _entity_1.addedAt);
				break;
			default:
				ScanEntity _entity_2 = (ScanEntity) value;
				String _tmpId_1 = _entity_2.id;
				if (_tmpId_1 == null) {
					statement.bindNull(1);
				} else {
					statement.bindText(1, _tmpId_1);
				}
				String _tmpTitle = _entity_2.title;
				if (_tmpTitle == null) {
					statement.bindNull(2);
				} else {
					statement.bindText(2, _tmpTitle);
				}
				// createdAt and pageCount bind directly as longs at positions 3 and 4, with no
				// null path.
				statement.bindLong(3, _entity_2.createdAt);
				statement.bindLong(4, _entity_2.pageCount);
				String _tmpCoverPath = _entity_2.coverPath;
				if (_tmpCoverPath == null) {
					statement.bindNull(5);
				} else {
					statement.bindText(5, _tmpCoverPath);
				}
				String _tmpExportPathsJson = _entity_2.exportPathsJson;
				if (_tmpExportPathsJson == null) {
					statement.bindNull(6);
				} else {
					statement.bindText(6, _tmpExportPathsJson);
				}
				String _tmpSourceMetaJson = _entity_2.sourceMetaJson;
				if (_tmpSourceMetaJson == null) {
					statement.bindNull(7);
				} else {
					statement.bindText(7, _tmpSourceMetaJson);
				}
				break;
		}
	}
}
