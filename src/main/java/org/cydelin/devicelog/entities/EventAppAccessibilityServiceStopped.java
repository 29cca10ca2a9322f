package org.cydelin.devicelog.entities;

import android.content.ContentValues;
import android.database.Cursor;

import org.cydelin.devicelog.common.GsonCaches;
import org.cydelin.devicelog.db.DbHelper;

/**
 * The accessibility service that reports foreground apps stopped.
 */
public class EventAppAccessibilityServiceStopped extends LoggedEventBase
{
	public final static String code = "AccessibilityServiceStopped";

	public static void register()
	{
		EventFactory.register("app", code, new EventFactory()
		{
			@Override
			public LoggedEventBase deserialize(EventCommonProperties commonProperties, DbHelper.EventReadIndexes indexes, Cursor c, GsonCaches caches)
			{
				return new EventAppAccessibilityServiceStopped(commonProperties);
			}
		});
	}

	public EventAppAccessibilityServiceStopped(EventCommonProperties commonProperties)
	{
		super(commonProperties, "app", code);
	}

	@Override
	public void serializeData(ContentValues c)
	{
	}
}
