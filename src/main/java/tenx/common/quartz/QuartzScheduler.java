package tenx.common.quartz;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;
import java.util.HashMap;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

import tenx.common.json.JobJson;
import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;

/**
 * Static access to the Quartz scheduler set up by quartz.properties: a JDBC job store on an H2 file
 * database, so a schedule outlives shutDownScheduler(). Each schedule runs RingSubmitJob.
 */
public class QuartzScheduler {

	/** Job data key holding the scheduled job's JSON text. */
	public static final String JOB_JSON = "job-json";
	static final String APP_NAME = "quartz";
	private static final Tracer _t = new Tracer(APP_NAME, "QuartzScheduler");

	private QuartzScheduler() { }

	/**
	 * The factory reads quartz.properties, overridden by system properties of the same keys, and
	 * returns the live scheduler of that name or a new one once it was shut down.
	 */
	private static Scheduler getScheduler() throws SchedulerException {
		return new StdSchedulerFactory().getScheduler();
	}

	public static String getJobNameForQueueId(String queueId) {
		Snippets.ThrowIfNullOrEmptyString(queueId, "queueId cannot be null or empty!");
		// Queue id "42" gives the job name "job-42".
		return "job-" + queueId;
	}

	/**
	 * Stores the job with a cron trigger from its `cron` field, replacing a job of the same key;
	 * the job data holds the job JSON text and the additional data.
	 */
	public static void ScheduleJob(JobJson job, HashMap<String, String> additionalJobData) throws Exception {
		final String my_name = "ScheduleJob";
		Snippets.ThrowIfNull(job, "job cannot be null!");
		Snippets.ThrowIfNull(additionalJobData, "additionalJobData cannot be null!");
		JsonNode cron = job.getRoot().path("cron");
		Snippets.ThrowIfNotTextualValueNode(cron, "REQUIRED element cron was not found or was not textual!");

		// Keyed by jobId and groupId, so scheduling the same job again replaces it rather than
		// adding a second one.
		JobKey key = new JobKey(getJobNameForQueueId(job.getJobId()), job.getGroupId());
		JobDataMap data = new JobDataMap(additionalJobData);
		// Put after the additional data, so it wins over an entry of the same key there.
		data.put(JOB_JSON, job.asText());
		JobDetail detail = JobBuilder.newJob(RingSubmitJob.class).withIdentity(key).usingJobData(data).build();
		// The trigger shares the job's name and group. A bad cron expression throws here, before
		// anything is stored.
		Trigger trigger = TriggerBuilder.newTrigger()
				.withIdentity(key.getName(), key.getGroup())
				.withSchedule(CronScheduleBuilder.cronSchedule(cron.asText()))
				.build();
		// With replace set to true, an existing job and trigger with these keys are overwritten
		// instead of failing as duplicates.
		getScheduler().scheduleJob(detail, Collections.singleton(trigger), true);
		_t.info(my_name, "Scheduled " + key + " with cron '" + cron.asText() + "'");
	}

	public static void shutDownScheduler() throws SchedulerException {
		getScheduler().shutdown();
	}

	public static void pauseJobsAndshutdown(String[] jobNames, String group) throws SchedulerException {
		forJobsAndShutdown(jobNames, group, true);
	}

	public static void resumeJobsAndShutdown(String[] jobNames, String group) throws SchedulerException {
		forJobsAndShutdown(jobNames, group, false);
	}

	private static void forJobsAndShutdown(String[] jobNames, String group, boolean pause) throws SchedulerException {
		final String my_name = pause ? "pauseJobsAndshutdown" : "resumeJobsAndShutdown";
		Scheduler s = getScheduler();
		try {
			for (String name : jobNames) {
				JobKey key = new JobKey(name, group);
				if (pause)
					s.pauseJob(key);
				else
					s.resumeJob(key);
				_t.info(my_name, (pause ? "Paused " : "Resumed ") + key);
			}
		} finally {
			// Shuts down even when a key fails, so the scheduler is never left running; the pause
			// or resume stays in the job store.
			s.shutdown();
		}
	}
}
