/*
 * Gathers one backlog item's fields through chained setters and, on write(), stores them as a
 * persistent ZooKeeper node whose path is built from the ring id, priority and backlog id.
 * newWrite() resets every field, so one instance can be reused for many items. write() checks both
 * ids, builds the JSON body, then opens a GeneralLockGate connection for this single create and
 * closes it afterwards.
 */
package tenx.common.ring.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import tenx.common.ring.common.BacklogItemPriority;
import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;
import tenx.common.zookeeper.GeneralLockGate;

/**
 * Backlog writer of type "zk": the persistent node /tenx/ring/<ringId>/backlog/<PRIORITY>/<backlogId>
 * holding {"job": <job JSON>, "attributes": <attribute info or null>}.
 */
public class ZkBacklogWriter implements IBacklogWriter
{
	private final String _appName;
	private final Tracer _t;
	private String _ringId;
	private BacklogItemPriority _priority;
	private String _backlogId;
	private String _jobData;
	private JsonNode _attributeInfo;

	public ZkBacklogWriter(String appName)
	{
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty !");
		_appName = appName;
		_t = new Tracer(_appName, "ZkBacklogWriter");
	}

	@Override
	public IBacklogWriter newWrite()
	{
		// Every field goes back to null so nothing from the previous item carries into the next
		// one; skipping newWrite() between items reuses the old value of any setter not called
		// again.
		_ringId = null;
		_priority = null;
		_backlogId = null;
		_jobData = null;
		_attributeInfo = null;
		return this;
	}

	@Override
	public IBacklogWriter setRingId(String ringId)
	{
		_ringId = ringId;
		return this;
	}

	@Override
	public IBacklogWriter setPriority(BacklogItemPriority priority)
	{
		_priority = priority;
		return this;
	}

	@Override
	public IBacklogWriter setBacklogId(String backlogId)
	{
		_backlogId = backlogId;
		return this;
	}

	@Override
	public IBacklogWriter setJobData(String jobData)
	{
		_jobData = jobData;
		return this;
	}

	@Override
	public IBacklogWriter setAttributeInfo(JsonNode attributeInfo)
	{
		_attributeInfo = attributeInfo;
		return this;
	}

	@Override
	public void write() throws Exception
	{
		final String my_name = "write";
		Snippets.ThrowIfNullOrEmptyString(_ringId, "ringId cannot be null or empty !");
		Snippets.ThrowIfNullOrEmptyString(_backlogId, "backlogId cannot be null or empty !");
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode item = mapper.createObjectNode();
		// The job text is parsed rather than stored as a string, so the node holds the job as
		// nested JSON; text that is not valid JSON makes write() throw before ZooKeeper is
		// reached.
		item.set("job", mapper.readTree(_jobData));
		item.set("attributes", _attributeInfo);
		// The priority must be set, since it is not checked here and its enum name picks the
		// folder, e.g. ring r1, NORMAL and id a7 give /tenx/ring/r1/backlog/NORMAL/a7.
		String path = "/tenx/ring/" + _ringId + "/backlog/" + _priority.name() + "/" + _backlogId;
		GeneralLockGate zk = new GeneralLockGate(_appName);
		try
		{
			// Missing parent folders are created on the way; the gate is still closed in finally
			// when the create fails, as it does when a node with this path already exists.
			zk.createPersistentNode(path, item.toString(), true);
			_t.info(my_name, "Wrote backlog item " + path);
		}
		finally
		{
			zk.close();
		}
	}
}
