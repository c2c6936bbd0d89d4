package tenx.common.channels;

/**
 * The methods return IAction so calls can be chained in order: pre, do, post.
 */
public interface IAction
{
	/**
	 * For variable initialization
	 * @throws Exception 
	 */
	IAction preAction() throws Exception;
	
	/**
	 * Performs the action.
	 * @throws Exception
	 */
	IAction doAction() throws Exception;
	
	/**
	 * Cleanup after processing, free resource.
	 */
	IAction postAction() throws Exception;
}
