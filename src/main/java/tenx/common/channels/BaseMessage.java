/*
 * Abstract message wrapper that keeps a non-empty id, the non-null original message object and the
 * app name; subclasses decide how the message maps to a runtime state and to a JSON node.
 */
package tenx.common.channels;

import com.fasterxml.jackson.databind.JsonNode;

import tenx.common.BaseRuntimeState;
import tenx.common.utils.Snippets;

public abstract class BaseMessage {
	 private final  String _appName;
	/**
	 * Not set here; left for subclasses to fill.
	 */
	protected JsonNode _jsonValue;
	private String _msgID;
	private Object _originalMessage;
	
	public BaseMessage(String msgID, Object originalMessage, String appName){
		Snippets.ThrowIfNullOrEmptyString(msgID, "msgID can not be null or empty!");
		Snippets.ThrowIfNull(originalMessage, "originalMessage can not be null or empty!");
		Snippets.ThrowIfNullOrEmptyString(appName, "appName can not be null or empty!");
		_msgID = msgID;
		_appName = appName;
		_originalMessage =  originalMessage;		
	}

	public final String getID(){return _msgID;}
	
	public Object getOriginal() {
		return _originalMessage;
	}
	
	public abstract BaseRuntimeState getState();
	
	public abstract  JsonNode asJsonObject() ;
	
	
}
