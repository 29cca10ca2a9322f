/*
 * Records a Wi-Fi enable-state broadcast as an event holding the previous and the new state code,
 * and rebuilds it from a database row. Both values are nullable Integers. A missing extra in the
 * intent, or a NULL column in the row, becomes null, and serializeData writes the values back to
 * the same two columns.
 */
package org.cydelin.devicelog.entities;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.WifiManager;

import org.cydelin.devicelog.common.GsonCaches;
import org.cydelin.devicelog.db.DbHelper;
import org.cydelin.devicelog.db.DbTableEvents;

public class EventIntentWifiWifiState extends EventIntent
{
	private static final String code = "android.net.wifi.WIFI_STATE_CHANGED";

	private static final int fromIndex = 0;
	private static final int toIndex = 1;

	public static void register()
	{
		EventFactory.register("intent", code, new EventFactory()
		{
			@Override
			public LoggedEventBase deserialize(EventCommonProperties commonProperties, DbHelper.EventReadIndexes indexes, Cursor c, GsonCaches caches)
			{
				// Each column is checked for NULL before getInt, so a missing state stays null
				// instead of turning into a number.
				int fromColumn = indexes.getDataIndex(fromIndex);
				int toColumn = indexes.getDataIndex(toIndex);
				return new EventIntentWifiWifiState(
						commonProperties, 
						c.isNull(fromColumn) ? null : c.getInt(fromColumn), 
						c.isNull(toColumn) ? null : c.getInt(toColumn));
			}
		});

		IntentFactory.register(code, new IntentFactory()
		{
			@Override
			public EventIntent parse(Intent intent, EventCommonProperties c)
			{
				// -1 is the default for a missing extra and is turned into null, so an absent
				// state is stored as NULL rather than -1.
				Integer state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
				if ( state == -1 )
					state = null;
				Integer oldState = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, -1);
				if ( oldState == -1 )
					oldState = null;
				// The previous state is passed as from and the new state as to.
				return new EventIntentWifiWifiState(c, oldState, state);
			}
		});
	}

	public EventIntentWifiWifiState(EventCommonProperties commonProperties, Integer from, Integer to)
	{
		super(commonProperties, code);
		setData(fromIndex, from);
		setData(toIndex, to);
	}

	public Integer getFrom()
	{
		return (Integer) getData(fromIndex);
	}

	public Integer getTo()
	{
		return (Integer) getData(toIndex);
	}

	@Override
	public void serializeData(ContentValues c)
	{
		c.put(DbTableEvents.dataKeys[fromIndex].name, getFrom());
		c.put(DbTableEvents.dataKeys[toIndex].name, getTo());
	}
}
