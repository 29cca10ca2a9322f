package org.cydelin.devicelog.entities;

import java.util.Date;
import java.util.TimeZone;

import org.cydelin.devicelog.Global;
import org.cydelin.devicelog.common.Utils;

/**
 * What every event has besides its type, code and data: the row id, the UTC time in milliseconds,
 * the time offset in effect then and the session.
 */
public class EventCommonProperties
{
	/**
	 * 0 until the event is stored; DbHelper then sets the new row id through updateId.
	 */
	long id;
	private final long time;
	private final TimeOffset timeOffset;
	private final Session session;

	/**
	 * Now, in the current time zone and Global's session.
	 */
	public EventCommonProperties()
	{
		this(System.currentTimeMillis(), TimeZone.getDefault());
	}

	private EventCommonProperties(long time, TimeZone zone)
	{
		// The offset in milliseconds at this instant, daylight saving included; id 0 means not
		// stored yet.
		this(0, time, new TimeOffset(0, zone.getOffset(time), zone.getID()), Global.getSession());
	}

	public EventCommonProperties(long id, long time, TimeOffset timeOffset, Session session)
	{
		this.id = id;
		this.time = time;
		this.timeOffset = timeOffset;
		this.session = session;
	}

	public long getId()
	{
		return id;
	}

	public long getTime()
	{
		return time;
	}

	public TimeOffset getTimeOffset()
	{
		return timeOffset;
	}

	public Session getSession()
	{
		return session;
	}

	public void updateId(long id)
	{
		this.id = id;
	}

	/**
	 * Equal time, time offset and session; the id is not compared.
	 */
	public boolean equalsWithoutId(EventCommonProperties other)
	{
		return time == other.time && Utils.equal(timeOffset, other.timeOffset) && Utils.equal(session, other.session);
	}

	public static long convertDate(Date date)
	{
		return date.getTime();
	}

	public static Date convertDate(long time)
	{
		return new Date(time);
	}
}
