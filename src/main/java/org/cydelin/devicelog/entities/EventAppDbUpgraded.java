package org.cydelin.devicelog.entities;

import android.content.ContentValues;
import android.database.Cursor;

import org.cydelin.devicelog.common.GsonCaches;
import org.cydelin.devicelog.db.DbHelper;
import org.cydelin.devicelog.db.DbTableEvents;

/**
 * The database was upgraded: the old version in slot 0 and the new one in slot 1.
 */
public class EventAppDbUpgraded extends LoggedEventBase
{
	public final static String code = "DbUpgraded";

	private final static int oldVersionIndex = 0;
	private final static int newVersionIndex = 1;

	public static void register()
	{
		EventFactory.register("app", code, new EventFactory()
		{
			@Override
			public LoggedEventBase deserialize(EventCommonProperties commonProperties, DbHelper.EventReadIndexes indexes, Cursor c, GsonCaches caches)
			{
				return new EventAppDbUpgraded(
						commonProperties,
						c.getInt(indexes.getDataIndex(oldVersionIndex)),
						c.getInt(indexes.getDataIndex(newVersionIndex)));
			}
		});
	}

	public EventAppDbUpgraded(EventCommonProperties commonProperties, int oldVersion, int newVersion)
	{
		super(commonProperties, "app", code);
		setData(oldVersionIndex, oldVersion);
		setData(newVersionIndex, newVersion);
	}

	public int getOldVersion()
	{
		return (int) getData(oldVersionIndex);
	}

	public int getNewVersion()
	{
		return (int) getData(newVersionIndex);
	}

	@Override
	public void serializeData(ContentValues c)
	{
		c.put(DbTableEvents.dataKeys[oldVersionIndex].name, getOldVersion());
		c.put(DbTableEvents.dataKeys[newVersionIndex].name, getNewVersion());
	}
}
