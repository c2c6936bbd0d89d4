package tenx.common.ring.client;

import tenx.common.json.JobJson;
import tenx.common.ring.common.BacklogItemPriority;
import tenx.common.utils.Snippets;

/**
 * Submits a job to a ring: writes it into the ring's backlog under its instance id and priority.
 */
public class RingClientUtils
{
	private RingClientUtils() {}

	public static void submitJob(JobJson job, String ringId, String writerType, String appName) throws Exception
	{
		Snippets.ThrowIfNull(job, "job cannot be null !");
		// Each job gets a new writer, and write() opens its own ZooKeeper connection.
		BacklogWriterFactory.get(writerType, appName).newWrite()
			.setRingId(ringId)
			.setPriority(BacklogItemPriority.getEnumFromString(job.getPriority()))
			.setBacklogId(job.getInstanceId())
			.setJobData(job.asText())
			.setAttributeInfo(job.getAttributesInfo())
			.write();
	}
}
