package org.cydelin.devicelog.entities;

import android.content.Intent;
import android.database.Cursor;

import org.cydelin.devicelog.common.GsonCaches;
import org.cydelin.devicelog.db.DbHelper;

/**
 * The device shutting down, under each action in codes.
 */
public class EventIntentShutdown extends EventIntent
{
	public final static String[] codes = new String[]{Intent.ACTION_SHUTDOWN};

	public static void register()
	{
		for (String code : codes)
		{
			EventFactory.register(type, code, new EventFactory()
			{
				@Override
				public LoggedEventBase deserialize(EventCommonProperties commonProperties, DbHelper.EventReadIndexes indexes, Cursor c, GsonCaches caches)
				{
					return new EventIntentShutdown(commonProperties, c.getString(indexes.codeIndex));
				}
			});

			IntentFactory.register(code, new IntentFactory()
			{
				@Override
				public EventIntent parse(Intent intent, EventCommonProperties c)
				{
					return new EventIntentShutdown(c, intent.getAction());
				}
			});
		}
	}

	public EventIntentShutdown(EventCommonProperties commonProperties, String code)
	{
		super(commonProperties, code);
	}
}
