package com.ai.aif.csf.zookeeper.client.api;

/**
 * Hears every change of one node's data; data is null once the node is gone.
 */
public interface DataChangeListener {
	void dataChanged(String path, byte[] data);
}
