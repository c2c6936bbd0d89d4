package tenx.common.channels;

/**
 * Used in this order: connect(), then next() and process() until next() is false, then close().
 */
public interface IChannel
{
	/**
	 * Connect to the concerned channel
	 */
	IChannel connect() throws Exception; 
	
	
	/**
	 * Iterate next result and process the results
	 * Behaves differently based on the type of channel
	 * If it's consumer, then results will be the trigger files
	 * If the consumer provides extra information, such as xpath, or certain configurations we can fetch the result set from the connection object inside the class and process, 
	 * instead of returning it back to callee
	 */
	boolean next() throws Exception;
	
	/**
	 * Process the results.
	 * Behaves differently based on the type of channel:
	 * If it's Consumer, then for each trigger will execute the action accordingly.
	 * If it's producer, then will upload the trigger or stream to other channel.
	 */
	IChannel process()throws Exception; 
	
	
	/**
	 * Close the connection if necessary and put all acks
	 */
	void close() throws Exception ;
	
}
