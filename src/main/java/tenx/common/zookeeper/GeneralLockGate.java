package tenx.common.zookeeper;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.zookeeper.CreateMode;

import tenx.common.utils.Snippets;
import tenx.common.utils.config.AppConfig;
import tenx.common.utils.logs.Tracer;

/**
 * ZooKeeper nodes and locks over one Curator client, connected by the setting
 * common.zookeeper.connect. The lock of a path lives under /tenx/locks, so a locked node's
 * children are only what callers create there. Reading and writing a locked node take the lock's key.
 */
public class GeneralLockGate
{
	public static final String ZK_CONNECT = "common.zookeeper.connect";
	public static final String LOCKS_ROOT = "/tenx/locks";

	private final CuratorFramework _client;
	/**
	 * The locks held by this gate, keyed by the UUID that lock() returned.
	 */
	private final HashMap<UUID, InterProcessMutex> _locks = new HashMap<>();
	private final Tracer _t;

	public GeneralLockGate(String appName) throws Exception
	{
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty !");
		_t = new Tracer(appName, "GeneralLockGate");
		_client = connect();
	}

	/**
	 * A started Curator client connected to common.zookeeper.connect.
	 */
	static CuratorFramework connect() throws InterruptedException
	{
		String connect = AppConfig.getString(ZK_CONNECT);
		// A failed operation is retried up to 3 times, sleeping from 1 s upward between tries.
		CuratorFramework client = CuratorFrameworkFactory.newClient(connect, new ExponentialBackoffRetry(1000, 3));
		client.start();
		// Gives up after 30 s and closes the client first, so its threads do not outlive the
		// failure.
		if(!client.blockUntilConnected(30, TimeUnit.SECONDS))
		{
			client.close();
			throw new IllegalStateException("Could not connect to ZooKeeper at " + connect);
		}
		return client;
	}

	static byte[] bytes(String data)
	{
		// null is stored as an empty node, which OffsetGate.read reads as -1.
		return data == null ? new byte[0] : data.getBytes(StandardCharsets.UTF_8);
	}

	private void throwIfNotHeld(UUID key)
	{
		if(key == null || !_locks.containsKey(key))
			throw new IllegalStateException("The key is not a lock held by this gate !");
	}

	public boolean exists(String path) throws Exception
	{
		return _client.checkExists().forPath(path) != null;
	}

	public void createPersistentNode(String path, String data, boolean createParents) throws Exception
	{
		if(createParents)
			_client.create().creatingParentsIfNeeded().withMode(CreateMode.PERSISTENT).forPath(path, bytes(data));
		else
			_client.create().withMode(CreateMode.PERSISTENT).forPath(path, bytes(data));
	}

	public void createEphemeralNode(String path, String data) throws Exception
	{
		// No parents are created. The node goes away when this gate closes.
		_client.create().withMode(CreateMode.EPHEMERAL).forPath(path, bytes(data));
	}

	/**
	 * Blocks until the lock of the path is held, and returns the key that read, write and unlock take.
	 */
	public UUID lock(String path) throws Exception
	{
		final String my_name = "lock";
		// The path must start with "/": "/tenx/ring/r1" locks "/tenx/locks/tenx/ring/r1".
		InterProcessMutex mutex = new InterProcessMutex(_client, LOCKS_ROOT + path);
		mutex.acquire();
		// Each acquisition gets its own random key, which is valid only on this gate.
		UUID key = UUID.randomUUID();
		_locks.put(key, mutex);
		_t.debug(my_name, "Locked " + path);
		return key;
	}

	public void unlock(UUID key) throws Exception
	{
		throwIfNotHeld(key);
		_locks.remove(key).release();
	}

	public String read(String path, UUID key) throws Exception
	{
		throwIfNotHeld(key);
		// Throws when the node does not exist.
		return new String(_client.getData().forPath(path), StandardCharsets.UTF_8);
	}

	public void write(String path, String data, UUID key) throws Exception
	{
		throwIfNotHeld(key);
		_client.setData().forPath(path, bytes(data));
	}

	public void remove(String path) throws Exception
	{
		// Throws when the node is missing or has children.
		_client.delete().forPath(path);
	}

	public List<String> getChildren(String path) throws Exception
	{
		return _client.getChildren().forPath(path);
	}

	/**
	 * Closes the client; ephemeral nodes made through this gate go with its session.
	 */
	public void close()
	{
		// Locks still held are given up too, since their nodes belong to this session.
		_client.close();
	}
}
