package org.cydelin.devicelog.entities;

/**
 * Base for problem events. Subclasses pass the shared "problem" type.
 */
public abstract class Problem extends LoggedEventBase
{
	public final static String type = "problem";

	public Problem(EventCommonProperties commonProperties, String type, String code)
	{
		super(commonProperties, type, code);
	}
}
