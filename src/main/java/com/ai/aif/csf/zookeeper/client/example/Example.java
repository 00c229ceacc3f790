/*
 * Calls the client in one fixed order against a live server. Listeners are registered before their
 * nodes exist, then nodes are created, written, read and deleted. Last, the listeners are removed,
 * the tree is deleted and the client is closed.
 */
package com.ai.aif.csf.zookeeper.client.example;

import com.ai.aif.csf.zookeeper.client.api.ChildrenChangeListener;
import com.ai.aif.csf.zookeeper.client.api.DataChangeListener;
import com.ai.aif.csf.zookeeper.client.curator.CuratorZkClient;
import com.ai.aif.csf.zookeeper.client.utils.CommonUtils;

import java.nio.charset.StandardCharsets;

import org.apache.curator.framework.state.ConnectionStateListener;

/**
 * Runs each job of CuratorZkClient once against the ZooKeeper server whose connect string is the
 * first argument, printing what each returned and what each listener heard.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		String root = "/example";
		String config = root + "/config";
		CuratorZkClient client = new CuratorZkClient(args[0]);
		System.out.println("isConnected: " + client.isConnected());
		ConnectionStateListener stateListener = (c, state) -> System.out
				.println("state listener heard: " + state);
		client.addStateListener(stateListener);
		// A tree left from an earlier run is cleared so that the listeners below start on missing
		// nodes and hear each creation.
		if (client.isPathExist(root)) {
			client.deleteEvenHasChildren(root);
		}
		ChildrenChangeListener childrenListener = (path, children) -> System.out
				.println("children listener heard: " + path + " " + children);
		DataChangeListener dataListener = (path, data) -> System.out
				.println("data listener heard: " + path + " "
						+ CommonUtils.constructStrFromByte(data));
		System.out.println("getChildrenAndRegisterForeverListener: "
				+ client.getChildrenAndRegisterForeverListener(root, childrenListener));
		// Config does not exist yet, so this prints null, and the listener hears the node's data
		// once it is created.
		System.out.println("getDataAndRegisterForeverListener: "
				+ client.getDataAndRegisterForeverListener(config, dataListener));
		// A missing parent is created along the way, as the test of this client shows, so root
		// appears here and the children listener hears config.
		System.out.println("createPersistent: " + client.createPersistent(config, false));
		// A sequential name gets a ten-digit counter after the given prefix, so the printed path
		// differs from the one passed.
		System.out.println("createPersistent sequential: "
				+ client.createPersistent(root + "/item-", true));
		System.out.println("createEphemeral: "
				+ client.createEphemeral(root + "/worker", false));
		System.out.println("createEphemeral sequential: "
				+ client.createEphemeral(root + "/lock-", true));
		client.setData(config, "v1".getBytes(StandardCharsets.UTF_8));
		System.out.println("getData: "
				+ CommonUtils.constructStrFromByte(client.getData(config)));
		System.out.println("getChildren: " + client.getChildren(root));
		client.delete(root + "/worker");
		System.out.println("isPathExist after delete: "
				+ client.isPathExist(root + "/worker"));
		// The listeners hear on ZooKeeper's event thread: give them a moment.
		Thread.sleep(1000);
		client.removeChildrenListener(root, childrenListener);
		client.removeDataListener(config, dataListener);
		client.revomveStateListener(stateListener);
		client.deleteEvenHasChildren(root);
		// Config went with the tree, and reading a missing node gives null rather than an
		// exception.
		System.out.println("getData after deleteEvenHasChildren: "
				+ client.getData(config));
		client.close();
		// After close, isConnected reports false, as the test of this client checks.
		System.out.println("isConnected after close: " + client.isConnected());
	}
}
