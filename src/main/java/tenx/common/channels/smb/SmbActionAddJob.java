package tenx.common.channels.smb;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.exception.ExceptionUtils;

import tenx.common.channels.ActionState;
import tenx.common.channels.NAck;
import tenx.common.json.JobJson;
import tenx.common.ring.client.RingClientUtils;
import tenx.common.ring.common.RingBC;
import tenx.common.utils.Snippets;
import tenx.common.utils.advanced.string.StringRealizer;
import tenx.common.utils.file.FileUtilities;
import tenx.common.utils.logs.Tracer;

/**
 * Builds a job from a template file next to the trigger files, renames every trigger file with a
 * new instance id, and submits the job to the ring.
 */
public class SmbActionAddJob extends BaseSmbAction{

	private Tracer _t;
	private static final String _className = "SmbActionAddJob";
	private static final String _component = "smb-channel";
	private String _instanceId;
	private List<String> _renamedFilePaths;
	private JsonNode _additionalInfo;
	private ObjectMapper _mapper;
	private List<String> _actionFilePaths;

	public SmbActionAddJob(ActionState state,String appName) throws Exception{
		this(state,appName,String.valueOf(Thread.currentThread().getId()));
	}

	/**
	 * All trigger files are taken as one group. _actionFilePaths is the same list object as
	 * _triggerFilePaths.
	 */
	public SmbActionAddJob(ActionState context,String appName,String taskId) throws Exception{
		super(context,appName);
		_t = new Tracer(_appName,_className,taskId);
		String channelInstnaceId = _state.getState("channel-instance-id").toString();
		_nAck = new NAck(_triggerFilePaths,channelInstnaceId,_className,_component,_appName);
		_mapper = new ObjectMapper();
		_additionalInfo = _mapper.createObjectNode();
		_actionFilePaths = _triggerFilePaths;
	}
	/**
	 * 1. creates an instance id for this action
	 * 2. builds the renamed trigger file paths and fails if any of them already exists
	 * 3. reads additional.info next to the trigger files, if any
	 */
	@Override
	public SmbActionAddJob preAction() throws Exception {
		// Nothing on disk changes here. The renamed names are only computed and checked for
		// clashes.
		final String my_name = "preAction";
		try{
			//create an instance id for this action ==> possibly the parent for the actions spawned off
			//from this action
			_instanceId = UUID.randomUUID().toString();
			// _renamedFilePaths is kept index-aligned with _actionFilePaths, which doAction relies
			// on.
			_renamedFilePaths = new ArrayList<String>();

			// A single file becomes zk-backlog-<id>.<ext>. With several files an index is added,
			// giving for example zk-backlog-<id>_0.txt and zk-backlog-<id>_1.csv.
			if(_actionFilePaths.size()==1){		
				//create file path with new file name
				//for a single file we drop the number

				//set the newly created instance id , so that triggers can be tracked to their instance
				//and thus it becomes easier to group actions using an instance id if need be .. 
				String renamedFilePath = FileUtilities.joinPaths(FileUtilities.getParent(_actionFilePaths.get(0)),"zk-backlog-"+_instanceId +"."+ FileUtilities.getFileExtension(_actionFilePaths.get(0)));
				//check to see it this name already exists
				if(FileUtilities.isPathReadable(renamedFilePath)){
					//throw an error
					throw new IllegalArgumentException("'"+renamedFilePath + "' already exists! Will not be able to process '"+_actionFilePaths + "'");
				}
				_renamedFilePaths.add(renamedFilePath);
			}else{
				//we add the _action for muliple files here, so the convention is to add number
				int i = 0; //number
				// A clash on any one file fails the whole group before anything is renamed.
				for(String actionFilePath: _actionFilePaths){
					//create file path with new file name
					String renamedFilePath = FileUtilities.joinPaths(FileUtilities.getParent(actionFilePath),"zk-backlog-"+_instanceId +"_" + i +"."+ FileUtilities.getFileExtension(actionFilePath));
					//check to see it this name already exists
					if(FileUtilities.isPathReadable(renamedFilePath)){
						//throw an error
						throw new IllegalArgumentException("'"+renamedFilePath + "' already exists! Will not be able to process '"+_actionFilePaths + "'");
					}
					_renamedFilePaths.add(renamedFilePath);
					i++;
				}
			}
			//check for additional info , which lie in the same path as the action file
			//get the current directory
			String currentDir = FileUtilities.getParent(_actionFilePaths.get(0));
			// additional.info is looked up only next to the first trigger file.
			String additionalInfoFilePath = Paths.get(currentDir,"additional.info").toAbsolutePath().toString();
			//check to see if readable
			if(FileUtilities.isPathReadable(additionalInfoFilePath)){
				String additionalInfo = FileUtilities.readFileAsString(additionalInfoFilePath);
				//parse it as json
				_additionalInfo = _mapper.readTree(additionalInfo);
			}
			//pre action is a success
			_isPreActionSuccess = true;
		}catch(Exception e){
			_nAck.newAction().setKV("sub-action",my_name)
			.setKV("status","ERROR")
			.setKV("error-message",ExceptionUtils.getStackTrace(e))
			.markAsComplete();
			throw e;
		}

		_t.info(my_name, "PRE ACTION ==> Success!");
		return this;
	}

