/*
 * Declares the jobs a ZooKeeper client offers: creating, writing, reading and deleting nodes,
 * checking that a path exists, reading a node's children or data while registering a listener for
 * later changes, following connection state through Curator's ConnectionStateListener, and waiting
 * for or closing the connection.
 */
package com.ai.aif.csf.zookeeper.client.api;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.state.ConnectionStateListener;

public interface ZkClient {
	String createPersistent(String path, boolean sequential) throws Exception;

	String createEphemeral(String path, boolean sequential) throws Exception;

	void setData(String path, byte[] data) throws Exception;

	void delete(String path) throws Exception;

	void deleteEvenHasChildren(String path) throws Exception;

	List<String> getChildren(String path) throws Exception;

	byte[] getData(String path) throws Exception;

	boolean isPathExist(String path) throws Exception;

	/**
	 * Returns the current child names and keeps the listener hearing each later change, not only
	 * the next one, until removeChildrenListener is called with the same listener.
	 */
	List<String> getChildrenAndRegisterForeverListener(String path,
			ChildrenChangeListener childrenListener);

	void removeChildrenListener(String path,
			ChildrenChangeListener childrenListener);

	byte[] getDataAndRegisterForeverListener(String path,
			DataChangeListener dataListener);

	void removeDataListener(String path, DataChangeListener dataListener);

	void addStateListener(ConnectionStateListener stateListener);

	void revomveStateListener(ConnectionStateListener stateListener);

	boolean isConnected();

	void close();

	String connectString();

	boolean blockUntilConnected(int maxWaitTime, TimeUnit units)
			throws InterruptedException;

	void blockUntilConnected() throws InterruptedException;
}
