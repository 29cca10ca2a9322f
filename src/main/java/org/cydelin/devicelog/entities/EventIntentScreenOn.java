package org.cydelin.devicelog.entities;

import android.content.Intent;
import android.database.Cursor;

import org.cydelin.devicelog.common.GsonCaches;
import org.cydelin.devicelog.db.DbHelper;

public class EventIntentScreenOn extends EventIntent
{
	public final static String code = Intent.ACTION_SCREEN_ON;

	public static void register()
	{
		EventFactory.register(type, code, new EventFactory()
		{
			@Override
			public LoggedEventBase deserialize(EventCommonProperties commonProperties, DbHelper.EventReadIndexes indexes, Cursor c, GsonCaches caches)
			{
				return new EventIntentScreenOn(commonProperties);
			}
		});

		IntentFactory.register(code, new IntentFactory()
		{
			@Override
			public EventIntent parse(Intent intent, EventCommonProperties c)
			{
				return new EventIntentScreenOn(c);
			}
		});
	}

	public EventIntentScreenOn(EventCommonProperties commonProperties)
	{
		super(commonProperties, code);
	}
}
