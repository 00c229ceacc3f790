package com.ai.aif.csf.zookeeper.client.api;

import java.util.List;

/**
 * Hears every change of one node's child names; children is null once the node is gone.
 */
public interface ChildrenChangeListener {
	void childrenChanged(String path, List<String> children);
}
