package tenx.common.ring.client;

/**
 * Gives the backlog writer of a type; only "zk" (ZooKeeper) exists.
 */
public class BacklogWriterFactory
{
	private BacklogWriterFactory() {}

	/**
	 * Case-sensitive match: "ZK", an empty type or null all throw IllegalArgumentException.
	 */
	public static IBacklogWriter get(String type, String appName)
	{
		if("zk".equals(type))
			return new ZkBacklogWriter(appName);
		throw new IllegalArgumentException(type + " is not a known backlog writer type!");
	}
}
