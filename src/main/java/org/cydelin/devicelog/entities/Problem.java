package org.cydelin.devicelog.entities;

/**
 * Base for problem events. Subclasses pass the shared "problem" type as t.
 */
public abstract class Problem extends LoggedEventBase
{
	public final static String type = "problem";

	public Problem(EventCommonProperties commonProperties, String t, String code)
	{
		super(commonProperties, t, code);
	}
}
