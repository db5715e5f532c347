/*
 * Fans instrumentation events out to the sessions created by each registered aggregator factory,
 * and indexes each resulting session by its content item so other code can look it up. newSession
 * creates one subsession per factory, in registration order, and returns a wrapper session. The
 * wrapper stamps each milestone once and forwards it to every subsession, and it forwards
 * properties the same way. The wrapper adds itself to the item map when the content future
 * signals, and removes itself on close after closing its subsessions.
 */
package com.quadafen.android.player.instrumentation;

import android.support.annotation.NonNull;

import com.quadafen.android.player.model.VMNContentItem;
import com.quadafen.concurrent.SignallingFuture;
import com.quadafen.functional.Optional;
import com.quadafen.log.PLog;
import com.quadafen.mgmt.Owned;
import com.quadafen.mgmt.SafeCloseable;
import com.quadafen.util.JavaTimeSource;
import com.quadafen.util.Utils;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

public class InstrumentationService implements SafeCloseable
{
	private final String                                               TAG                        = Utils.generateTagFor(this);
	/**
	 * Weak keys: an entry disappears once its content item is no longer reachable elsewhere, so
	 * finished items don't keep their sessions alive.
	 */
	private final Map<VMNContentItem, InstrumentationSession> contentItemInstrumentationMap = new WeakHashMap<>();
	/**
	 * Insertion-ordered, so subsessions are created and called in registration order; registering
	 * an equal factory twice has no effect.
	 */
	@Owned private final Set<InstrumentationAggregatorSessionFactory> subsessionFactories        = new LinkedHashSet<>();
	private final   JavaTimeSource                                    timeSource;

	public InstrumentationService(@NonNull JavaTimeSource timeSource) {
		this.timeSource = Utils.requireArgument("timeSource", timeSource);
	}

	public void registerSessionFactory(@NonNull InstrumentationAggregatorSessionFactory factory) {
		subsessionFactories.add(factory);
	}

	public void unregisterSessionFactory(@NonNull InstrumentationAggregatorSessionFactory factory) {
		subsessionFactories.remove(factory);
	}

	/**
	 * Takes a snapshot of the factories now, so factories registered or removed later never change
	 * this session's subsessions.
	 */
	public InstrumentationSession newSession(UUID userSessionId, SignallingFuture<VMNContentItem> contentItem) {
		final Set<InstrumentationAggregatorSession> subsessions = new LinkedHashSet<>();
		for (InstrumentationAggregatorSessionFactory factory : subsessionFactories) {
			subsessions.add(factory.newSession(userSessionId, contentItem));
		}

		final InstrumentationSession instrumentationSession = new InstrumentationSession()
		{
			@Override
			public void milestoneReached(@NonNull MilestoneType milestoneType) {
				// Read once per milestone so every subsession receives the identical timestamp.
				final long javaTime = timeSource.getJavaTime();
				for (InstrumentationAggregatorSession subsession : subsessions) {
					subsession.milestoneReached(milestoneType, javaTime);
				}
			}

			@Override
			public void propertySet(@NonNull PropertyKey key, String value) {
				for (InstrumentationAggregatorSession subsession : subsessions) {
					subsession.propertySet(key, value);
				}
			}

			@Override
			public void close() {
				for (InstrumentationAggregatorSession subsession : subsessions) {
					subsession.close();
				}
				// Subsessions are already closed at this point; a RuntimeException while resolving
				// the content item is logged rather than passed to the caller.
				try {
					contentItemInstrumentationMap.remove(contentItem.get());
				} catch (RuntimeException e) {
					PLog.w(TAG, "Error unregistering content instrumentation session", e); //NON-NLS
				}
			}
		};
		// The session is registered only when the future delivers the item, so sessionFor finds
		// nothing for it before then.
		contentItem.notify(supplier -> {
			final VMNContentItem item = supplier.get();
			PLog.d(TAG, "Registering instrumentation session for content item (mgid=" + item.getMgid()); //NON-NLS
			contentItemInstrumentationMap.put(item, instrumentationSession);
		});
		return instrumentationSession;
	}

	@NonNull
	public Optional<InstrumentationSession> sessionFor(@NonNull VMNContentItem item) {
		return Optional.from(contentItemInstrumentationMap, item);
	}

	@Override
	public void close() {
		// Drops all factories; sessions created earlier keep their own subsession sets.
		subsessionFactories.clear();
	}
}
