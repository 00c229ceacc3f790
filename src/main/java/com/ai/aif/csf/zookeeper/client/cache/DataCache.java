package com.ai.aif.csf.zookeeper.client.cache;

import com.ai.aif.csf.zookeeper.client.api.DataChangeListener;

import java.util.Arrays;

import org.apache.curator.framework.CuratorFramework;

/**
 * Keeps one node's data, watched for good.
 */
public class DataCache extends ForeverWatchCache<DataChangeListener, DataCache.NodeData> {
	public DataCache(CuratorFramework client, String path) {
		super(client, path);
	}

	@Override
	protected NodeData read() throws Exception {
		return new NodeData(client.getData().usingWatcher(watcher)
				.forPath(getPath()));
	}

	@Override
	protected void notify(DataChangeListener listener, NodeData state) {
		listener.dataChanged(getPath(), state == null ? null : state.getData());
	}

	/**
	 * The node's data, or null while the node does not exist.
	 */
	public NodeData getCurrentData() {
		return current();
	}

	/**
	 * The data of an existing node, which may itself be null.
	 */
	public static class NodeData {
		private final byte[] data;

		NodeData(byte[] data) {
			this.data = data;
		}

		public byte[] getData() {
			return data;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof NodeData && Arrays.equals(data, ((NodeData) o).data);
		}

		@Override
		public int hashCode() {
			return Arrays.hashCode(data);
		}
	}
}
