/*
 * Holds a per-action key/value state map that starts with the channel JSON stored under the
 * channelJson key. Callers add entries with putState or putStates, which return the same instance
 * so calls can be chained, and read them back by key or as the whole map.
 */
package tenx.common.channels;

import static tenx.common.channels.ChannelConstants.CHANNEL_ACTION_STATE_CHANNEL_JSON;

import java.util.HashMap;
import java.util.Map;

import tenx.common.channels.json.ChannelJson;
import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;

public class ActionState {
	Tracer _t;
	private final  String _appName;
	private HashMap<String, Object> _state ;
	public ActionState (ChannelJson json, String appName){
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty!");
		_appName = appName;
		initialize();
		_state.put(CHANNEL_ACTION_STATE_CHANNEL_JSON, json);
	}
	private void initialize() {
		_t = new Tracer(_appName, "ActionState");
		_state = new HashMap<String, Object>();
	}
	
	/**
	 * Rejects a null or empty key and a null value; putting an existing key overwrites its earlier
	 * value.
	 */
	public ActionState putState (String key, Object value){
		Snippets.ThrowIfNullOrEmptyString(key, "key cannot be null or empty!");
		Snippets.ThrowIfNull(value, "value cannot be null!");
		_state.put(key, value);
		return this;
	}
	/**
	 * A null map is ignored; otherwise each entry goes through putState, so a bad entry throws
	 * after earlier entries were already stored.
	 */
	public ActionState putStates(Map<String, Object> states){
		if (states != null) {
			for (Map.Entry<String, Object> state : states.entrySet()) {
				putState(state.getKey(), state.getValue());
			}
		}
		return this;
	}
	public Object getState(String key){
		Snippets.ThrowIfNullOrEmptyString(key, "key cannot be null or empty!");
		return _state.get(key);
	}
	/**
	 * Returns the live backing map, so changes made through it show up in later getState calls.
	 */
	public HashMap<String, Object> getStates(){
		return _state;
	}
	
}
