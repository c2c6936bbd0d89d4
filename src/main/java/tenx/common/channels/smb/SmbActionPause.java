/*
 * Pauses one Quartz job named in a JSON trigger file, then renames that file so it is marked as
 * handled. The steps run in order: preAction works out the "paused-" name and stops if that file
 * already exists, doAction reads the job and group ids and pauses the job, and postAction moves
 * the file to the new name. Each step adds an entry to the shared NAck and sets its success flag.
 * On failure it adds an ERROR entry and rethrows.
 */
package tenx.common.channels.smb;

import tenx.common.channels.ActionState;
import tenx.common.channels.NAck;
import tenx.common.json.JobJson;
import tenx.common.quartz.QuartzScheduler;
import tenx.common.utils.file.FileUtilities;
import tenx.common.utils.logs.Tracer;

public class SmbActionPause extends BaseSmbAction {

	/*
	 * Pause Action.
	 * 
	 * What does this action do
	 * 0. takes the first trigger file
	 * 1. verify that the renamed (paused-) file does not exist yet
	 * 2. process json contents of file - basically do a pause
	 * 3. rename the trigger file once the action succeeded
	 * 4. update status with message about action processed
	 * 
	 */
	
	protected Tracer _t;

	private static final String _className = "SmbActionPause";
	private static final String _component = "smb-channels";

	/**
	 * Rename target; null until preAction sets it, then used as the move destination in
	 * postAction.
	 */
	private String _renamedFilePath;

	/**
	 * First path of the trigger group; only this file is read and renamed by this action.
	 */
	protected String _actionFilePath;

	public SmbActionPause(ActionState state, String appName) throws Exception {
		// The calling thread's id becomes the trace task id.
		this(state, appName, String.valueOf(Thread.currentThread().getId()));
	}
	
	public SmbActionPause(ActionState state, String appName, String taskId) throws Exception {
		super(state, appName);

		_t = new Tracer(_appName, _className, taskId);
		// The channel puts "channel-instance-id" into the state before building the action; if it
		// is absent, toString throws NullPointerException and construction fails.
		String channelInstnaceId = _state.getState("channel-instance-id").toString();
		_nAck = new NAck(_triggerFilePaths, channelInstnaceId, _className, _component, _appName);
		
		// An empty trigger group makes get(0) throw IndexOutOfBoundsException.
		_actionFilePath = _triggerFilePaths.get(0);		
	}
	
	@Override
	public SmbActionPause preAction() throws Exception {
		final String my_name = "preAction";
		// Only the file name is renamed, so the target is always the sibling "paused-" file.
		_renamedFilePath = FileUtilities.joinPaths(FileUtilities.getParent(_actionFilePath), FileUtilities.getFilename(_actionFilePath).replace("pause-", "paused-"));
		
		// String.replace rewrites every occurrence, so "pause-job7.json" becomes
		// "paused-job7.json"; a name without "pause-" maps to itself, which normally exists, so
		// the check rejects it.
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
		_t.info(my_name, "PRE ACTION ==> Success!");
		return this;
	}

	@Override
	public SmbActionPause doAction() throws Exception {
		final String my_name = "doAction";
		// The read is outside the try, so an unreadable file propagates without an ERROR entry in
		// the ack.
		final String json = FileUtilities.readFileAsString(_actionFilePath);
		
		try {
			JobJson jb = new JobJson(json, _appName);
			// The Quartz job name is derived from the JSON's job id, and the group comes from the
			// same JSON.
			String[] jobs = new String[] { QuartzScheduler.getJobNameForQueueId(jb.getJobId()) };
				
				
			QuartzScheduler.pauseJobsAndshutdown(jobs, jb.getGroupId());		
			
			_nAck
			.newAction()
			.setKV("sub-action", "PAUSED")
			.setKV("workflow-json", json)
			.setKV("renamed-trigger-file-name", FileUtilities.getFilename(_actionFilePath))
			.setKV("status", "SUCCESS")
			.setKV("status-message", "-")
			.markAsComplete();
			
		} catch (Exception e) {
			// _isActionSuccess stays false here, so postAction will refuse to rename the trigger.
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
	public SmbActionPause postAction() throws Exception {
		final String my_name = "postAction";
		
		try {
			// A trigger whose pause failed keeps its "pause-" name because the move below is
			// skipped.
			if(!_isActionSuccess) {
				throw new IllegalStateException("Please call doAction() successfully before calling postAction()");
			}
			//rename pause trigger to now be paused-TriggerFileName
			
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
