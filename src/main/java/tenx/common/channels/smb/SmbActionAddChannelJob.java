package tenx.common.channels.smb;

import org.apache.commons.lang3.exception.ExceptionUtils;

import tenx.common.channels.ActionState;
import tenx.common.channels.NAck;
import tenx.common.channels.json.ChannelJson;
import tenx.common.json.JobJson;
import tenx.common.ring.client.BacklogWriterFactory;
import tenx.common.ring.client.IBacklogWriter;
import tenx.common.ring.common.BacklogItemPriority;
import tenx.common.ring.common.RingBC;
import tenx.common.utils.file.FileUtilities;
import tenx.common.utils.logs.Tracer;

/**
 * Queues one channel job read from the first trigger file. Only index 0 is used, and any other
 * trigger files are ignored.
 */
public class SmbActionAddChannelJob extends BaseSmbAction{

	private Tracer _t;
	private static final String _className      = "SmbActionAddJob";
	private static final String _component      = "smb-channel";
	private String _renamedFilePath;
	private String _actionFilePath;

	/**
	 * Uses the current thread id as the task id for tracing.
	 */
	public SmbActionAddChannelJob(ActionState state,String appName) throws Exception{
		this(state,appName,String.valueOf(Thread.currentThread().getId()));
	}

	public SmbActionAddChannelJob(ActionState context,String appName,String taskId) throws Exception{
		super(context,appName);
		_t = new Tracer(_appName,_className,taskId);
		String channelInstnaceId = _state.getState("channel-instance-id").toString();
		_nAck = new NAck(_triggerFilePaths,channelInstnaceId,_className,_component,_appName);
		// Always the first trigger path, since the base class guarantees the list is not empty.
		_actionFilePath = _triggerFilePaths.get(0);
	}
	/**
	 * Builds the renamed path of the action file and fails if that path already exists.
	 */
	@Override
	public SmbActionAddChannelJob preAction() throws Exception {
		final String my_name = "preAction";
		try{
			//create file path with new file name
			String fileName = FileUtilities.getFilename(_actionFilePath);
			//rename action information file
			_renamedFilePath = FileUtilities.joinPaths(FileUtilities.getParent(_actionFilePath),"zk-c-backlog-"+FileUtilities.getBaseName(fileName)+"."+ FileUtilities.getFileExtension(_actionFilePath));
			//check to see it this name already exists
			if(FileUtilities.isPathReadable(_renamedFilePath)){
				//throw an error
				String errorMsg = "'" +_renamedFilePath+ "' already exists! Will not be able to process '"+_actionFilePath+ "'";
				// The error is acknowledged here and acknowledged again by the outer catch, so
				// this case produces two ERROR entries.
				_nAck.newAction().setKV("sub-action",my_name)
				.setKV("status","ERROR")
				.setKV("error-message",errorMsg)
				.markAsComplete();
				throw new IllegalArgumentException(errorMsg);
			}
			_isPreActionSuccess = true;
			// Records the single file this action handles back into the shared state.
			_state.putState("triggerFilePath",_actionFilePath);
			_t.info(my_name,"PRE ACTION ==>  Scussess!");
		}catch(Exception e){
			_nAck.newAction().setKV("sub-action",my_name)
			.setKV("status","ERROR")
			.setKV("error-message",ExceptionUtils.getStackTrace(e))
			.markAsComplete();
			throw e;
		}
		return this;
	}

	/**
	 * 1. Read the action file as a channel job
	 * 2. Write the job to the ring backlog
	 * 3. if action fails , move the renamed file back to the action file
	 */
	@Override
	public SmbActionAddChannelJob doAction() throws Exception {
		// Order of work: parse the file, assign an instance id, write to the backlog, record it,
		// then acknowledge. Nothing is renamed here; the file is renamed to the zk-c-backlog name
		// in postAction.
		final String my_name = "doAction";
		try{

			// _renamedFilePath is set only by preAction(), so this guard keeps the rollback move
			// below from running with a null path.
			if(!_isPreActionSuccess){
				throw new IllegalStateException("Please call preAction() successfully before calling this doAction()!");   
			}	
			//read the action file as string
			String json = FileUtilities.readFileAsString(_actionFilePath);
			//deserialize it as json
			JobJson job = new ChannelJson(json,_appName);
			//check and make sure the instance id is set
			job.setInstanceId();

			//Create a backlog , to aid in tracking and monitoring
			try{
				//create ring bc
				RingBC bc = new RingBC("BasicActionAddChannel",_appName);
				//pull the writer type from state
				String wtrType = _state.getState("ring-backlog-writer").toString();
				//pull ring id from the state
				String ringId = _state.getState("ringId").toString();
				// The writer type and ring id come from the state, and a missing key throws a
				// NullPointerException on toString().
				IBacklogWriter wtr = BacklogWriterFactory.get(wtrType,_appName);

				//get the priority out of the job
				BacklogItemPriority priority = BacklogItemPriority.getEnumFromString(job.getPriority());
				//write it to backlog
				wtr.newWrite()
				.setRingId(ringId)
				.setPriority(priority)
				.setBacklogId(job.getInstanceId())
				.setJobData(job.asText())
				.setAttributeInfo(job.getAttributesInfo())
				.write();

				// The backlog write happens before this call, so if this call fails the job is
				// already queued.
				bc.addBacklog(job.getInstanceId(),job.asText());

				_nAck.newAction().setKV("sub-action","ADDED TO BACKLOG - QUEUE")
				.setKV("template-json",job.asText())
				.setKV("status","SUCCESS")
				.setKV("status-message","-")
				.markAsComplete();	
				//set the flag..
				_isActionSuccess = true;
			}catch (Exception e){
				// Runs on any failure in the backlog block and moves the renamed path back to the
				// action path, if it exists. At this stage only the action file exists, because the
				// rename is done later in postAction, so the original error is what is thrown.
				if(FileUtilities.isPathReadable(_renamedFilePath))
					FileUtilities.moveFile(_renamedFilePath,_actionFilePath);
				throw e;
			}

		}catch (Exception e) {
			//print out the stack trace
			e.printStackTrace();
			_nAck.newAction().setKV("sub-action",my_name)
			.setKV("status","ERROR")
			.setKV("status-message",ExceptionUtils.getStackTrace(e))
			.markAsComplete();
			throw e;
		}

		_t.info(my_name,"ACTION ==> Success!");
		return this;
	}

	@Override
	public SmbActionAddChannelJob postAction() throws Exception {
		_t.info("postAction","POST ACTION ==> Success!");
		// This rename marks the file as processed. The zk-c-backlog-* ignore mask keeps it from
		// triggering again.
		FileUtilities.moveFile(_actionFilePath,_renamedFilePath);
		_isPostActionSuccess = true;
		return this;
	}

}
