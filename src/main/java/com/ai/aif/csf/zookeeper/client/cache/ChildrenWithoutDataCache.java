package com.ai.aif.csf.zookeeper.client.cache;

import com.ai.aif.csf.zookeeper.client.api.ChildrenChangeListener;

import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps one node's child names, without their data, watched for good.
 */
public class ChildrenWithoutDataCache extends
		ForeverWatchCache<ChildrenChangeListener, List<String>> {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(ChildrenWithoutDataCache.class);

	public ChildrenWithoutDataCache(CuratorFramework client, String path) {
		super(client, path);
	}

	/**
	 * A failure is logged, not thrown: the refresh thread tries again.
	 */
	@Override
	public void start() {
		try {
			super.start();
		} catch (Exception e) {
			LOGGER.error("子节点监听缓存启动失败，等待后台线程刷新：" + getPath(), e);
		}
	}

	@Override
	protected List<String> read() throws Exception {
		return client.getChildren().usingWatcher(watcher).forPath(getPath());
	}

	@Override
	protected void notify(ChildrenChangeListener listener, List<String> state) {
		listener.childrenChanged(getPath(), state);
	}

	/**
	 * The child names, or null while the node does not exist.
	 */
	public List<String> getCurrentChildren() {
		return current();
	}
}
