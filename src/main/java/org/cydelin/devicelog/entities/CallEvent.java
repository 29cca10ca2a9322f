package org.cydelin.devicelog.entities;

import org.cydelin.devicelog.common.Range;

/**
 * One call of the phone's call log, read by ExternalsHelper. Start and duration are in
 * milliseconds, type is a CallLog.Calls type, and name is the contact's name or null.
 */
public class CallEvent
{
	private final long start;
	private final long duration;
	private final int type;
	private final String number;
	private final String name;

	public CallEvent(long start, long duration, int type, String number, String name)
	{
		this.start = start;
		this.duration = duration;
		this.type = type;
		this.number = number;
		this.name = name;
	}

	public long getStart()
	{
		return start;
	}

	public long getDuration()
	{
		return duration;
	}

	public int getType()
	{
		return type;
	}

	public String getNumber()
	{
		return number;
	}

	public String getName()
	{
		return name;
	}

	public Range getRange()
	{
		return new Range(start, start + duration);
	}
}