	/**
	 * 1. Replace the additional info , if any
	 * 2. Replace the trigger file paths in additionalInfo
	 * 3. Rename the trigger files 
	 * 4. submit the job to the ring
	 * 5. if action fails , rename back the trigger files
	 * 
	 */
	@Override
	public SmbActionAddJob doAction() throws Exception {
		// Each trigger file is renamed while the job is being built. If a later step fails before
		// submission, the block below moves them back.
		final String my_name = "doAction";
		try{

			if(!_isPreActionSuccess){
				throw new  IllegalStateException("Please call preAction() successfully before calling this doAction()!");   
			}
			//first we get the current directory
			String currentDir = FileUtilities.getParent(_actionFilePaths.get(0));  
			//use the currentDirectory as the base and use the template name provided from the config to read the file
			JsonNode templateNode = ((JsonNode)_state.getState("actionInfo")).path("template");
			//check for empty node
			if(templateNode.isMissingNode() || Snippets.IsStringNullOrEmpty(templateNode.asText())){
				throw new IllegalArgumentException("REQUIRED field 'template' was missing or empty!");
			}

			String templateJsonFilePath = FileUtilities.joinPaths(currentDir,templateNode.asText());
			//check to see if the file exists
			if(!FileUtilities.isPathReadable(templateJsonFilePath)){
				throw new IllegalStateException("Template file does not exists! "+ templateJsonFilePath);
			}
			//validate the file path
			Snippets.ThrowIfNotValidFilePath(templateJsonFilePath);
			String fileContent = FileUtilities.readFileAsString(templateJsonFilePath);

			JsonNode jobJson = _mapper.readTree(fileContent);
			// Entries from additional.info are stored as text and overwrite same-named keys in the
			// template. When the template has no additionalInfo, the parsed node is attached as it
			// is.
			JsonNode aInfo = jobJson.path("additionalInfo");
			if(!aInfo.isMissingNode()){
				//we add the additional info to root node
				Iterator<Map.Entry<String,JsonNode>> adInfoItems = _additionalInfo.fields();
				while(adInfoItems.hasNext()){
					Map.Entry<String,JsonNode> cItem = adInfoItems.next();
					((ObjectNode) aInfo).put(cItem.getKey(),cItem.getValue().asText());
				}
				//now add it back to root
				((ObjectNode) jobJson).replace("additionalInfo", aInfo);
			}else{
				((ObjectNode) jobJson).set("additionalInfo", _additionalInfo);
			}

			//******************************************************************************
			//create system defined variables, if any
			//******************************************************************************
			//also pull the meta data from the file path
			//collect the file meta data as well
			JsonNode aTrgInfo = jobJson.path("additionalInfo");
			// Set once the job is in the ring; from then on the trigger files keep their new names.
			boolean submitted = false;
			// The trigger files are renamed inside this block, so a failure anywhere in it moves them back.
			try{
				//we add this information to the action file
				for(int i = 0; i < _actionFilePaths.size(); i++){
					((ObjectNode) aTrgInfo).put(StringRealizer.normalizeAffixes("TRIGGER_FILE_NAME_"+i,"###"),FileUtilities.getFilename(_actionFilePaths.get(i)));        
					((ObjectNode) aTrgInfo).put(StringRealizer.normalizeAffixes("RENAMED_TRIGGER_FILE_NAME_"+i,"###"),FileUtilities.getFilename(_renamedFilePaths.get(i)));
					((ObjectNode) aTrgInfo).put(StringRealizer.normalizeAffixes("RENAMED_TRIGGER_FULL_PATH_"+i,"###"),FileUtilities.separatorsToUnix(_renamedFilePaths.get(i)));        
					((ObjectNode) aTrgInfo).put(StringRealizer.normalizeAffixes("TRIGGER_FILE_BASE_NAME_"+i,"###"),FileUtilities.getBaseName(_actionFilePaths.get(i)));
					((ObjectNode) aTrgInfo).put(StringRealizer.normalizeAffixes("TRIGGER_FILE_EXTENSION_"+i,"###"),FileUtilities.getFileExtension(_actionFilePaths.get(i)));
					//Rename the trigger files using the new instance id as the base, for tracking purposes
					FileUtilities.moveFile(_actionFilePaths.get(i),_renamedFilePaths.get(i));        
				}
				((ObjectNode) aTrgInfo).put(StringRealizer.normalizeAffixes("TRIGGER_PARENT_PATH","###"),FileUtilities.separatorsToUnix(currentDir));
				//now add it back
				((ObjectNode) jobJson).replace("additionalInfo",aTrgInfo);

				//create a JobJson object and set the template here , this will be used for this action as well as
				//creating an additional instance
				JobJson job = new JobJson(jobJson.toString(),_appName);
				// The first JobJson carries this action's instance id, which also appears in the
				// renamed file names.
				job.setInstanceId(_instanceId);

				JsonNode tempQueue = job.asObject();
				//********************************************************
				//create one more instance to launch the queue , with a proper
				//instance id , to aid in tracking and monitoring
				//********************************************************
				//create queue instance with new instance id
				job = new JobJson(tempQueue.toString(),_appName);
				//generate instance id which will represent actions or job for the _action taken above
				//trigger file
				job.setInstanceId();
				// The submitted job is a copy of that job with a freshly generated instance id, so the
				// backlog id differs from the id in the file names.
				//write the queue or job out to the queue		
				RingBC bc = new RingBC("BasicActionLaunchQueue",_appName);
				//pull ring backlog-writer type the state
				String wtrType = _state.getState("ring-backlog-writer").toString();
				//pull ring id from the state
				String ringId = _state.getState("ringId").toString();

				// The submission happens before the backlog record. If recording fails, the job is
				// already submitted and the files keep their new names.
				RingClientUtils.submitJob(job,ringId,wtrType,_appName);
				submitted = true;

				bc.addBacklog(job.getInstanceId(),job.asText());
				_nAck.newAction().setKV("sub-action","ADDED TO BACKLOG - QUEUE")
				.setKV("template-json",job.asText())
				.setKV("status","SUCCESS")
				.setKV("status-message","-")
				.markAsComplete();        
				//******************************
				//ACTION TAKEN SUCCESSFULLY
				//if we have reached this point , then action was taken successfully
				//******************************

				_isActionSuccess = true;
			}catch (Exception e){
				//rename it back to original, unless the job was submitted
				for(int i = 0; !submitted && i < _actionFilePaths.size(); i++){
					// Moves back the files renamed so far, in index order. A move that fails is
					// added to the error and does not stop the others.
					try{
						if(FileUtilities.isPathReadable(_renamedFilePaths.get(i)))
							FileUtilities.moveFile(_renamedFilePaths.get(i),_actionFilePaths.get(i));        
					}catch(Exception me){
						e.addSuppressed(me);
					}
				}
				throw e;
			}

		}catch (Exception e) {
			//print out the stack trace
			e.printStackTrace();
			_nAck.newAction().setKV("sub-action",my_name)
			.setKV("status","ERROR")
			.setKV("status-message",e.getMessage())
			.markAsComplete();
			throw e;
		}

		_t.info(my_name, "ACTION ==> Success!");
		return this;
	}

	/**
	 * Renaming already happened in doAction, so this only sets the flag.
	 */
	@Override
	public SmbActionAddJob postAction() throws Exception {
		_t.info("postAction", "POST ACTION ==> Success!");
		//we do nothing here with respect to renaming the trigger files
		//we did those changes in the doAction()
		_isPostActionSuccess = true;
		return this;
	}

}
