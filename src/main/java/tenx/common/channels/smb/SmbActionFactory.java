/*
 * Picks and builds an SMB channel action. It reads "actionType" from the state and maps it,
 * ignoring case, to a key in the caller's map. It then calls that class's (ActionState, String)
 * constructor by reflection. An unknown type, or a known type with no class registered, ends in
 * IllegalArgumentException.
 */
package tenx.common.channels.smb;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import tenx.common.channels.ActionState;
import tenx.common.channels.IAction;
import tenx.common.utils.Snippets;

public class SmbActionFactory {

	  /**
	   * Private, so the class is used only through its static method.
	   */
	  private SmbActionFactory() {

	    }
	  public static IAction getAction(ActionState state, HashMap<String, Class<? extends IAction>> actionsMap, String appName) throws NoSuchMethodException, SecurityException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException{
		    Snippets.ThrowIfNull(state, "state cannot be null !");
		    Snippets.ThrowIfNull(actionsMap, "actionMap cannot be null !");    
		    Snippets.ThrowIfNullOrEmptyString(appName,"appName cannot be null or empty !");
		    // If the stored value is null, the cast passes but toLowerCase below throws
		    // NullPointerException.
		    String actionType = (String)state.getState("actionType");
		    Class<? extends IAction> clazz = null;
		    Constructor<? extends IAction> ctor;
		    // Lower-casing makes the match ignore case: "Add-Job" becomes "add-job" and looks up
		    // "smb-add-job". Every case adds the "smb-" prefix, except "splitfile", which maps to
		    // "smb-split-file".
		    switch (actionType.toLowerCase()) {
	            case "schedule":
	                clazz = actionsMap.get("smb-schedule");
	                if(clazz != null){
	              	  // getConstructor finds only a public constructor taking exactly
	              	  // (ActionState, String), otherwise it throws NoSuchMethodException. An
	              	  // exception thrown inside that constructor arrives wrapped in
	              	  // InvocationTargetException, such as the empty-trigger-list check for
	              	  // classes extending BaseSmbAction.
	              	  ctor = clazz.getConstructor(ActionState.class,String.class);
	              	  return ctor.newInstance(state,appName);
	                }else{
		              	throw new IllegalArgumentException("SMB channel does not support 'Schedule' action  !");
	                }
	            case "resume":
	                clazz = actionsMap.get("smb-resume");
	                if(clazz != null){
	              	  ctor = clazz.getConstructor(ActionState.class,String.class);
	              	  return ctor.newInstance(state,appName);
	                }else{
		              	throw new IllegalArgumentException("SMB channel does not support 'Resume' action  !");
	                }
	            case "pause":
	                clazz = actionsMap.get("smb-pause");
	                if(clazz != null){
	              	  ctor = clazz.getConstructor(ActionState.class,String.class);
	              	  return ctor.newInstance(state,appName);
	                }else{
		              	throw new IllegalArgumentException("SMB channel does not support 'Pause' action  !");
	                }	                
	            case "add-job":
	                clazz = actionsMap.get("smb-add-job");
	                if(clazz != null){
	              	  ctor = clazz.getConstructor(ActionState.class,String.class);
	              	  return ctor.newInstance(state,appName);
	                }else{
		              	throw new IllegalArgumentException("SMB channel does not support 'Add-job' action  !");
	                }	   	                
	            case "add-channel-job":
	                clazz = actionsMap.get("smb-add-channel-job");
	                if(clazz != null){
	              	  ctor = clazz.getConstructor(ActionState.class,String.class);
	              	  return ctor.newInstance(state,appName);
	                }else{
		              	throw new IllegalArgumentException("SMB channel does not support 'Add-channel-job' action  !");
	                }
	            case "splitfile":
	                clazz = actionsMap.get("smb-split-file");
	                if(clazz != null){
	              	  ctor = clazz.getConstructor(ActionState.class,String.class);
	              	  return ctor.newInstance(state,appName);
	                }else{
		              	throw new IllegalArgumentException("SMB channel does not support 'Split-file' action  !");
	                }
	            // Any lower-cased type not listed above ends here. The message shows the type as
	            // it was given, before lower-casing.
	            default:
	                    throw new IllegalArgumentException(actionType + " is an unrecognized smb action type!");   
		    }
	  }
}
