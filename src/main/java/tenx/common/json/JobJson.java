/*
 * Reads a job's JSON text once in the constructor. parseJson copies the required texts and an
 * optional instance-id into _keyVals, which the getters read. Priority and attributes are read
 * straight from the tree.
 */
package tenx.common.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.UUID;

import tenx.common.utils.Snippets;

/**
 * A job for the ring: type, jobId, groupId and jobVersion are required text; instance-id, priority
 * and attributes are optional. Subclasses add their own rules by overriding parseJson().
 */
public class JobJson {
	protected final String _appName;
	protected JsonNode _root;
	protected HashMap<String, Object> _keyVals = new HashMap<String, Object>();

	public JobJson(String json, String appName) throws Exception {
		Snippets.ThrowIfNullOrEmptyString(json, "json cannot be null or empty!");
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty!");
		_appName = appName;
		_root = new ObjectMapper().readTree(json);
		Snippets.ThrowIfNotObject(_root, "The job json should be a JSON object!");
		// parseJson runs from this constructor, so an override sees subclass fields that the
		// subclass constructor has not yet set.
		parseJson();
	}

	public void parseJson() throws Exception {
		for (String key : new String[] { "type", "jobId", "groupId", "jobVersion" }) {
			JsonNode n = _root.path(key);
			Snippets.ThrowIfNotTextualValueNode(n, "REQUIRED element " + key + " was not found or was set to a non-textual value!");
			_keyVals.put(key, n.asText());
		}
		JsonNode i = _root.path("instance-id");
		// A non-textual instance-id is ignored, leaving getInstanceId null.
		if (i.isTextual())
			_keyVals.put("instance-id", i.asText());
	}

	public String getType() {
		return (String) _keyVals.get("type");
	}

	public String getJobId() {
		return (String) _keyVals.get("jobId");
	}

	public String getGroupId() {
		return (String) _keyVals.get("groupId");
	}

	public String getJobVersion() {
		return (String) _keyVals.get("jobVersion");
	}

	public String getInstanceId() {
		return (String) _keyVals.get("instance-id");
	}

	public String getPriority() {
		// A missing or JSON-null priority gives "normal".
		return _root.path("priority").asText("normal");
	}

	/**
	 * The attributes object, or null when the job has none.
	 */
	public JsonNode getAttributesInfo() {
		JsonNode a = _root.path("attributes");
		// An explicit "attributes": null returns a NullNode, not null.
		return a.isMissingNode() ? null : a;
	}

	public JsonNode getRoot() {
		return _root;
	}

	public void setInstanceId() {
		setInstanceId(UUID.randomUUID().toString());
	}

	public void setInstanceId(String instanceId) {
		Snippets.ThrowIfNullOrEmptyString(instanceId, "instanceId cannot be null or empty!");
		// The id goes into both the map and the tree, so getInstanceId, asText and asObject agree.
		// The cast holds because the constructor checked that the root is an object.
		_keyVals.put("instance-id", instanceId);
		((ObjectNode) _root).put("instance-id", instanceId);
	}

	public JsonNode asObject() {
		// The deep copy keeps the caller's changes from reaching this job.
		return _root.deepCopy();
	}

	public String asText() {
		return _root.toString();
	}
}
