/*
 * Parses a channel definition. After the parent job parsing, it requires a "type" starting with
 * "channel", textual "client" and "project" values and a boolean "persistent", and stores them in
 * _keyVals. It also offers readers for the poll cycle, connection info and instructions taken from
 * _root.
 */
package tenx.common.channels.json;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tenx.common.json.JobJson;
import tenx.common.utils.Snippets;

public class ChannelJson extends JobJson {

	public ChannelJson(String json, String appName) throws Exception {
		super(json, appName);
	}

	public ChannelJson(JsonNode json, String appName) throws Exception {

		// A null node is passed on as a null string, and the parent constructor decides what
		// happens to it.
		this((json == null ? null : json.toString()), appName);
	}

	@Override
	public void parseJson() throws Exception {

		super.parseJson();

		// String.valueOf turns an absent type into "null", so a missing type is rejected the same
		// way as "job", while "channel-s3" passes.
		String type = String.valueOf(_keyVals.get("type"));
		if (!type.startsWith("channel")) {
			throw new IllegalArgumentException("Invalid json passed!");
		}

		// the attribute "client" is mandatory
		JsonNode clientNode =   _root.path("client");
				Snippets.ThrowIfNotTextualValueNode(clientNode,
						"REQUIRED element client was not found or was set to a non-textual value!");
				_keyVals.put("client", clientNode.asText());

				// the attribute "project" is mandatory
				JsonNode projectNode = _root.path("project");
				Snippets.ThrowIfNotTextualValueNode(projectNode,
						"REQUIRED element project was not found or was set to a non-textual value!");
				_keyVals.put("project", projectNode.asText());

				// the attribute "persistent" must be a boolean
				JsonNode p = _root.path("persistent");
				Snippets.ThrowIfNotBooleanValueNode(p,
						"persistent was not a boolean value");
				_keyVals.put("persistent", p.asBoolean());
	}

	public boolean isPersistent() throws Exception{
		
		// The value exists only after parseJson has run. It is stored as a Boolean and read back
		// through its text.
		if (_keyVals.containsKey("persistent")) {
			return (Boolean.parseBoolean(_keyVals.get("persistent").toString()));
		} else {
			throw new IllegalStateException("persistentnot foound !");
		}
	}
	public int getMinPollCycleInSecs() {
		JsonNode pl = _root.path("minPollCycleInSecs");
		Snippets.ThrowIfNotNumericValueNode(pl,
				"REQUIRED element minPollCycleInSecs was not found a numeric value!");
		// asInt truncates a decimal value, so 2.7 gives 2.
		return pl.asInt();

	}

	public JsonNode getConnectionInfo() throws Exception {
		JsonNode cn = _root.path("connectionInfo");

		Snippets.ThrowIfNotObject(cn,
				"REQUIRED element connectionInfo should be a valid JSON object!");

		return cn;
	}

	public List<JsonNode> getInstructions() {
		JsonNode in = _root.path("instructions");
		List<JsonNode> instructions = null;

		// A missing or non-array "instructions" gives null instead of an empty list. The elements
		// are deep copies, so callers can change them without touching _root.
		if (in.isArray()) {
			instructions = new ArrayList<JsonNode>();
			for (Iterator<JsonNode> elements = in.elements(); elements
					.hasNext();) {
				instructions.add(elements.next().deepCopy());
			}
		}
		return instructions;
	}

	/**
	 * Like getClient, this needs parseJson to have stored the value first.
	 */
	public String getProject(){
		
		return _keyVals.get("project").toString();
	}
	
	public String getClient(){
		
		return _keyVals.get("client").toString();
	}
}
