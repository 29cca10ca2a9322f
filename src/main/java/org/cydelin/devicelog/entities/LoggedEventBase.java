/*
 * Base for every logged event. It holds the shared properties, a type and code pair, eight untyped
 * data slots and an optional update task. Subclasses decide what each slot holds, fill the slots
 * through setData and write them out in serializeData. getData returns the raw Object, so callers
 * cast it back to the stored type.
 */
package org.cydelin.devicelog.entities;

import android.content.ContentValues;

public abstract class LoggedEventBase
{
	protected final EventCommonProperties commonProperties;
	protected final String type;
	protected final String code;
	/**
	 * Slots 0 to 7. Any other index makes getData and setData throw IllegalArgumentException.
	 */
	protected Object data0;
	protected Object data1;
	protected Object data2;
	protected Object data3;
	protected Object data4;
	protected Object data5;
	protected Object data6;
	protected Object data7;
	/**
	 * Deferred work attached to the event, such as polling for a value that arrives late, and read
	 * back through getUpdate. It is null until setUpdate is called.
	 */
	protected Runnable update;

	public LoggedEventBase (EventCommonProperties commonProperties, String type, String code)
	{
		this.commonProperties = commonProperties;
		this.type = type;
		this.code = code;
	}

	public EventCommonProperties getCommonProperties()
	{
		return commonProperties;
	}

	public String getType()
	{
		return type;
	}

	public String getCode()
	{
		return code;
	}

	public Object getData(int index)
	{
		if ( index == 0 )
			return data0;
		if ( index == 1 )
			return data1;
		if ( index == 2 )
			return data2;
		if ( index == 3 )
			return data3;
		if ( index == 4 )
			return data4;
		if ( index == 5 )
			return data5;
		if ( index == 6 )
			return data6;
		if ( index == 7 )
			return data7;
		throw new IllegalArgumentException();
	}

	protected void setData(int index, Object value)
	{
		if ( index == 0 )
			data0 = value;
		else if ( index == 1 )
			data1 = value;
		else if ( index == 2 )
			data2 = value;
		else if ( index == 3 )
			data3 = value;
		else if ( index == 4 )
			data4 = value;
		else if ( index == 5 )
			data5 = value;
		else if ( index == 6 )
			data6 = value;
		else if ( index == 7 )
			data7 = value;
		else
			throw new IllegalArgumentException();
	}

	public void setUpdate(Runnable r)
	{
		update = r;
	}

	public Runnable getUpdate()
	{
		return update;
	}

	abstract public void serializeData(ContentValues c);

	@Override
	public String toString()
	{
		// For example, id 5 of type intent with code X gives "5 intent X".
		return commonProperties.id + " " + type + " " + code;
	}
}
