package org.cydelin.devicelog.entities;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import org.cydelin.devicelog.common.GsonCaches;
import org.cydelin.devicelog.db.DbHelper;

/**
 * Base of the intent events: type "intent", code = the action. Registered under the "" key of
 * both factories, it also logs and reads back any other watched action, with no data.
 */
public class EventIntent extends LoggedEventBase
{
	public final static String type = "intent";

	public static void register()
	{
		EventFactory.register(type, "", new EventFactory()
		{
			@Override
			public LoggedEventBase deserialize(EventCommonProperties commonProperties, DbHelper.EventReadIndexes indexes, Cursor c, GsonCaches caches)
			{
				return new EventIntent(commonProperties, c.getString(indexes.codeIndex));
			}
		});

		IntentFactory.register("", new IntentFactory()
		{
			@Override
			public EventIntent parse(Intent intent, EventCommonProperties c)
			{
				return new EventIntent(c, intent.getAction());
			}
		});
	}

	public EventIntent(EventCommonProperties commonProperties, String code)
	{
		super(commonProperties, type, code);
	}

	@Override
	public void serializeData(ContentValues c)
	{
	}
}
