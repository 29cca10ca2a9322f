/*
 * Logs a database problem as an event holding a message and, when known, the id of the event
 * involved, and rebuilds it from a row. The id is a nullable Long, so a NULL column comes back as
 * null.
 */
package org.cydelin.devicelog.entities;

import android.content.ContentValues;
import android.database.Cursor;

import org.cydelin.devicelog.common.GsonCaches;
import org.cydelin.devicelog.db.DbHelper;
import org.cydelin.devicelog.db.DbTableEvents;

public class ProblemInDb extends Problem
{
	public final static String code = "db";
	public final static int messageIndex = 0;
	public final static int eventIdIndex = 1;

	public static void register()
	{
		EventFactory.register(type, code, new EventFactory()
		{
			@Override
			public LoggedEventBase deserialize(EventCommonProperties commonProperties, DbHelper.EventReadIndexes indexes, Cursor c, GsonCaches caches)
			{
				// The id column is checked for NULL before getLong, so a missing id stays null
				// instead of being read as a number.
				return new ProblemInDb(
						commonProperties, 
						c.getString(indexes.getDataIndex(messageIndex)),
						c.isNull(indexes.getDataIndex(eventIdIndex)) ? null : c.getLong(indexes.getDataIndex(eventIdIndex)));
			}
		});
	}

	/**
	 * Either argument may be null. serializeData writes both slots as given.
	 */
	public ProblemInDb(EventCommonProperties commonProperties, String message, Long eventId)
	{
		super(commonProperties, type, code);
		setData(messageIndex, message);
		setData(eventIdIndex, eventId);
	}

	public String getMessage()
	{
		return (String)getData(messageIndex);
	}

	public Long getEventId()
	{
		return (Long)getData(eventIdIndex);
	}

	@Override
	public void serializeData(ContentValues c)
	{
		c.put(DbTableEvents.dataKeys[messageIndex].name, getMessage());
		c.put(DbTableEvents.dataKeys[eventIdIndex].name, getEventId());
	}
}
