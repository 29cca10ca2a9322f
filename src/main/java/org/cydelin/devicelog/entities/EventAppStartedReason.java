package org.cydelin.devicelog.entities;

import android.content.ContentValues;
import android.database.Cursor;

import org.cydelin.devicelog.common.GsonCaches;
import org.cydelin.devicelog.db.DbHelper;
import org.cydelin.devicelog.db.DbTableEvents;

/**
 * Why the main service was started, as text in slot 0.
 */
public class EventAppStartedReason extends LoggedEventBase
{
	public final static String code = "ServiceStartedReason";

	private final static int reasonIndex = 0;

	public static void register()
	{
		EventFactory.register("app", code, new EventFactory()
		{
			@Override
			public LoggedEventBase deserialize(EventCommonProperties commonProperties, DbHelper.EventReadIndexes indexes, Cursor c, GsonCaches caches)
			{
				return new EventAppStartedReason(
						commonProperties,
						c.getString(indexes.getDataIndex(reasonIndex)));
			}
		});
	}

	public EventAppStartedReason(EventCommonProperties commonProperties, String reason)
	{
		super(commonProperties, "app", code);
		setData(reasonIndex, reason);
	}

	public String getReason()
	{
		return (String) getData(reasonIndex);
	}

	@Override
	public void serializeData(ContentValues c)
	{
		c.put(DbTableEvents.dataKeys[reasonIndex].name, getReason());
	}
}
