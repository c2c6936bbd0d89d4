/*
 * Owns its own Curator client and one mutex on /tenx/locks plus the root path, built once so
 * lock() and unlock() act on the same mutex. read() and write() neither take nor check the lock;
 * callers wrap a read-then-write in lock() and unlock(), and isGated() reports whether this
 * instance holds it. dispose() closes the client.
 */
package tenx.common.zookeeper;

import java.nio.charset.StandardCharsets;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;

import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;

/**
 * A number (an offset) kept in one ZooKeeper node, with a lock (under /tenx/locks) that gates
 * reading the next items and writing the offset.
 */
public class OffsetGate
{
	private final String _rootPath;
	private final CuratorFramework _client;
	private final InterProcessMutex _mutex;
	private final Tracer _t;
	private boolean _gated = false;

	public OffsetGate(String rootPath, String appName) throws Exception
	{
		Snippets.ThrowIfNullOrEmptyString(rootPath, "rootPath cannot be null or empty !");
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty !");
		_rootPath = rootPath;
		_t = new Tracer(appName, "OffsetGate");
		_client = GeneralLockGate.connect();
		_mutex = new InterProcessMutex(_client, GeneralLockGate.LOCKS_ROOT + _rootPath);
	}

	/**
	 * The offset last written, or -1 when nothing was written.
	 */
	public long read() throws Exception
	{
		// A missing node and an empty one both give -1, so readers see -1 until the first offset
		// is written.
		if(_client.checkExists().forPath(_rootPath) == null)
			return -1;
		String data = new String(_client.getData().forPath(_rootPath), StandardCharsets.UTF_8);
		// Data that is not a number makes parseLong throw NumberFormatException.
		return Snippets.IsStringNullOrEmpty(data) ? -1 : Long.parseLong(data);
	}

	public void write(long offset) throws Exception
	{
		// Creates the node and its parents the first time and overwrites the data afterwards,
		// stored as decimal text, e.g. 42 as "42".
		_client.create().orSetData().creatingParentsIfNeeded().forPath(_rootPath, GeneralLockGate.bytes(String.valueOf(offset)));
	}

	public boolean isGated()
	{
		return _gated;
	}

	public void lock() throws Exception
	{
		final String my_name = "lock";
		// Blocks until the mutex is held; InterProcessMutex is reentrant for the same thread, so a
		// second lock() needs a second unlock().
		_mutex.acquire();
		_gated = true;
		_t.debug(my_name, "Locked " + _rootPath);
	}

	public void unlock() throws Exception
	{
		// release() throws when this thread does not hold the mutex, and _gated then keeps its old
		// value.
		_mutex.release();
		_gated = false;
	}

	public void dispose()
	{
		// Closing the client ends its ZooKeeper session, which also removes the ephemeral node
		// behind a held lock.
		_client.close();
	}
}
