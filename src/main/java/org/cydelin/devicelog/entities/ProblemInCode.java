/*
 * Logs an error from the app's own code as a problem event. Its single data slot holds a text
 * description of a Throwable. The Throwable constructor builds that text once and hands it to the
 * String constructor. The database path uses the same String constructor, so a stored row comes
 * back as the same text.
 */
package org.cydelin.devicelog.entities;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.HashSet;
import java.util.Set;

import org.cydelin.devicelog.common.GsonCaches;
import org.cydelin.devicelog.db.DbHelper;
import org.cydelin.devicelog.db.DbTableEvents;

public class ProblemInCode extends Problem
{
	private final static int trIndex = 0;

	public static String code = "code";

	public static void register()
	{
		EventFactory.register(type, code, new EventFactory()
		{
			@Override
			public LoggedEventBase deserialize(EventCommonProperties commonProperties, DbHelper.EventReadIndexes indexes, Cursor c, GsonCaches caches)
			{
				return new ProblemInCode(
						commonProperties,
						c.getString(indexes.getDataIndex(trIndex)));
			}
		});
	}

	public ProblemInCode(EventCommonProperties commonProperties, Throwable tr)
	{
		// A null throwable stores a null description.
		this(commonProperties, tr == null ? null : describeAppFrames(tr));
	}

	// Describes the throwable with the app's own stack frames along the cause chain
	private static String describeAppFrames(Throwable tr)
	{
		// Only the outermost throwable's toString heads the text. Causes add their frames but no
		// header line of their own.
		StringBuilder text = new StringBuilder(tr.toString());
		// Remembers visited throwables, so a cause chain that loops back on itself ends instead of
		// running forever.
		Set<Throwable> seen = new HashSet<>();
		while (tr != null && seen.add(tr))
		{
			StackTraceElement[] trace = tr.getStackTrace();
			for (StackTraceElement e : trace)
			{
				String className = e.getClassName();
				// Only frames from org.cydelin packages are kept, each on its own line as
				// class.method|file|line, e.g. "org.cydelin.X.run|X.java|42".
				if (className.startsWith("org.cydelin."))
				{
					text.append("\n");
					text.append(className);
					text.append(".");
					text.append(e.getMethodName());
					text.append("|");
					text.append(e.getFileName());
					text.append("|");
					text.append(e.getLineNumber());
				}
			}
			// Moves to the next cause. Frames from every level of the chain are appended one after
			// another.
			tr = tr.getCause();
		}
		return text.toString();
	}

	public ProblemInCode(EventCommonProperties commonProperties, String tr)
	{
		super(commonProperties, type, code);
		setData(trIndex, tr);
	}

	public String getTr()
	{
		return (String) getData(trIndex);
	}

	@Override
	public void serializeData(ContentValues c)
	{
		c.put(DbTableEvents.dataKeys[trIndex].name, getTr());
	}
}
