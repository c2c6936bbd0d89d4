/*
 * Base for SMB channel actions: the constructor checks the state and app name, then loads the
 * trigger file paths from the state. Construction fails unless that list has at least one path.
 * The NAck and the three per-phase success flags are left for subclasses to set.
 */
package tenx.common.channels.smb;

import java.util.ArrayList;
import java.util.List;

import tenx.common.channels.ActionState;
import tenx.common.channels.IAction;
import tenx.common.channels.NAck;
import tenx.common.utils.Snippets;

public abstract class BaseSmbAction implements IAction {

	protected final String _appName;
	protected ActionState _state;
	
	protected NAck _nAck = null;
	protected boolean _isPreActionSuccess = false;
	protected boolean _isActionSuccess    = false;
	protected boolean _isPostActionSuccess = false;
	
	protected List<String> _triggerFilePaths;
	
	public BaseSmbAction(ActionState state,String appName) throws Exception{
		Snippets.ThrowIfNull(state, "ActionState cannot be null or empty!");
		Snippets.ThrowIfNullOrEmptyString(appName,"appName cannot be null or empty!");
		_state = state;
		_appName = appName;
		initialize();
	}

	/**
	 * Casts the stored value to ArrayList, so any other list type fails with ClassCastException.
	 * An empty list stops construction, because subclasses read element 0.
	 */
	private void initialize() throws Exception{
		//pull the trigger file paths
		_triggerFilePaths = (ArrayList<String>) _state.getState("triggerFilePaths");
		//check for empty or no files
		if(_triggerFilePaths.size()<1){
			throw new IllegalAccessException("trigger file paths does not exist OR empty in the state");
		}
	}

}
