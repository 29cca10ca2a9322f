package org.cydelin.devicelog.entities;

import android.content.ContentValues;
import android.database.Cursor;

import org.cydelin.devicelog.common.GsonCache;
import org.cydelin.devicelog.common.GsonCaches;
import org.cydelin.devicelog.common.JsonFormatter;
import org.cydelin.devicelog.db.DbHelper;
import org.cydelin.devicelog.db.DbTableEvents;

/**
 * The main service started. Slot 0 holds the screen-on flag and slot 1 the milliseconds since
 * boot (SystemClock.elapsedRealtime) at the start; slots 2 and 3 hold the network info and the
 * Wi-Fi info as JSON, where the version-28 upgrade puts them; slot 4 holds the last moment the app
 * was known alive before the start. Rows older than a slot read it as null.
 */
public class EventAppStarted extends LoggedEventBase
{
	public final static String code = "ServiceStarted";

	private final static int screenIsOnIndex = 0;
	private final static int bootedIndex = 1;
	private final static int networkInfoIndex = 2;
	private final static int wifiInfoIndex = 3;
	private final static int lastAliveIndex = 4;

	private final SavedNetworkInfo savedNetworkInfo;

	public static void register()
	{
		EventFactory.register("app", code, new EventFactory()
		{
			@Override
			public LoggedEventBase deserialize(EventCommonProperties commonProperties, DbHelper.EventReadIndexes indexes, Cursor c, GsonCaches caches)
			{
				int screenIsOnColumn = indexes.getDataIndex(screenIsOnIndex);
				int bootedColumn = indexes.getDataIndex(bootedIndex);
				int lastAliveColumn = indexes.getDataIndex(lastAliveIndex);
				return new EventAppStarted(
						commonProperties,
						c.isNull(bootedColumn) ? null : c.getLong(bootedColumn),
						c.isNull(screenIsOnColumn) ? null : c.getInt(screenIsOnColumn) != 0,
						c.getString(indexes.getDataIndex(networkInfoIndex)),
						c.getString(indexes.getDataIndex(wifiInfoIndex)),
						c.isNull(lastAliveColumn) ? null : c.getLong(lastAliveColumn),
						caches.get(SavedNetworkInfo.class));
			}
		});
	}

	public EventAppStarted(EventCommonProperties commonProperties, long booted, boolean screenIsOn, SavedNetworkInfo networkInfo, SavedWifiInfo wifiInfo, Long lastAlive)
	{
		super(commonProperties, "app", code);
		setData(screenIsOnIndex, screenIsOn);
		setData(bootedIndex, booted);
		setData(networkInfoIndex, JsonFormatter.serialize(networkInfo));
		setData(wifiInfoIndex, JsonFormatter.serialize(wifiInfo));
		setData(lastAliveIndex, lastAlive);
		this.savedNetworkInfo = networkInfo;
	}

	/**
	 * Rebuilds from stored values; the JSON strings are kept as data, so serializing again writes
	 * them back unchanged.
	 */
	public EventAppStarted(EventCommonProperties commonProperties, Long booted, Boolean screenIsOn, String networkInfo, String wifiInfo, Long lastAlive, GsonCache<SavedNetworkInfo> networkInfoCache)
	{
		super(commonProperties, "app", code);
		setData(screenIsOnIndex, screenIsOn);
		setData(bootedIndex, booted);
		setData(networkInfoIndex, networkInfo);
		setData(wifiInfoIndex, wifiInfo);
		setData(lastAliveIndex, lastAlive);
		this.savedNetworkInfo = networkInfoCache.get(networkInfo);
	}

	public Boolean getScreenIsOn()
	{
		return (Boolean) getData(screenIsOnIndex);
	}

	public Long getBooted()
	{
		return (Long) getData(bootedIndex);
	}

	/**
	 * The boot moment: the event's time less the time since boot, or null if that is unknown.
	 */
	public Long getBootedDate()
	{
		Long booted = getBooted();
		return booted == null ? null : commonProperties.getTime() - booted;
	}

	public Long getLastAlive()
	{
		return (Long) getData(lastAliveIndex);
	}

	public SavedNetworkInfo getNetworkInfo()
	{
		return savedNetworkInfo;
	}

	@Override
	public void serializeData(ContentValues c)
	{
		c.put(DbTableEvents.dataKeys[screenIsOnIndex].name, getScreenIsOn());
		c.put(DbTableEvents.dataKeys[bootedIndex].name, getBooted());
		c.put(DbTableEvents.dataKeys[networkInfoIndex].name, (String) getData(networkInfoIndex));
		c.put(DbTableEvents.dataKeys[wifiInfoIndex].name, (String) getData(wifiInfoIndex));
		c.put(DbTableEvents.dataKeys[lastAliveIndex].name, getLastAlive());
	}
}
