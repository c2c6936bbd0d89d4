/*
 * Resumes one Quartz job named in a JSON trigger file, then renames the file with a "resumed-"
 * name. preAction, doAction and postAction must run in that order, and each step checks the flag
 * set by the one before it. The rename target computed in preAction is reused by postAction. Every
 * step adds an entry to the shared NAck; on failure it adds an ERROR entry and rethrows, which
 * leaves the later flags false.
 */
package tenx.common.channels.smb;

import tenx.common.channels.ActionState;
import tenx.common.channels.NAck;
import tenx.common.json.JobJson;
import tenx.common.quartz.QuartzScheduler;
import tenx.common.utils.file.FileUtilities;
import tenx.common.utils.logs.Tracer;

public class SmbActionResume extends BaseSmbAction {

	/*
	 * Resume Action.
	 * 
	 * What does this action do
	 * 0. takes the first trigger file
	 * 1. verify that the renamed (resumed-) file does not exist yet
	 * 2. process json contents of file - basically do a resume
	 * 3. rename the trigger file once the action succeeded
	 * 4. update status with message about action processed
	 * 
	 */
	
	private static final String _className = "SmbActionResume";
	private static final String _component = "smb-channels";

	protected Tracer _t;

	/**
	 * Set by preAction and used by postAction as the move target; null before preAction.
	 */
	private String _renamedFilePath;

	/**
	 * Only the first trigger path is handled; any other paths in the group are not read or moved
	 * here.
	 */
	protected String _actionFilePath;

	public SmbActionResume(ActionState state, String appName) throws Exception {
		// Defaults the trace task id to the current thread's id.
		this(state, appName, String.valueOf(Thread.currentThread().getId()));
	}
	
	public SmbActionResume(ActionState state, String appName, String taskId) throws Exception {
		super(state, appName);

		_t = new Tracer(_appName, _className, taskId);
		// Relies on the channel having stored "channel-instance-id" in the state; a missing value
		// throws NullPointerException on toString.
		String channelInstnaceId = _state.getState("channel-instance-id").toString();
		_nAck = new NAck(_triggerFilePaths, channelInstnaceId, _className, _component, _appName);
		
		// Throws IndexOutOfBoundsException when the trigger group is empty.
		_actionFilePath = _triggerFilePaths.get(0);		
	}
	
	@Override
	public SmbActionResume preAction() throws Exception {
		final String my_name = "preAction";
		// Only the file name is renamed; a folder holding "resume-" keeps its name.
		_renamedFilePath = FileUtilities.joinPaths(FileUtilities.getParent(_actionFilePath), FileUtilities.getFilename(_actionFilePath).replace("resume-", "resumed-"));
		
		// Example: "resume-job7.json" gives "resumed-job7.json". If the name lacks "resume-", the
		// target equals the trigger itself, which normally exists, so this check fails.
		if (FileUtilities.isPathReadable(_renamedFilePath)) {
			String errorMsg = "'"+_renamedFilePath+"' already exists! Will not be able to process '"+_actionFilePath+"'";
			
			_nAck
			.newAction()
			.setKV("sub-action", my_name)			
			.setKV("status", "ERROR")
			.setKV("error-message", errorMsg)
			.markAsComplete();

			throw new IllegalArgumentException(errorMsg);
		}
		
		_isPreActionSuccess = true;
		
		_t.info(my_name, "PRE ACTION ==>  Success!");
		return this;
	}

	@Override
	public SmbActionResume doAction() throws Exception {
		final String my_name = "doAction";
		
		// Without a successful preAction, _renamedFilePath would still be null when postAction
		// moves the file.
		if(!_isPreActionSuccess) {
			throw new IllegalStateException("Please call preAction() successfully before calling postAction()");
		}
		
		// Read failures happen before the try and propagate with no ERROR entry in the ack.
		final String json = FileUtilities.readFileAsString(_actionFilePath);
		
		try {
			JobJson jb = new JobJson(json, _appName);
			String[] jobs = new String[] { QuartzScheduler.getJobNameForQueueId(jb.getJobId())};
			// A one-element array: the job name derived from the job id, resumed within the group
			// given in the same JSON.
			QuartzScheduler.resumeJobsAndShutdown(jobs, jb.getGroupId());
				
			_nAck
			.newAction()
			.setKV("sub-action", "RESUMED")
			.setKV("workflow-json", json)
			.setKV("renamed-trigger-file-name", FileUtilities.getFilename(_actionFilePath))
			.setKV("status", "SUCCESS")
			.setKV("status-message", "-")
			.markAsComplete();
			
		} catch (Exception e) {
			// Leaves _isActionSuccess false, so postAction rejects the rename afterwards.
			_nAck
			.newAction()
			.setKV("sub-action", my_name)			
			.setKV("status", "ERROR")
			.setKV("status-message", e.getMessage())
			.markAsComplete();
			
			throw e;
		}

		_isActionSuccess = true;
		
		_t.info(my_name, "ACTION ==>  Success!");
		return this;
	}

	@Override
	public SmbActionResume postAction() throws Exception {
		final String my_name = "postAction";
		
		try {
			// The trigger is moved only after a successful resume; otherwise it keeps its
			// "resume-" name.
			if(!_isActionSuccess) {
				throw new IllegalStateException("Please call doAction() successfully before calling postAction()");
			}

			FileUtilities.moveFile(_actionFilePath, _renamedFilePath);
			_nAck
			.newAction()
			.setKV("sub-action", "RENAME")
			.setKV("renamed-trigger-file-name", FileUtilities.getFilename(_renamedFilePath))
			.setKV("status", "SUCCESS")
			.setKV("status-message", "-")
			.markAsComplete();
			
			// Logs the ack built up by all three steps.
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
		
		_t.info(my_name, "POST ACTION ==>  Success!");
		return this;	
	}

}
