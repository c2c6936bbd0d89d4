/*
 * Abstract base for input channels. The constructor validates and stores the channel JSON, the
 * action-name-to-class map and the app name, and records the constructing thread's id as the task
 * id. Subclasses supply poll and parseConnectionInfo and set _connected, which throwIfNotConnected
 * checks before connection-dependent work.
 */
package tenx.common.channels;

import java.util.HashMap;

import tenx.common.channels.json.ChannelJson;
import tenx.common.utils.Snippets;
import tenx.common.utils.advanced.string.StringRealizer;

public abstract class BaseChannel implements IChannel{
	
	protected final String _appName;
	protected ChannelJson _channelJson ;
	protected ActionState _currentActionState = null;
	protected boolean _connected = false;
	protected StringRealizer _realizeString;
	protected HashMap<String, Class<? extends IAction>> _actionsMap;
	protected String _taskId ;

	
	
	
	public BaseChannel (ChannelJson channelJson, HashMap<String, Class<? extends IAction>> actionsMap, String appName){
		Snippets.ThrowIfNull(channelJson, "'channelJson' can not be null!");
		Snippets.ThrowIfNull(actionsMap, "'actionsMap' can not be null!");
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty!");
		_appName = appName;
		_channelJson =  channelJson;
		_actionsMap = actionsMap;
		// This is the id of the thread running the constructor, not of whichever thread later
		// polls.
		_taskId =String.valueOf(Thread.currentThread().getId());
		_realizeString = new StringRealizer(_appName);
	}
	
	protected abstract void poll() throws Exception;

	protected abstract void parseConnectionInfo() throws Exception;

	/**
	 * Throws while _connected is false; nothing in this class sets it to true.
	 */
	protected void throwIfNotConnected() throws Exception{
		if (! _connected)
			throw new Exception ("This method can be called only after Connect() method!!");
	}
	
	
	
	
}
