/*
 * Adds a Quartz job described in a JSON trigger file, together with ring settings from the
 * channel's instruction, then renames the file with a "scheduled-" name. preAction checks the
 * target name is free, doAction schedules the job and calls shutDownScheduler, and postAction
 * moves the file. Each step requires the one before it to have succeeded. Each step records its
 * result in the shared NAck. On failure it records an ERROR entry and rethrows.
 */
package tenx.common.channels.smb;

import java.util.HashMap;

import tenx.common.channels.ActionState;
import tenx.common.channels.NAck;
import tenx.common.json.JobJson;
import tenx.common.quartz.QuartzScheduler;
import tenx.common.ring.common.RingProperty;
import tenx.common.utils.file.FileUtilities;
import tenx.common.utils.logs.Tracer;

public class SmbActionSchedule extends BaseSmbAction {

	/*
	 * Schedule Action.
	 * 
	 * What does this action do
	 * 0. takes the first trigger file
	 * 1. verify that the renamed (scheduled-) file does not exist yet
	 * 2. process json contents of file - basically schedule job to quartz
	 * 3. rename the trigger file once the action succeeded
	 * 4. update status with message about action processed
	 * 
	 */
	
	private static final String _className = "SmbActionSchedule";
	private static final String _component = "smb-channels";

	protected Tracer _t;

	/**
	 * Move destination worked out in preAction and used in postAction; null before preAction runs.
	 */
	private String _renamedFilePath;

	/**
	 * First trigger path; this action reads and renames only this one.
	 */
	protected String _actionFilePath;

	public SmbActionSchedule(ActionState state, String appName) throws Exception {
		this(state, appName, String.valueOf(Thread.currentThread().getId()));
	}

	public SmbActionSchedule(ActionState state, String appName, String taskId) throws Exception {
		super(state, appName);

		_t = new Tracer(_appName, _className, taskId);
		// "channel-instance-id" is put into the state by the channel before the action is built;
		// if it is missing, toString throws NullPointerException.
		String channelInstnaceId = _state.getState("channel-instance-id").toString();
		_nAck = new NAck(_triggerFilePaths, channelInstnaceId, _className, _component, _appName);

		// An empty trigger list makes this throw IndexOutOfBoundsException.
		_actionFilePath = _triggerFilePaths.get(0);
	}

	@Override
	public SmbActionSchedule preAction() throws Exception {
		final String my_name = "preAction";
		// Only the file name is rewritten; a folder name holding that text keeps it.
		_renamedFilePath = FileUtilities.joinPaths(FileUtilities.getParent(_actionFilePath), FileUtilities.getFilename(_actionFilePath).replace("schedule-", "scheduled-"));

		// Example: "schedule-daily.json" maps to "scheduled-daily.json". A name without
		// "schedule-" maps to itself, which normally exists, so it is rejected here.
		if (FileUtilities.isPathReadable(_renamedFilePath)) {
			final String errorMsg = "'"+_renamedFilePath+"' already exists! Will not be able to process '"+_actionFilePath+"'";

			_nAck
			.newAction()
			.setKV("sub-action", my_name)			
			.setKV("status", "ERROR")
			.setKV("error-message", errorMsg)
			.markAsComplete();

			throw new IllegalArgumentException(errorMsg);
		}

		_isPreActionSuccess = true;
		_t.info(my_name, "PRE ACTION ==> Success!");
		return this;
	}

	@Override
	public SmbActionSchedule doAction() throws Exception {
		final String my_name = "doAction";

		// The target name from preAction must exist before a job is scheduled, so a clash is found
		// before Quartz is touched.
		if(!_isPreActionSuccess) {
			throw new IllegalStateException("Please call preAction() successfully before calling this doAction()!");
		}

		// This read is outside the try, so its failure propagates without an ERROR ack entry.
		String json = FileUtilities.readFileAsString(_actionFilePath);

		try {
			// Per-job data passed to ScheduleJob. The ring values come from the instruction's
			// "ringId" and "ring-backlog-writer" entries, which the channel copied into the state.
			// A missing value throws NullPointerException in toString, and the catch records it as
			// ERROR.
			HashMap<String,String> additionalJobData = new HashMap<String,String>();
			
			//these are the ring overrides for this instance of channel
			additionalJobData.put(RingProperty.COMMON_RING_MASTER_BACKLOG_WRITER, _state.getState("ring-backlog-writer").toString());
			additionalJobData.put(RingProperty.COMMON_RING_ID, _state.getState("ringId").toString());					
			
			JobJson job_json = new JobJson(json, _appName);
			
			// shutDownScheduler is reached only when ScheduleJob returns normally.
			QuartzScheduler.ScheduleJob(job_json, additionalJobData);
			QuartzScheduler.shutDownScheduler();
			
			_nAck
			.newAction()
			.setKV("sub-action", "SCHEDULED")
			.setKV("workflow-json", json)
			.setKV("renamed-trigger-file-name", FileUtilities.getFilename(_actionFilePath))
			.setKV("status", "SUCCESS")
			.setKV("status-message", "-")
			.markAsComplete();

		} catch (Exception e) {
			// The success flag stays false after this, so postAction will not rename the file.
			_nAck
			.newAction()
			.setKV("sub-action", my_name)			
			.setKV("status", "ERROR")
			.setKV("status-message", e.getMessage())
			.markAsComplete();

			throw e;
		}

		_isActionSuccess = true;
		_t.info(my_name, "ACTION ==> Success!");
		return this;
	}

	@Override
	public SmbActionSchedule postAction() throws Exception {
		final String my_name = "postAction";

		try {
			// Guarantees the file is renamed only after the job was scheduled; a failed trigger
			// keeps its "schedule-" name.
			if(!_isActionSuccess) {
				throw new IllegalStateException("Please call doAction() successfully before calling postAction()");
			}

			// Moves the trigger to the name checked in preAction.
			FileUtilities.moveFile(_actionFilePath, _renamedFilePath);

			_nAck
			.newAction()
			.setKV("sub-action", "RENAME")
			.setKV("renamed-trigger-file-name", FileUtilities.getFilename(_renamedFilePath))
			.setKV("status", "SUCCESS")
			.setKV("status-message", "-")
			.markAsComplete();			

			_t.info(my_name, _nAck.tryGetAckJson());

			_isPostActionSuccess = true;

		} catch(Exception e) {
			_nAck
			.newAction()
			.setKV("sub-action", my_name)			
			.setKV("status", "ERROR")
			.setKV("status-message", e.getMessage())
			.markAsComplete();

			throw e;
		}

		_t.info(my_name, "POST ACTION ==> Success!");
		return this;	
	}

}
