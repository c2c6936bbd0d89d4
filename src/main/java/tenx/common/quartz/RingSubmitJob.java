package tenx.common.quartz;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import tenx.common.json.JobJson;
import tenx.common.ring.client.RingClientUtils;
import tenx.common.ring.common.RingProperty;
import tenx.common.utils.logs.Tracer;

/**
 * The Quartz job a schedule of QuartzScheduler fires: it submits the scheduled job, under a fresh
 * instance id, to the ring named by the ring overrides in its job data.
 */
public class RingSubmitJob implements Job {

	private final Tracer _t = new Tracer(QuartzScheduler.APP_NAME, "RingSubmitJob");

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		final String my_name = "execute";
		// The merged map joins job and trigger data, with trigger entries winning; ScheduleJob
		// puts data only on the job.
		JobDataMap data = context.getMergedJobDataMap();
		try {
			JobJson job = new JobJson(data.getString(QuartzScheduler.JOB_JSON), QuartzScheduler.APP_NAME);
			// A fresh instance id for each firing, so each run is a separate instance.
			job.setInstanceId();
			RingClientUtils.submitJob(job, data.getString(RingProperty.COMMON_RING_ID),
					data.getString(RingProperty.COMMON_RING_MASTER_BACKLOG_WRITER), QuartzScheduler.APP_NAME);
			_t.info(my_name, "Submitted " + job.getJobId() + " as " + job.getInstanceId());
		} catch (Exception e) {
			_t.error(my_name, e);
			// Rethrown so Quartz records the failure; the job is not refired immediately.
			throw new JobExecutionException(e);
		}
	}
}
