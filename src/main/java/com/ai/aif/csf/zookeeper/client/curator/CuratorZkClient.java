/*
 * Wraps a Curator ZooKeeper client: the constructor builds the client, starts it, waits up to the
 * connection timeout, then starts a daemon thread that refreshes watches. Node create, read,
 * update and delete calls go straight to Curator, logging and rethrowing failures, while reads of
 * a missing node return null. Permanent listeners are held in one cache per path, kept in
 * concurrent maps and guarded by per-path lock objects from StringLockers. The first registration
 * on a path creates and starts its cache, and removing the last listener closes it and drops it
 * from the map. Every 60 seconds the refresh thread calls refreshAndWatch on each cached path.
 */
package com.ai.aif.csf.zookeeper.client.curator;

import com.ai.aif.csf.zookeeper.client.api.ChildrenChangeListener;
import com.ai.aif.csf.zookeeper.client.api.DataChangeListener;
import com.ai.aif.csf.zookeeper.client.api.ZkClient;
import com.ai.aif.csf.zookeeper.client.cache.ChildrenWithoutDataCache;
import com.ai.aif.csf.zookeeper.client.cache.DataCache;
import com.ai.aif.csf.zookeeper.client.cache.container.StringLockers;
import com.ai.aif.csf.zookeeper.client.utils.CommonUtils;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.listen.ListenerContainer;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.curator.retry.RetryNTimes;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CuratorZkClient implements ZkClient {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(CuratorZkClient.class);

	/**
	 * Applies separately to each children cache and each data cache, so a 26th registration on one
	 * path throws RuntimeException.
	 */
	private static final int MAX_LISTENER_PER_PATH = 25;

	private final String connectionStr;
	private final int connectionTimeOut;
	private final CuratorFramework client;
	private final WatcherRefreshThread refreshThread;

	private final StringLockers childrenLockers = new StringLockers();
	private final ConcurrentMap<String, ChildrenWithoutDataCache> childrenCaches = Maps
			.newConcurrentMap();

	private final StringLockers dataLockers = new StringLockers();
	private final ConcurrentMap<String, DataCache> dataCaches = Maps
			.newConcurrentMap();

	public CuratorZkClient(String connectionStr) {
		// Defaults are a 4000 ms connection timeout, a 40000 ms session timeout and 5 retries
		// spaced 1000 ms apart.
		this(connectionStr, 4000, 40000, 5, 1000);
	}

	public CuratorZkClient(String connectionStr, int connectionTimeOut,
			int sessionTimeOut, int retryTimes, int retryMs) {
		this.connectionStr = connectionStr;
		this.connectionTimeOut = connectionTimeOut;
		// defaultData(null) makes nodes created without a payload hold null instead of Curator's
		// default data.
		client = CuratorFrameworkFactory.builder()
				.retryPolicy(new RetryNTimes(retryTimes, retryMs))
				.connectionTimeoutMs(connectionTimeOut)
				.sessionTimeoutMs(sessionTimeOut).connectString(connectionStr)
				.defaultData(null).build();
		refreshThread = new WatcherRefreshThread();
		start();
	}

	private void start() {
		client.start();
		try {
			// A timeout only logs, so the constructor still returns and later calls depend on
			// Curator's retry policy.
			if (!client.blockUntilConnected(connectionTimeOut,
					TimeUnit.MILLISECONDS)) {
				LOGGER.error("启动CuratorZkClient的过程中，等待" + connectionTimeOut
						+ "毫秒仍未连接成功，不再等待");
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag that catching the exception cleared, so callers higher
			// up can still see it.
			Thread.currentThread().interrupt();
			LOGGER.error("zookeeper client启动过程中线程被中断", e);
		}
		// Starts whether or not the connection succeeded.
		refreshThread.start();
	}

	@Override
	public String createPersistent(String path, boolean sequential)
			throws Exception {
		return create(path, false, sequential);
	}

	@Override
	public String createEphemeral(String path, boolean sequential)
			throws Exception {
		return create(path, true, sequential);
	}

	/**
	 * Packs the two flags into bits, ephemeral as 16 and sequential as 1. For example, ephemeral
	 * and sequential give 17, which maps to EPHEMERAL_SEQUENTIAL. All four combinations have a
	 * case.
	 */
	private CreateMode mode(boolean ephemeral, boolean sequential) {
		int b = 0;
		if (ephemeral) {
			b |= 16;
		}
		if (sequential) {
			b |= 1;
		}
		CreateMode mode = null;
		switch (b) {
		case 0:
			mode = CreateMode.PERSISTENT;
			break;
		case 1:
			mode = CreateMode.PERSISTENT_SEQUENTIAL;
			break;
		case 16:
			mode = CreateMode.EPHEMERAL;
			break;
		case 17:
			mode = CreateMode.EPHEMERAL_SEQUENTIAL;
			break;
		}
		return mode;
	}

	private String create(String path, boolean ephemeral, boolean sequential)
			throws Exception {
		CreateMode mode = mode(ephemeral, sequential);
		try {
			// Missing parents are created as container nodes. The returned path includes the
			// server-assigned suffix for sequential modes.
			return client.create().creatingParentContainersIfNeeded()
					.withMode(mode).forPath(path);
		} catch (Exception e) {
			LOGGER.error("创建节点失败：" + path);
			throw e;
		}
	}

	@Override
	public void setData(String path, byte[] data) throws Exception {
		try {
			client.setData().forPath(path, data);
		} catch (Exception e) {
			// The payload is decoded through CommonUtils so the log shows readable data.
			LOGGER.error("设置节点数据失败,path=" + path + ",data="
					+ CommonUtils.constructStrFromByte(data));
			throw e;
		}
	}

	@Override
	public void delete(String path) throws Exception {
		try {
			// Fails if the node has children; deleteEvenHasChildren removes descendants first.
			client.delete().forPath(path);
		} catch (Exception e) {
			LOGGER.error("删除节点失败：" + path);
			throw e;
		}
	}

	@Override
	public void deleteEvenHasChildren(String path) throws Exception {
		try {
			client.delete().deletingChildrenIfNeeded().forPath(path);
		} catch (Exception e) {
			LOGGER.error("删除节点失败：" + path);
			throw e;
		}
	}

	@Override
	public List<String> getChildren(String path) throws Exception {
		try {
			return client.getChildren().forPath(path);
		} catch (KeeperException.NoNodeException e) {
			return null;
		} catch (Exception e) {
			LOGGER.error("获取子节点失败：" + path);
			throw e;
		}
	}

	@Override
	public byte[] getData(String path) throws Exception {
		try {
			return client.getData().forPath(path);
		} catch (KeeperException.NoNodeException e) {
			return null;
		} catch (Exception e) {
			LOGGER.error("获取节点数据失败：" + path);
			throw e;
		}
	}

	@Override
	public boolean isPathExist(String path) throws Exception {
		// Asking for parent containers means this existence check can create the missing parents
		// of path. A non-null Stat means the node exists.
		return client.checkExists().creatingParentContainersIfNeeded()
				.forPath(path) != null;
	}

	@Override
	public List<String> getChildrenAndRegisterForeverListener(String path,
			ChildrenChangeListener childrenListener) {
		// The per-path lock makes the lookup, creation and put one step, so each path gets only
		// one cache while other paths do not block.
		synchronized (this.childrenLockers.getLocker(path)) {
			ChildrenWithoutDataCache cache = this.childrenCaches.get(path);
			if (cache == null) {
				cache = new ChildrenWithoutDataCache(this.client, path);
				cache.start();
				this.childrenCaches.put(path, cache);
			}
			ListenerContainer<ChildrenChangeListener> listeners = cache
					.getListenable();
			// Checked before adding, so a path holds at most MAX_LISTENER_PER_PATH listeners.
			if (listeners.size() >= MAX_LISTENER_PER_PATH) {
				StringBuilder sb = new StringBuilder();
				sb.append("路径：").append(path).append("当前已经注册了")
						.append(listeners.size()).append("个永久子节点监听器，")
						.append("超过系统上限:").append(MAX_LISTENER_PER_PATH);
				LOGGER.error(sb.toString());
				throw new RuntimeException(sb.toString());
			}
			cache.getListenable().addListener(childrenListener);
			// Returns the children the cache currently holds, not the result of a fresh server
			// read.
			return cache.getCurrentChildren();
		}
	}

	@Override
	public void removeChildrenListener(String path,
			ChildrenChangeListener childrenListener) {
		synchronized (this.childrenLockers.getLocker(path)) {
			ChildrenWithoutDataCache cache = this.childrenCaches.get(path);
			if (cache != null) {
				ListenerContainer<ChildrenChangeListener> container = cache
						.getListenable();
				container.removeListener(childrenListener);
				// Once the last listener is gone the cache is closed. remove(path, cache) succeeds
				// only if the map still holds this exact instance.
				if (container.size() == 0) {
					try {
						boolean removeSuccess = this.childrenCaches.remove(path,
								cache);
						if (removeSuccess) {
							if (LOGGER.isInfoEnabled()) {
								LOGGER.info("路径:" + path
										+ "的子节点缓存已经没有监听者，从缓存管理中移除");
							}
							cache.close();
						} else {
							LOGGER.error("不可能的异常，这意味着代码有并发错误:[移除路径:"
									+ path + "的子节点缓存失败]");
						}
					} catch (IOException e) {
						LOGGER.error("关闭子节点缓存失败,路径:" + path, e);
					}
				}
			}
		}
	}

	@Override
	public byte[] getDataAndRegisterForeverListener(String path,
			DataChangeListener dataListener) {
		synchronized (this.dataLockers.getLocker(path)) {
			DataCache cache = this.dataCaches.get(path);
			if (cache == null) {
				cache = new DataCache(this.client, path);
				// A start failure is only logged, and the cache is still stored so the refresh
				// thread's refreshAndWatch can retry it.
				try {
					cache.start();
				} catch (Exception e) {
					LOGGER.error("数据监听缓存启动失败，等待后台线程刷新", e);
				}
				this.dataCaches.put(path, cache);
			}
			ListenerContainer<DataChangeListener> listeners = cache
					.getListenable();
			if (listeners.size() >= MAX_LISTENER_PER_PATH) {
				StringBuilder sb = new StringBuilder();
				sb.append("路径：").append(path).append("当前已经注册了")
						.append(listeners.size()).append("个数据监听器，")
						.append("超过系统上限:").append(MAX_LISTENER_PER_PATH);
				LOGGER.error(sb.toString());
				throw new RuntimeException(sb.toString());
			}
			cache.getListenable().addListener(dataListener);
			DataCache.NodeData currentData = cache.getCurrentData();
			// Null when the cache holds no data yet, for example when the node is missing or start
			// failed.
			return currentData != null ? currentData.getData() : null;
		}
	}

	@Override
	public void removeDataListener(String path, DataChangeListener dataListener) {
		synchronized (this.dataLockers.getLocker(path)) {
			DataCache cache = this.dataCaches.get(path);
			if (cache != null) {
				ListenerContainer<DataChangeListener> container = cache
						.getListenable();
				container.removeListener(dataListener);
				if (container.size() == 0) {
					try {
						boolean removeSuccess = this.dataCaches.remove(path,
								cache);
						if (removeSuccess) {
							if (LOGGER.isInfoEnabled()) {
								LOGGER.info("路径:" + path
										+ "的数据缓存已经没有监听者，从缓存管理中移除");
							}
							cache.close();
						} else {
							LOGGER.error("不可能的异常，这意味着代码有并发错误:[移除路径:"
									+ path + "的数据缓存失败]");
						}
					} catch (IOException e) {
						LOGGER.error("关闭数据缓存失败,路径:" + path, e);
					}
				}
			}
		}
	}

	@Override
	public void addStateListener(ConnectionStateListener stateListener) {
		// Listeners receive Curator connection state changes such as suspended, lost and
		// reconnected.
		this.client.getConnectionStateListenable().addListener(stateListener);
	}

	@Override
	public void revomveStateListener(ConnectionStateListener stateListener) {
		this.client.getConnectionStateListenable()
				.removeListener(stateListener);
	}

	@Override
	public boolean isConnected() {
		return this.client.getZookeeperClient().isConnected();
	}

	@Override
	public void close() {
		// Only sets the stop flag, so the thread may sleep up to 60 seconds more before it exits.
		// Being a daemon, it does not keep the JVM alive.
		this.refreshThread.close();
		this.dataLockers.clear();
		this.dataCaches.clear();
		this.childrenLockers.clear();
		this.childrenCaches.clear();
		this.client.close();
	}

	@Override
	public String connectString() {
		return this.connectionStr;
	}

	/**
	 * Periodically re-registers the watchers of all cached data and children paths.
	 */
	private class WatcherRefreshThread extends Thread {
		/**
		 * Refresh interval in milliseconds.
		 */
		private static final int WATCHER_REFRESH_TIME = 60000;
		/**
		 * Volatile so a flag set by the thread calling close is seen by this loop.
		 */
		private volatile boolean close = false;

		public WatcherRefreshThread() {
			super("Zookeeper Watcher Refresh Trhead");
			setDaemon(true);
		}

		@Override
		public void run() {
			// The thread sleeps before each refresh pass, and the flag is checked only at the top
			// of the loop.
			while (!close) {
				try {
					TimeUnit.MILLISECONDS.sleep(WATCHER_REFRESH_TIME);
				} catch (InterruptedException e) {
					// After an interrupt the thread restores the flag and goes on to the refresh
					// pass.
					Thread.currentThread().interrupt();
					LOGGER.error("线程中断异常", e);
				}
				// The thread iterates the concurrent map values without the path locks, so caches
				// added or removed during a pass may or may not be visited. Each failure is logged
				// and does not stop the pass.
				for (DataCache data : dataCaches.values()) {
					try {
						data.refreshAndWatch();
					} catch (Exception e) {
						LOGGER.error("刷新缓存" + data.getPath()
								+ "失败");
					}
				}
				for (ChildrenWithoutDataCache child : childrenCaches.values()) {
					try {
						child.refreshAndWatch();
					} catch (Exception e) {
						LOGGER.error("刷新缓存" + child.getPath()
								+ "失败");
					}
				}
			}
		}

		public void close() {
			this.close = true;
		}
	}

	@Override
	public boolean blockUntilConnected(int maxWaitTime, TimeUnit units)
			throws InterruptedException {
		// Returns false if the wait ends before a connection is made.
		return client.blockUntilConnected(maxWaitTime, units);
	}

	@Override
	public void blockUntilConnected() throws InterruptedException {
		// Waits with no time limit until connected.
		client.blockUntilConnected();
	}
}
