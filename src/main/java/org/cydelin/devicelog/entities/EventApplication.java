package org.cydelin.devicelog.entities;

import android.content.ContentValues;
import android.database.Cursor;

import org.cydelin.devicelog.common.GsonCaches;
import org.cydelin.devicelog.db.DbHelper;

/**
 * An app came to the foreground: type "application", code = its package name. Registered under
 * the "" code, so every package reads back.
 */
public class EventApplication extends LoggedEventBase
{
	public final static String type = "application";

	public static void register()
	{
		EventFactory.register(type, "", new EventFactory()
		{
			@Override
			public LoggedEventBase deserialize(EventCommonProperties commonProperties, DbHelper.EventReadIndexes indexes, Cursor c, GsonCaches caches)
			{
				return new EventApplication(commonProperties, c.getString(indexes.codeIndex));
			}
		});
	}

	public EventApplication(EventCommonProperties commonProperties, String packageName)
	{
		super(commonProperties, type, packageName);
	}

	@Override
	public void serializeData(ContentValues c)
	{
	}
}
