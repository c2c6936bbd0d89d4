package tenx.common.job;

/**
 * A long running job that can be asked to stop, known by its id and group id.
 */
public interface IStoppableJob
{
	void stop();

	/**
	 * Both getters may throw, so callers must handle an exception when reading them.
	 */
	String getId() throws Exception;

	String getGroupId() throws Exception;
}
