/*
 * Receives one content session's milestones with their timestamps and its string properties;
 * closing ends that session.
 */
package com.quadafen.android.player.instrumentation;

import android.support.annotation.NonNull;

import com.quadafen.mgmt.SafeCloseable;

public interface InstrumentationAggregatorSession extends SafeCloseable
{
	void milestoneReached(@NonNull InstrumentationSession.MilestoneType milestone, long javaTime);

	void propertySet(@NonNull InstrumentationSession.PropertyKey key, String value);
}
