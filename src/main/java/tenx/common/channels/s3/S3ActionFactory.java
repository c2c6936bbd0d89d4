/*
 * Builds the action for an S3 channel state by reflection. The state's "actionType" selects a key
 * in the supplied action map, and the mapped class is created through its public constructor
 * taking ActionState and String.
 */
package tenx.common.channels.s3;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import tenx.common.channels.ActionState;
import tenx.common.channels.IAction;
import tenx.common.utils.Snippets;

public class S3ActionFactory {

	/**
	 * The constructor is private, so the class is used only through its static method.
	 */
	private S3ActionFactory() {
	}

	public static IAction getAction(ActionState state,
			HashMap<String, Class<? extends IAction>> actionsMap, String appName)
					throws NoSuchMethodException, SecurityException, InstantiationException, IllegalAccessException,
					IllegalArgumentException, InvocationTargetException {
		Snippets.ThrowIfNull(state, "state cannot be null !");
		Snippets.ThrowIfNull(actionsMap, "actionMap cannot be null !");
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty !");

		String actionType = (String) state.getState("actionType");

		Class<? extends IAction> clazz = null;
		Constructor<? extends IAction> ctor;

		/*
		 * DO NOT CALL ACTIONS BY THEIR FULL QUALIFIED NAME DIRECTLY !! NAME
		 * MUST COME FROM THE ACTION MAP !!!
		 */

		switch (actionType.toLowerCase()) {

		// Matching ignores case, so "DownloadFile" reaches this case too. Any other type, or a map
		// without "s3-download-file", throws IllegalArgumentException.
		case "downloadfile":
			clazz = actionsMap.get("s3-download-file");
			if (clazz != null) {
				ctor = clazz.getConstructor(ActionState.class, String.class);
				// An exception thrown by the action's constructor comes out wrapped in
				// InvocationTargetException.
				return ctor.newInstance(state, appName);
			} else {
				throw new IllegalArgumentException("S3 channel does not support 'Download file' action  !");
			}

		default:
			throw new IllegalArgumentException(actionType + " is an unrecognized s3 action type!");
		}
	}

}
