/*
 * Keeps a static registry that maps each intent action to the factories that turn a broadcast with
 * that action into an event. Event classes add themselves through register, and get looks up the
 * factories for an action. getBuiltin and getAll report the known actions, and getAll also merges
 * in the watched intents from settings.
 */
package org.cydelin.devicelog.entities;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.cydelin.devicelog.Global;
import org.cydelin.devicelog.settings.Settings;

public abstract class IntentFactory
{
	private final static Map<String, List<IntentFactory>> all = new HashMap<>();

	/**
	 * Runs when the class is first initialized, before any registration or lookup here goes ahead.
	 */
	static 
	{
		EventFactory.register();
	}

	public static void register(String intentAction, IntentFactory f)
	{
		// Several factories can share one action. Each call appends to the list, with no check for
		// duplicates.
		List<IntentFactory> list = all.get(intentAction);
		if ( list == null )
		{
			list = new ArrayList<>();
			all.put(intentAction, list);
		}
		list.add(f);
	}

	public abstract EventIntent parse(Intent intent, EventCommonProperties commonProperties);

	public static List<IntentFactory> get(String intentAction)
	{
		List<IntentFactory> result = all.get(intentAction);
		// Unknown actions fall back to the list under the empty key. That result is null if
		// nothing was registered there either.
		if ( result == null )
			result = all.get("");
		return result;
	}

	public static SortedSet<String> getBuiltin()
	{
		SortedSet<String> result = new TreeSet<>();
		result.addAll(all.keySet());
		// Drops the empty fallback key so only real actions are listed.
		result.remove("");
		return result;
	}

	public static SortedSet<String> getAll()
	{
		SortedSet<String> result = new TreeSet<>();
		result.addAll(getBuiltin());
		Settings settings = new Settings(Global.getContext());
		result.addAll(settings.watchedIntents.getValue());
		return result;
	}
}
