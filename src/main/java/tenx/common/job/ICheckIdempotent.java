package tenx.common.job;

import tenx.common.json.JobJson;

/**
 * Lets a job run only once at a time: lock the job, ask whether it can run, mark it as the
 * running instance, unlock, and dispose when the job ends.
 */
public interface ICheckIdempotent
{
	void lock(JobJson job) throws Exception;

	void unlock() throws Exception;

	/**
	 * In the order above, this is asked between lock() and unlock().
	 */
	boolean canExecute(JobJson job) throws Exception;

	void markAsProcessed(JobJson job) throws Exception;

	void dispose();
}
