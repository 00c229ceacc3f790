/*
 * Checks CuratorZkClient against one in-process ZooKeeper server that is started once for the
 * class, with a fresh client opened before each test and closed after it. Nodes outlive a test
 * because the server does, so each test that writes nodes works under its own top-level path.
 * Listener tests push what listeners hear into blocking queues and poll them, since notifications
 * arrive asynchronously.
 */
package com.ai.aif.csf.zookeeper.client.curator;

import static org.junit.Assert.*;

import com.ai.aif.csf.zookeeper.client.api.ChildrenChangeListener;
import com.ai.aif.csf.zookeeper.client.api.DataChangeListener;
import com.ai.aif.csf.zookeeper.client.utils.CommonUtils;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.curator.test.InstanceSpec;
import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.KeeperException;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class CuratorZkClientTest {
	private static TestingServer server;
	private CuratorZkClient client;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new TestingServer(new InstanceSpec(null, -1, -1, -1, true,
				-1, -1, -1, Collections.singletonMap("clientPortAddress",
						(Object) "127.0.0.1")), true);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.close();
	}

	@Before
	public void connect() {
		client = new CuratorZkClient(server.getConnectString());
	}

	@After
	public void close() {
		client.close();
	}

	private static String next(BlockingQueue<String> heard)
			throws InterruptedException {
		// Polling returns null after ten seconds, so a missing notification fails the following
		// assertEquals instead of hanging the test.
		return heard.poll(10, TimeUnit.SECONDS);
	}

	private static ChildrenChangeListener childrenTo(BlockingQueue<String> heard) {
		// String.valueOf turns a list into text such as "[a]" and a null list into "null", so one
		// queue can carry both cases.
		return (path, children) -> heard.add(String.valueOf(children));
	}

	private static DataChangeListener dataTo(BlockingQueue<String> heard) {
		// A node created with empty data comes through as "", and a deleted node's null data comes
		// through as "null".
		return (path, data) -> heard.add(String.valueOf(CommonUtils
				.constructStrFromByte(data)));
	}

	@Test
	public void connects() throws Exception {
		assertTrue(client.isConnected());
		assertEquals(server.getConnectString(), client.connectString());
		assertTrue(client.blockUntilConnected(1, TimeUnit.SECONDS));
		client.blockUntilConnected();
	}

	@Test
	public void constructorReturnsAfterTimeoutAgainstUnreachableServer()
			throws Exception {
		int port;
		// The socket is closed on leaving the block, so the port was free a moment ago and most
		// likely nothing listens on it.
		try (ServerSocket socket = new ServerSocket(0, 1,
				InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		long start = System.nanoTime();
		CuratorZkClient unreachable = new CuratorZkClient("127.0.0.1:" + port,
				1000, 40000, 0, 100);
		try {
			assertFalse(unreachable.isConnected());
			// Construction against a server that never answers must return, unconnected, in under
			// ten seconds.
			assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(10));
		} finally {
			unreachable.close();
		}
	}

	@Test
	public void createsNodesWithMissingParents() throws Exception {
		assertEquals("/create/a/b", client.createPersistent("/create/a/b", false));
		// Sequential names end in a ten-digit counter after the given prefix.
		assertTrue(client.createPersistent("/create/p-", true).matches(
				"/create/p-\\d{10}"));
		assertEquals("/create/e", client.createEphemeral("/create/e", false));
		assertTrue(client.createEphemeral("/create/e-", true).matches(
				"/create/e-\\d{10}"));
	}

	@Test
	public void writesAndReadsData() throws Exception {
		client.createPersistent("/data", false);
		client.setData("/data", "v".getBytes());
		assertArrayEquals("v".getBytes(), client.getData("/data"));
		// A missing node reads as null, while writing to one throws NoNodeException.
		assertNull(client.getData("/data-missing"));
		try {
			client.setData("/data-missing", "v".getBytes());
			fail();
		} catch (KeeperException.NoNodeException e) {
		}
	}

	@Test
	public void deletesAndChecksExistence() throws Exception {
		client.createPersistent("/delete/a/b", false);
		assertTrue(client.isPathExist("/delete/a/b"));
		try {
			// A plain delete refuses a node that has children, whereas deleteEvenHasChildren
			// removes the whole subtree.
			client.delete("/delete/a");
			fail();
		} catch (KeeperException.NotEmptyException e) {
		}
		client.delete("/delete/a/b");
		assertFalse(client.isPathExist("/delete/a/b"));
		client.createPersistent("/delete/a/c/d", false);
		client.deleteEvenHasChildren("/delete/a");
		assertFalse(client.isPathExist("/delete/a"));
	}

	@Test
	public void listsChildren() throws Exception {
		client.createPersistent("/list/a", false);
		client.createPersistent("/list/b", false);
		List<String> children = client.getChildren("/list");
		// ZooKeeper gives children in no fixed order, so they are sorted before comparing.
		Collections.sort(children);
		assertEquals(Arrays.asList("a", "b"), children);
		assertNull(client.getChildren("/list-missing"));
	}

	@Test
	public void childrenListenerHearsEveryChangeUntilRemoved() throws Exception {
		client.createPersistent("/watch", false);
		BlockingQueue<String> removed = new LinkedBlockingQueue<>();
		ChildrenChangeListener listener = childrenTo(removed);
		// An existing node with no children yields an empty list, not null.
		assertEquals(Collections.emptyList(),
				client.getChildrenAndRegisterForeverListener("/watch", listener));
		client.createPersistent("/watch/a", false);
		assertEquals("[a]", next(removed));
		client.delete("/watch/a");
		assertEquals("[]", next(removed));
		// The last listener removed closes the cache; a new registration builds another.
		client.removeChildrenListener("/watch", listener);
		client.createPersistent("/watch/b", false);
		BlockingQueue<String> kept = new LinkedBlockingQueue<>();
		assertEquals(Arrays.asList("b"),
				client.getChildrenAndRegisterForeverListener("/watch", childrenTo(kept)));
		client.delete("/watch/b");
		assertEquals("[]", next(kept));
		// The listener removed earlier heard nothing about b, so its queue is still empty.
		assertTrue(removed.isEmpty());
	}

	@Test
	public void dataListenerSeesNodeCreatedLaterAndHearsUntilRemoved()
			throws Exception {
		BlockingQueue<String> removed = new LinkedBlockingQueue<>();
		DataChangeListener listener = dataTo(removed);
		// The node is missing, so registration returns null. The later create is then heard as "",
		// the node's empty data.
		assertNull(client.getDataAndRegisterForeverListener("/later", listener));
		client.createPersistent("/later", false);
		assertEquals("", next(removed));
		client.setData("/later", "1".getBytes());
		assertEquals("1", next(removed));
		client.setData("/later", "2".getBytes());
		assertEquals("2", next(removed));
		client.removeDataListener("/later", listener);
		client.setData("/later", "3".getBytes());
		BlockingQueue<String> kept = new LinkedBlockingQueue<>();
		// Registering again returns the data written while no listener was registered.
		assertArrayEquals("3".getBytes(),
				client.getDataAndRegisterForeverListener("/later", dataTo(kept)));
		client.delete("/later");
		assertEquals("null", next(kept));
		assertTrue(removed.isEmpty());
	}

	@Test
	public void twentySixthListenerOnAPathThrows() throws Exception {
		BlockingQueue<String> heard = new LinkedBlockingQueue<>();
		// Children and data listeners on one path are counted apart: 25 of each register, and one
		// more of either kind throws.
		for (int i = 0; i < 25; i++) {
			client.getChildrenAndRegisterForeverListener("/limit", childrenTo(heard));
			client.getDataAndRegisterForeverListener("/limit", dataTo(heard));
		}
		try {
			client.getChildrenAndRegisterForeverListener("/limit", childrenTo(heard));
			fail();
		} catch (RuntimeException e) {
		}
		try {
			client.getDataAndRegisterForeverListener("/limit", dataTo(heard));
			fail();
		} catch (RuntimeException e) {
		}
	}

	@Test
	public void stateListenerHearsUntilRemoved() throws Exception {
		BlockingQueue<ConnectionState> kept = new LinkedBlockingQueue<>();
		BlockingQueue<ConnectionState> removed = new LinkedBlockingQueue<>();
		ConnectionStateListener listener = (c, state) -> removed.add(state);
		client.addStateListener((c, state) -> kept.add(state));
		client.addStateListener(listener);
		client.revomveStateListener(listener);
		// Restarting the server drops the connection, so the kept listener hears SUSPENDED and
		// then RECONNECTED, and the removed listener hears neither.
		server.restart();
		assertEquals(ConnectionState.SUSPENDED, kept.poll(10, TimeUnit.SECONDS));
		assertEquals(ConnectionState.RECONNECTED, kept.poll(10, TimeUnit.SECONDS));
		assertTrue(removed.isEmpty());
	}

	@Test
	public void closeTakesTheSessionsEphemeralNodes() throws Exception {
		// A second client has its own session, so closing it removes only that session's ephemeral
		// nodes, sequential ones included, and leaves its persistent node.
		CuratorZkClient other = new CuratorZkClient(server.getConnectString());
		other.createPersistent("/close/kept", false);
		other.createEphemeral("/close/gone", false);
		String sequential = other.createEphemeral("/close/gone-", true);
		other.close();
		assertFalse(other.isConnected());
		assertEquals(Arrays.asList("kept"), client.getChildren("/close"));
		assertFalse(client.isPathExist(sequential));
	}
}
