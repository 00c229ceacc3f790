package com.ai.aif.csf.zookeeper.client.cache.container;

import com.google.common.collect.Maps;

import java.util.concurrent.ConcurrentMap;

/**
 * One lock object per string: equal strings get the same object, from any thread.
 */
public class StringLockers {
	private final ConcurrentMap<String, Object> lockers = Maps
			.newConcurrentMap();

	public Object getLocker(String key) {
		return lockers.computeIfAbsent(key, k -> new Object());
	}

	public void clear() {
		lockers.clear();
	}
}
