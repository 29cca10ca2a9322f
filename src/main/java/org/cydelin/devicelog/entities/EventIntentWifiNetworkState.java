/*
 * Turns the Wi-Fi network state-change broadcast into a loggable event, and rebuilds that event
 * from a database row. register() sets up two factories. The intent factory takes snapshots of the
 * broadcast's NetworkInfo and WifiInfo. The event factory rebuilds the event from the two JSON
 * strings read from the row. Both constructors keep slot 0 as network-info JSON and slot 1 as
 * wifi-info JSON, and serializeData writes those two slots to the matching columns. When the
 * broadcast reports a connection but the SSID is still null or empty, the event gets an update
 * task that polls the Wi-Fi service and rewrites the wifi-info slot.
 */
package org.cydelin.devicelog.entities;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import org.cydelin.devicelog.Global;
import org.cydelin.devicelog.common.GsonCache;
import org.cydelin.devicelog.common.GsonCaches;
import org.cydelin.devicelog.common.JsonFormatter;
import org.cydelin.devicelog.db.DbHelper;
import org.cydelin.devicelog.db.DbTableEvents;

public class EventIntentWifiNetworkState extends EventIntent
{
	public final static String code = "android.net.wifi.STATE_CHANGE";

	/**
	 * Data slot positions. The same index selects the cursor column when reading and the dataKeys
	 * column when writing, so reading and writing must use the same numbers.
	 */
	private final static int networkInfoIndex = 0;
	private final static int wifiInfoIndex = 1;

	/**
	 * Parsed forms of the two slots, set once in either constructor and returned by the getters.
	 */
	private final SavedNetworkInfo savedNetworkInfo;
	private final SavedWifiInfo savedWifiInfo;

	public static void register()
	{
		EventFactory.register("intent", code, new EventFactory()
		{
			@Override
			public LoggedEventBase deserialize(EventCommonProperties commonProperties, DbHelper.EventReadIndexes indexes, Cursor c, GsonCaches caches)
			{
				// Both columns hold the JSON text that JsonFormatter produced in the snapshot
				// constructor.
				String networkInfoJson = c.getString(indexes.getDataIndex(networkInfoIndex));
				String wifiInfoJson = c.getString(indexes.getDataIndex(wifiInfoIndex));
				return new EventIntentWifiNetworkState(
						commonProperties,
						networkInfoJson,
						wifiInfoJson,
						caches.get(SavedNetworkInfo.class),
						caches.get(SavedWifiInfo.class));
			}
		});

		IntentFactory.register(code, new IntentFactory()
		{
			@Override
			public EventIntent parse(Intent intent, EventCommonProperties c)
			{
				NetworkInfo ni = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				WifiInfo wi = tryGetWifiInfo(intent);
				// When the intent carries no wifi info, which is always the case below API 14, the
				// current connection info from the system service is used instead.
				if ( wi == null )
				{
					WifiManager wifiManager = (WifiManager) Global.getContext().getSystemService(Context.WIFI_SERVICE);
					wi = wifiManager.getConnectionInfo();
				}
				final EventIntentWifiNetworkState result = new EventIntentWifiNetworkState(c, new SavedNetworkInfo(ni), new SavedWifiInfo(wi));

				// A connected network whose SSID is null or empty has no known SSID yet. The poll
				// is stored through setUpdate rather than run here, so parse returns at once.
				if ( ni.isConnected() && ssidIsInvalid(wi.getSSID()) )
				{
					// Poll the connection info until the SSID becomes known
					result.setUpdate(() -> {
						WifiManager wifiManager = (WifiManager) Global.getContext().getSystemService(Context.WIFI_SERVICE);
						WifiInfo w = null;
						// At most 10 reads spaced 100 ms apart, so about one second in all. On
						// timeout or interrupt, the last reading is stored even if its SSID is
						// still empty.
						for (int i = 0; i < 10; ++i)
						{
							w = wifiManager.getConnectionInfo();
							String ssid = w.getSSID();
							if ( !ssidIsInvalid(ssid) )
								break;
							try
							{
								Thread.sleep(100);
							}
							catch (InterruptedException e)
							{
								break;
							}
						}
						result.setWifiInfo(w);
					});
				}

				return result;
			}

			private boolean ssidIsInvalid(String ssid)
			{
				return ssid == null || "".equals(ssid);
			}
		});
	}

	/**
	 * Returns null below API 14, so callers take the WifiManager fallback.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	static WifiInfo tryGetWifiInfo(Intent intent)
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
				? (WifiInfo) intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO)
				: null;	
	}

	public EventIntentWifiNetworkState(EventCommonProperties commonProperties, SavedNetworkInfo networkInfo, SavedWifiInfo wifiInfo)
	{
		super(commonProperties, code);
		setData(networkInfoIndex, JsonFormatter.serialize(networkInfo));
		setData(wifiInfoIndex, JsonFormatter.serialize(wifiInfo));
		this.savedNetworkInfo = networkInfo;
		this.savedWifiInfo = wifiInfo;
	}

	/**
	 * Used on the database read path: the raw JSON goes into the slots unchanged, and the caches
	 * turn it into objects.
	 */
	public EventIntentWifiNetworkState(EventCommonProperties commonProperties, String networkInfo, String wifiInfo, GsonCache<SavedNetworkInfo> networkInfoCache, GsonCache<SavedWifiInfo> wifiInfoCache)
	{
		super(commonProperties, code);
		setData(networkInfoIndex, networkInfo);
		setData(wifiInfoIndex, wifiInfo);
		this.savedNetworkInfo = networkInfoCache.get(networkInfo);
		this.savedWifiInfo = wifiInfoCache.get(wifiInfo);
	}

	public SavedNetworkInfo getNetworkInfo()
	{
		return savedNetworkInfo;
	}

	public SavedWifiInfo getWifiInfo()
	{
		return savedWifiInfo;
	}

	/**
	 * Replaces slot 1 with the JSON of a fresh snapshot; the polling task calls this with its
	 * final reading.
	 */
	final void setWifiInfo(WifiInfo wifiInfo) { setData(wifiInfoIndex, JsonFormatter.serialize(new SavedWifiInfo(wifiInfo))); }

	public boolean getConnected()
	{
		SavedNetworkInfo ni = getNetworkInfo();
		return ni != null && ni.isConnected;
	}

	public String getSsid()
	{
		SavedWifiInfo wi = getWifiInfo();
		return wi == null ? null : wi.ssid;
	}

	/**
	 * A missing network info reads as DISCONNECTED instead of null.
	 */
	public NetworkInfo.State getState()
	{
		SavedNetworkInfo ni = getNetworkInfo();
		return ni == null ? NetworkInfo.State.DISCONNECTED : ni.state;
	}

	@Override
	public void serializeData(ContentValues c)
	{
		c.put(DbTableEvents.dataKeys[networkInfoIndex].name, (String) getData(networkInfoIndex));
		c.put(DbTableEvents.dataKeys[wifiInfoIndex].name, (String) getData(wifiInfoIndex));
	}
}
