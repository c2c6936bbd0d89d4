/*
 * Runnable wrapper that runs an action's pre, main and post steps in that order. Because run
 * cannot throw checked exceptions, it logs any exception and keeps it for the caller to read after
 * the thread finishes.
 */
package tenx.common.channels;

import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;

public class ChannelActionProcessor implements Runnable {
	private final  String _appName;
	private final String _className = "ChannelActionProcessor";
	private Tracer _t;
	private IAction _action;
	private Exception _exp = null;
	
	public ChannelActionProcessor(IAction action, String appName){
		Snippets.ThrowIfNull(action, "action cannot be null!!");
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty!!");
		_appName = appName;
		_t = new Tracer(_appName, _className);
		_action = action;
	}
	
	
	@Override
	public void run() {
		final String my_name = "run";
		try{
			_action.preAction().doAction().postAction();
		}catch (Exception e) {
			_t.error(my_name, e);
			_exp = e;
		}
	}
	/**
	 * Null if run has not thrown or has not been called yet.
	 */
	public Exception tryGetException(){ return _exp;}

}
