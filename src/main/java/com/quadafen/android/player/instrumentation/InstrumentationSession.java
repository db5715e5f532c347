/*
 * Defines what player code calls to report named milestones and string properties for one
 * playback. It also holds the shared ad milestone constants and a session that ignores everything.
 */
package com.quadafen.android.player.instrumentation;

import android.support.annotation.NonNull;

import com.quadafen.mgmt.SafeCloseable;

public interface InstrumentationSession extends SafeCloseable
{
	MilestoneType AdConfigRequested = new MilestoneType("AdConfigRequested"); //NON-NLS
	MilestoneType AdConfigReceived  = new MilestoneType("AdConfigReceived");  //NON-NLS
	MilestoneType AdPlayRequested   = new MilestoneType("AdPlayRequested");   //NON-NLS
	MilestoneType AdPodStarted      = new MilestoneType("AdPodStarted");      //NON-NLS
	MilestoneType AdPodEnded        = new MilestoneType("AdPodEnded");        //NON-NLS
	/**
	 * Do-nothing session for callers that need a session but have nowhere to report.
	 */
	InstrumentationSession NULL = new InstrumentationSession()
	{
		@Override public void milestoneReached(@NonNull MilestoneType milestoneType) { }
		@Override public void propertySet(@NonNull PropertyKey key, String value)    { }
		@Override public void close()                                                { }
	};

	void milestoneReached(@NonNull MilestoneType milestoneType);

	void propertySet(@NonNull PropertyKey key, String value);

	/**
	 * No equals or hashCode, so milestones match by identity as map keys: a second instance with
	 * the same name is a different milestone.
	 */
	public static class MilestoneType
	{
		@NonNull private final String name;

		public MilestoneType(@NonNull String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return "MilestoneType{" + "name='" + name + "'}"; //NON-NLS
		}
	}

	/**
	 * Also compared by identity; unlike MilestoneType, the name is not marked non-null.
	 */
	public static class PropertyKey
	{
		private final String name;

		public PropertyKey(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return "PropertyKey{" + "name='" + name + "'}"; //NON-NLS
		}
	}
}
