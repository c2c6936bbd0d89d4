package tenx.common.ring.common;

import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;
import tenx.common.zookeeper.GeneralLockGate;

/**
 * Sends commands to running ring jobs through ZooKeeper: /tenx/ring/commands/<instanceId>.
 */
public class CmdExecutor
{
	public static final String COMMANDS_ROOT = "/tenx/ring/commands";
	private final String _appName;
	private final Tracer _t;

	public CmdExecutor(String appName)
	{
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty !");
		_appName = appName;
		_t = new Tracer(_appName, "CmdExecutor");
	}

	/**
	 * Creates the node /tenx/ring/commands/<instanceId> holding "stop"; the worker running that
	 * instance watches for it.
	 */
	public void runJobStopCmd(String instanceId) throws Exception
	{
		final String my_name = "runJobStopCmd";
		Snippets.ThrowIfNullOrEmptyString(instanceId, "instanceId cannot be null or empty !");
		// One connection per command, closed in the finally block even when creation fails.
		GeneralLockGate zk = new GeneralLockGate(_appName);
		try
		{
			// Missing parents are created. While a node for this instance exists, a second stop
			// throws because the node is already there.
			zk.createPersistentNode(COMMANDS_ROOT + "/" + instanceId, "stop", true);
			_t.info(my_name, "Sent stop to instance " + instanceId);
		}
		finally
		{
			zk.close();
		}
	}
}
