/*
 * Logs the Wi-Fi supplicant connection-change broadcast as an event holding a connected flag and
 * an SSID, and rebuilds it from a database row. The intent factory reads the flag from the
 * broadcast. It reads the SSID from the intent's wifi info, or from the current connection info
 * when the intent has none. If the flag says connected but the SSID is null or empty, an update
 * task is attached that polls the Wi-Fi service and stores whatever SSID it ends with. The
 * deserializer and serializeData use the same two slot indexes for the columns.
 */
package org.cydelin.devicelog.entities;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import org.cydelin.devicelog.Global;
import org.cydelin.devicelog.common.GsonCaches;
import org.cydelin.devicelog.db.DbHelper;
import org.cydelin.devicelog.db.DbTableEvents;

public class EventIntentWifiSupplicantConnection extends EventIntent
{
	public final static String code = "android.net.wifi.supplicant.CONNECTION_CHANGE";

	private final static int connectedIndex = 0;
	private final static int ssidIndex = 1;

	public static void register()
	{
		EventFactory.register("intent", code, new EventFactory()
		{
			@Override
			public LoggedEventBase deserialize(EventCommonProperties commonProperties, DbHelper.EventReadIndexes indexes, Cursor c, GsonCaches caches)
			{
				return new EventIntentWifiSupplicantConnection(
						commonProperties,
						c.getInt(indexes.getDataIndex(connectedIndex)) == 1,
						c.getString(indexes.getDataIndex(ssidIndex)));
			}
		});

		IntentFactory.register(code, new IntentFactory()
		{
			@Override
			public EventIntent parse(Intent intent, EventCommonProperties c)
			{
				// A missing extra counts as not connected.
				boolean connected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
				WifiInfo wifiInfo = tryGetWifiInfo(intent);
				if ( wifiInfo == null )
				{
					WifiManager wifiManager = (WifiManager) Global.getContext().getSystemService(Context.WIFI_SERVICE);
					wifiInfo = wifiManager.getConnectionInfo();
				}
				String ssid = wifiInfo.getSSID();

				final EventIntentWifiSupplicantConnection result = new EventIntentWifiSupplicantConnection(c, connected, ssid);

				if ( connected && ssidIsInvalid(ssid) )
				{
					// Poll the connection info until the SSID becomes known
					result.setUpdate(new Runnable()
					{
						@Override
						public void run()
						{
							WifiManager wifiManager = (WifiManager) Global.getContext().getSystemService(Context.WIFI_SERVICE);
							String ssid = null;
							// Up to 10 polls spaced 100 ms apart. If none yields an SSID, or the
							// sleep is interrupted, the last reading is still stored, even if it
							// is null or empty.
							for (int i = 0; i < 10; ++i)
							{
								WifiInfo w = wifiManager.getConnectionInfo();
								ssid = w.getSSID();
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
							result.setSsid(ssid);
						}
					});
				}

				return result;
			}
		});
	}

	/**
	 * Null and empty both mean the SSID is not known yet; any other string ends the polling.
	 */
	private static boolean ssidIsInvalid(String ssid)
	{
		return ssid == null || "".equals(ssid);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private static WifiInfo tryGetWifiInfo(Intent intent)
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
				? (WifiInfo) intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO)
				: null;
	}

	public EventIntentWifiSupplicantConnection(EventCommonProperties commonProperties, boolean connected, String ssid)
	{
		super(commonProperties, code);
		setData(connectedIndex, connected);
		setData(ssidIndex, ssid);
	}

	public boolean getConnected()
	{
		// The unboxing cast holds because the constructor always fills this slot from a primitive
		// boolean.
		return (boolean) getData(connectedIndex);
	}

	public String getSsid()
	{
		return (String) getData(ssidIndex);
	}

	private void setSsid(String ssid) { setData(ssidIndex, ssid); }

	@Override
	public void serializeData(ContentValues c)
	{
		c.put(DbTableEvents.dataKeys[connectedIndex].name, getConnected());
		c.put(DbTableEvents.dataKeys[ssidIndex].name, getSsid());
	}
}
