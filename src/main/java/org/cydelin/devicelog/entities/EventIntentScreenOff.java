package org.cydelin.devicelog.entities;

import android.content.Intent;
import android.database.Cursor;

import org.cydelin.devicelog.common.GsonCaches;
import org.cydelin.devicelog.db.DbHelper;

public class EventIntentScreenOff extends EventIntent
{
	public final static String code = Intent.ACTION_SCREEN_OFF;

	public static void register()
	{
		EventFactory.register(type, code, new EventFactory()
		{
			@Override
			public LoggedEventBase deserialize(EventCommonProperties commonProperties, DbHelper.EventReadIndexes indexes, Cursor c, GsonCaches caches)
			{
				return new EventIntentScreenOff(commonProperties);
			}
		});

		IntentFactory.register(code, new IntentFactory()
		{
			@Override
			public EventIntent parse(Intent intent, EventCommonProperties c)
			{
				return new EventIntentScreenOff(c);
			}
		});
	}

	public EventIntentScreenOff(EventCommonProperties commonProperties)
	{
		super(commonProperties, code);
	}
}
