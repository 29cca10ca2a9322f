package org.cydelin.devicelog.entities;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

import org.cydelin.devicelog.common.GsonCaches;
import org.cydelin.devicelog.db.DbHelper;

/**
 * Registry of readers that rebuild stored events, keyed by type and code. The "" code of a type is
 * its fallback for codes nobody registered.
 */
public abstract class EventFactory
{
	private final static Map<String, Map<String, EventFactory>> all = new HashMap<>();
	private static boolean registered;

	public abstract LoggedEventBase deserialize(EventCommonProperties commonProperties, DbHelper.EventReadIndexes indexes, Cursor c, GsonCaches caches);

	public static void register(String type, String code, EventFactory f)
	{
		Map<String, EventFactory> byCode = all.get(type);
		if ( byCode == null )
		{
			byCode = new HashMap<>();
			all.put(type, byCode);
		}
		byCode.put(code, f);
	}

	/**
	 * Returns null when the type has neither the code nor a fallback.
	 */
	public static EventFactory get(String type, String code)
	{
		register();
		Map<String, EventFactory> byCode = all.get(type);
		if ( byCode == null )
			return null;
		EventFactory result = byCode.get(code);
		if ( result == null )
			result = byCode.get("");
		return result;
	}

	/**
	 * Registers every event class once. IntentFactory is loaded first, outside the lock: its
	 * static block calls back here and does the work under its class initialisation, so a thread
	 * holding the lock never waits for another thread that is loading IntentFactory.
	 */
	public static void register()
	{
		IntentFactory.get("");
		synchronized (all)
		{
			if ( registered )
				return;
			registered = true;
			EventIntent.register();
			EventIntentScreenOn.register();
			EventIntentScreenOff.register();
			EventIntentShutdown.register();
			EventIntentWifiNetworkState.register();
			EventIntentWifiSupplicantConnection.register();
			EventIntentWifiWifiState.register();
			EventAppStarted.register();
			EventAppStartedReason.register();
			EventAppStopped.register();
			EventAppDbUpgraded.register();
			EventAppAccessibilityServiceStarted.register();
			EventAppAccessibilityServiceStopped.register();
			EventApplication.register();
			ProblemInCode.register();
			ProblemInDb.register();
		}
	}
}
