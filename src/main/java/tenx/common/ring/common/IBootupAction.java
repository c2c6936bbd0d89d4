package tenx.common.ring.common;

/**
 * An action that the ring runs once at boot.
 */
public interface IBootupAction
{
	String getName();

	/**
	 * Declared to throw any Exception, so callers must handle checked failures.
	 */
	void doAction() throws Exception;
}
