package org.cydelin.devicelog.entities;

import android.content.ContentValues;
import android.database.Cursor;

import org.cydelin.devicelog.common.GsonCaches;
import org.cydelin.devicelog.db.DbHelper;

/**
 * The main service being destroyed.
 */
public class EventAppStopped extends LoggedEventBase
{
	public final static String code = "ServiceStopped";

	public static void register()
	{
		EventFactory.register("app", code, new EventFactory()
		{
			@Override
			public LoggedEventBase deserialize(EventCommonProperties commonProperties, DbHelper.EventReadIndexes indexes, Cursor c, GsonCaches caches)
			{
				return new EventAppStopped(commonProperties);
			}
		});
	}

	public EventAppStopped(EventCommonProperties commonProperties)
	{
		super(commonProperties, "app", code);
	}

	@Override
	public void serializeData(ContentValues c)
	{
	}
}
