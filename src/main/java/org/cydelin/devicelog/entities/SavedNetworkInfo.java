/*
 * Holds an unchangeable copy of a NetworkInfo's readable properties, so a state can be kept and
 * compared after the live object changes. One constructor copies from a live NetworkInfo, and the
 * other takes each value directly. equals compares all thirteen fields.
 */
package org.cydelin.devicelog.entities;

import android.net.NetworkInfo;

import org.cydelin.devicelog.common.Utils;

public class SavedNetworkInfo
{
	public final NetworkInfo.DetailedState detailedState;
	public final String extraInfo;
	public final String reason;
	public final NetworkInfo.State state;
	public final int subtype;
	public final String subtypeName;
	public final int type;
	public final String typeName;
	public final boolean isAvailable;
	public final boolean isConnected;
	public final boolean isConnectedOrConnecting;
	public final boolean isFailover;
	public final boolean isRoaming;

	/**
	 * Needs a non-null NetworkInfo. Each getter is read once, here, so later changes to the live
	 * object do not show.
	 */
	public SavedNetworkInfo(NetworkInfo ni)
	{
		this.detailedState = ni.getDetailedState();
		this.extraInfo = ni.getExtraInfo();
		this.reason = ni.getReason();
		this.state = ni.getState();
		this.subtype = ni.getSubtype();
		this.subtypeName = ni.getSubtypeName();
		this.type = ni.getType();
		this.typeName = ni.getTypeName();
		this.isAvailable = ni.isAvailable();
		this.isConnected = ni.isConnected();
		this.isConnectedOrConnecting = ni.isConnectedOrConnecting();
		this.isFailover = ni.isFailover();
		this.isRoaming = ni.isRoaming();
	}

	/**
	 * Arguments must follow the declared field order. Several share a type (four Strings, two
	 * ints, five booleans), so a swap would still compile.
	 */
	public SavedNetworkInfo(
			NetworkInfo.DetailedState detailedState,
			String extraInfo,
			String reason,
			NetworkInfo.State state,
			int subtype,
			String subtypeName,
			int type,
			String typeName,
			boolean isAvailable,
			boolean isConnected,
			boolean isConnectedOrConnecting,
			boolean isFailover,
			boolean isRoaming)
	{
		this.detailedState = detailedState;
		this.extraInfo = extraInfo;
		this.reason = reason;
		this.state = state;
		this.subtype = subtype;
		this.subtypeName = subtypeName;
		this.type = type;
		this.typeName = typeName;
		this.isAvailable = isAvailable;
		this.isConnected = isConnected;
		this.isConnectedOrConnecting = isConnectedOrConnecting;
		this.isFailover = isFailover;
		this.isRoaming = isRoaming;
	}

	@Override
	public boolean equals(Object o)
	{
		// Requires the exact same class, so a subclass instance never equals a base instance.
		if ( o == null || o.getClass() != getClass() )
			return false;
		SavedNetworkInfo x = (SavedNetworkInfo)o;
		// All thirteen fields must match, each compared through Utils.equal.
		return Utils.equal(detailedState, x.detailedState) &&
				Utils.equal(extraInfo, x.extraInfo) &&
				Utils.equal(reason, x.reason) &&
				Utils.equal(state, x.state) &&
				Utils.equal(subtype, x.subtype) &&
				Utils.equal(subtypeName, x.subtypeName) &&
				Utils.equal(type, x.type) &&
				Utils.equal(typeName, x.typeName) &&
				Utils.equal(isAvailable, x.isAvailable) &&
				Utils.equal(isConnected, x.isConnected) &&
				Utils.equal(isConnectedOrConnecting, x.isConnectedOrConnecting) &&
				Utils.equal(isFailover, x.isFailover) &&
				Utils.equal(isRoaming, x.isRoaming);
	}
}
