package tenx.common.ring.client;

import com.fasterxml.jackson.databind.JsonNode;

import tenx.common.ring.common.BacklogItemPriority;

/**
 * Writes one job into a ring's backlog: newWrite(), the setters, then write().
 */
public interface IBacklogWriter
{
	/**
	 * Each setter returns the writer, so a whole job is written in one chained call.
	 */
	IBacklogWriter newWrite();

	IBacklogWriter setRingId(String ringId);

	IBacklogWriter setPriority(BacklogItemPriority priority);

	IBacklogWriter setBacklogId(String backlogId);

	IBacklogWriter setJobData(String jobData);

	IBacklogWriter setAttributeInfo(JsonNode attributeInfo);

	void write() throws Exception;
}
