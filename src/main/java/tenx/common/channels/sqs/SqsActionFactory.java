/*
 * Maps an action state's actionType to an IAction class and creates it by reflection. The match
 * ignores case. Only "downloadfile" is recognised, and it is served by the class registered under
 * "s3-download-file" in the supplied map. That class needs a public constructor taking an
 * ActionState and a String, which receive the state and the app name.
 */
package tenx.common.channels.sqs;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import tenx.common.channels.ActionState;
import tenx.common.channels.IAction;
import tenx.common.utils.Snippets;

public class SqsActionFactory {
    /*
     * Disabling Constructor
     */
    private SqsActionFactory() {
    }

    public static IAction getAction(ActionState state, HashMap<String, Class<? extends IAction>> actionsMap, String appName) throws NoSuchMethodException,
            SecurityException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        Snippets.ThrowIfNull(state, "state cannot be null !");
        Snippets.ThrowIfNull(actionsMap, "actionMap cannot be null !");
        Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty !");

        // An absent actionType reaches the switch as null and fails at toLowerCase with a
        // NullPointerException rather than the IllegalArgumentException.
        String actionType = (String) state.getState("actionType");
        Class<? extends IAction> clazz = null;

        /*
         * Add new Sqs actions here
         */
        switch (actionType.toLowerCase()) {
        case "downloadfile":
            clazz = actionsMap.get("s3-download-file");
            if (clazz != null) {
                // Throws NoSuchMethodException if the class lacks this public constructor. Errors
                // raised inside the constructor arrive wrapped in InvocationTargetException.
                Constructor<? extends IAction> ctor = clazz.getConstructor(ActionState.class, String.class);
                return ctor.newInstance(state, appName);
            } else {
                throw new IllegalArgumentException("Sqs channel does not support 's3 file Download ' action  !");
            }
        default:
            throw new IllegalArgumentException(actionType + " is an unrecognized action type!");
        }
    }
}
