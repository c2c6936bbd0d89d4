package tenx.common.channels.email;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import tenx.common.channels.ActionState;
import tenx.common.channels.IAction;
import tenx.common.utils.Snippets;

/**
 * 
 * IMAP channel uses this factory to decide what action needs to be run
 *
 */
public class IMapActionFactory {
	/**
	 * Private constructor of the factory class
	 */
	private IMapActionFactory(){
	}
	
	/**
	 * This method takes in the action state, actionMap, appName and then returns the appropriate action to be run
	 * by the channel
	 * @param state
	 * @param actionsMap
	 * @param appName
	 * @return
	 * @throws NoSuchMethodException
	 * @throws SecurityException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 */
	public static IAction getAction(ActionState state, HashMap<String, Class<? extends IAction>> actionsMap, String appName)
			throws NoSuchMethodException, SecurityException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException{
		// Picks the IAction class for the state's "actionType" and builds it through its
		// (ActionState, String) constructor.
		Snippets.ThrowIfNull(state, "state cannot be null !");
		Snippets.ThrowIfNull(actionsMap, "actionMap cannot be null !");
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty !");
		
		// The action type must be present; a null value fails at toLowerCase with
		// NullPointerException.
		String actionType = (String)state.getState("actionType");
		
		Class<? extends IAction> clazz = null;
		// Case is ignored, so "DownloadAttachment" and "downloadattachment" both match.
		switch (actionType.toLowerCase()) {
		
		case "downloadattachment":
			clazz = actionsMap.get("imap-download-attachment");
			if (clazz != null) {
				// The registered class must declare a public constructor taking exactly
				// (ActionState, String), or NoSuchMethodException is thrown.
				Constructor<? extends IAction> ctor = clazz.getConstructor(ActionState.class, String.class);
				return ctor.newInstance(state, appName);
			} else {
				// A recognised type with no class registered under "imap-download-attachment" is
				// reported as unsupported.
				throw new IllegalArgumentException("Imap channel does not support 'Download attachment' action  !");
			}
		default:
			throw new IllegalArgumentException(actionType+" is an unrecognized imap action type!");
		}
	}
}
