package com.ai.aif.csf.zookeeper.client.cache;

import com.google.common.base.Objects;

import java.io.Closeable;
import java.io.IOException;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.CuratorWatcher;
import org.apache.curator.framework.listen.ListenerContainer;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;

/**
 * Keeps one node's state, watched for good: each watch event reads the node again with a new
 * watch, and the listeners hear every change of the stored state.
 */
abstract class ForeverWatchCache<L, T> implements Closeable {
	protected final CuratorFramework client;
	private final String path;
	private final ListenerContainer<L> listeners = new ListenerContainer<L>();
	private volatile T current;
	private volatile boolean closed = false;

	protected final CuratorWatcher watcher = event -> {
		// Connection events change no node. Watches lost with a session are set again by the
		// refresh thread.
		if (event.getType() != Watcher.Event.EventType.None) {
			refreshAndWatch();
		}
	};

	ForeverWatchCache(CuratorFramework client, String path) {
		this.client = client;
		this.path = path;
	}

	/**
	 * The first read. Throws when the server cannot be reached.
	 */
	public void start() throws Exception {
		refreshAndWatch();
	}

	/**
	 * Reads the node with a watch, or only watches its existence while it is missing, and calls
	 * every listener when what was read differs from what was stored.
	 */
	public synchronized void refreshAndWatch() throws Exception {
		if (closed) {
			return;
		}
		T state = null;
		if (client.checkExists().usingWatcher(watcher).forPath(path) != null) {
			try {
				state = read();
			} catch (KeeperException.NoNodeException e) {
				// Deleted since the check, so it is gone.
			}
		}
		if (!Objects.equal(state, current)) {
			current = state;
			T changed = state;
			listeners.forEach(listener -> {
				notify(listener, changed);
				return null;
			});
		}
	}

	protected abstract T read() throws Exception;

	protected abstract void notify(L listener, T state);

	protected T current() {
		return current;
	}

	public ListenerContainer<L> getListenable() {
		return listeners;
	}

	public String getPath() {
		return path;
	}

	@Override
	public void close() throws IOException {
		closed = true;
	}
}
