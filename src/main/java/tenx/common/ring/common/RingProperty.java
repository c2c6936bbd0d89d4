package tenx.common.ring.common;

/**
 * AppConfig keys of the ring: its id and the type of its backlog writer.
 */
public class RingProperty
{
	public static final String COMMON_RING_ID = "common.ring.id";
	/**
	 * BacklogWriterFactory knows only the type "zk".
	 */
	public static final String COMMON_RING_MASTER_BACKLOG_WRITER = "common.ring.master.backlog.writer";

	private RingProperty() {}
}
