/*
 * Polls a folder in an S3 bucket and turns the files it finds into queued action states, one for
 * each instruction whose include masks match some of them. The constructor reads and decrypts the
 * connection details and loads the instructions. Then connect must open the S3 pipe before next is
 * called. next refills the queue only when it is empty and exposes the head as the current state.
 * process runs that state's action and then drops it from the queue, whether the action succeeded
 * or not.
 */
package tenx.common.channels.s3;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import tenx.common.channels.ActionState;
import tenx.common.channels.BaseChannel;
import tenx.common.channels.ChannelActionProcessor;
import tenx.common.channels.IAction;
import tenx.common.channels.IChannel;
import tenx.common.channels.TriggerFileGrouper;
import tenx.common.channels.json.ChannelJson;
import tenx.common.expressions.XpnCommonMaps;
import tenx.common.plumblets.S3DataPipe;
import tenx.common.utils.Snippets;
import tenx.common.utils.config.AppConfig;
import tenx.common.utils.crypto.CryptoUtilities;
import tenx.common.utils.logs.Tracer;

public class S3Channel extends BaseChannel{

	private Tracer _t;

	private String _region;

	private String _bucketName;

	private String _accessKey;

	private String _secretkey;

	private String _rootPath;

	private Queue<ActionState> _actionStates;

	private S3DataPipe _s3dp;

	private List<JsonNode> _instructions = null;

	// Files whose action failed in this pass; later polls of the pass leave them out.
	private List<String> _failedFiles = new ArrayList<>();

	public S3Channel(ChannelJson channelJson,
			HashMap<String, Class<? extends IAction>> actionsMap,
			String appName) throws Exception{		
		super(channelJson, actionsMap, appName);
		this._actionStates = new LinkedList<>();
		// The tracer is created before parseConnectionInfo, which logs warnings through it.
		this._t = new Tracer(_appName, "S3Channel", _taskId);
		this._instructions = _channelJson.getInstructions();
		// getInstructions gives null when "instructions" is absent or not an array, and that stops
		// construction here.
		Snippets.ThrowIfNull(_instructions, "Could not find Instructions!");
		parseConnectionInfo();
	}

	private void collectActionContext(
			List<String> files,
			List<JsonNode> instructions) throws Exception {

		// Instructions are tried in order, and each one removes the files it matched from the
		// list. A file that two instructions match therefore goes only to the first, and the list
		// passed in must be mutable.
		for (JsonNode ins : instructions) {

			// Once every file has been claimed, the remaining instructions are not examined.
			if (files.isEmpty()) {
				return;
			}

			JsonNode includeMask = ins.path("includeMask");
			Snippets.ThrowIfNotArrayNode(includeMask,
					"includeMask was missing OR not an array node!");
			JsonNode actionInfo = ins.path("action");

			// getActionInfo
			// getMask
			List<String> masks = new ArrayList<>(includeMask.size());
			for (Iterator<JsonNode> it = includeMask.elements(); it.hasNext();) {
				masks.add(it.next().asText());
			}

			TriggerFileGrouper tfg = new TriggerFileGrouper(_appName);
			List<String> validTriggerFileGroup = tfg
					.newGroup()
					.setFileNames(files)
					.setMask(masks)
					.OldestFirst(false)
					.getTriggerGroup();

			// An instruction whose masks match nothing adds no state.
			if (validTriggerFileGroup == null || validTriggerFileGroup.size() <= 0) { 
				// no trigger files for this action, continue onto the next [if available]
				continue; // Skip remaining
			}

			String actionType = actionInfo.get("type").asText();			   	
			//create new Action State , context and push it to the action states 
			ActionState as = new ActionState(this._channelJson, this._appName);
			// These keys are what S3ActionFactory and S3ActionDownloadFile read. The download
			// action opens its own connection from the credentials placed here.
			as.putState("actionType", actionType)
			.putState("actionInfo", actionInfo)
			.putState("triggerFilePaths", validTriggerFileGroup)
			.putState("bucketName", _bucketName)
			.putState("region", _region)
			.putState("accessKey", _accessKey)
			.putState("secretKey", _secretkey);

			_actionStates.add(as);
			//used files, remove from available file entities.
			files.removeAll(validTriggerFileGroup);
		}//end loop instructions
	}

	@Override
	protected void poll() throws Exception {
		// This needs connect to have set _s3dp. Failed files are removed before grouping, so they
		// never form a new state.
		List<String> files = _s3dp.listFiles(_rootPath);
		files.removeAll(_failedFiles);
		collectActionContext(files, _instructions);
	}

	@Override
	public IChannel connect() throws Exception {
		this._s3dp =  new S3DataPipe(_appName);
		_s3dp.newBucket()
		.setRegion(this._region)
		.setBucketName(this._bucketName)
		.setAccessKey(this._accessKey)
		.setSecretKey(this._secretkey)
		.connect();
		this._connected = true;
		return this;
	}

	@Override
	public boolean next() throws Exception {

		// Only an empty queue triggers a poll. The head is read with peek and not removed, so
		// calling next twice without process returns the same state.
		if (_actionStates.isEmpty()) {
			poll();
			if (_actionStates.isEmpty()) {
				// Signal that there is no data to process in the channel
				return false;
			}

		}
		// fill into context
		_currentActionState = _actionStates.peek();
		return true;
	}

	@Override
	public IChannel process() throws Exception {
		String my_name = "process";
		try{
			_currentActionState.putState("channel-instance-id", _channelJson.getInstanceId());
			IAction action = S3ActionFactory.getAction(_currentActionState, _actionsMap, _appName);
			ChannelActionProcessor actionProcessor = new ChannelActionProcessor(action, _appName);
			actionProcessor.run();
			// The processor holds errors thrown inside the action and returns them here.
			// Rethrowing them sends them to the same catch that handles errors from creating the
			// action.
			Exception exp = actionProcessor.tryGetException();
			if(exp != null )
				throw exp;
		}catch(Exception e){
			// Failures are logged and recorded, not rethrown, so process returns normally to its
			// caller.
			_t.error(my_name, "Caught an error");
			_t.error(my_name, "Error Message: " +e.getMessage());
			_t.error(my_name, e.toString());
			_t.error(my_name, e);
			// Every trigger file of the failed state is excluded from later polls, including files
			// handled before the failure.
			_failedFiles.addAll((List<String>) _currentActionState.getState("triggerFilePaths"));
		}finally{
			_currentActionState =  null;
			// Removal sits in finally so a failed state is dropped, and its files are left out of
			// this pass's later polls instead of being retried forever.
			_actionStates.remove();		
		}
		return this;
	}

	@Override
	public void close() throws Exception {
		String my_name = "close";
		// The close is skipped when connect never ran, since _s3dp is then null.
		if(_s3dp != null){
			_s3dp.close();
		}
		_t.info(my_name, "Channel Closed!");
	}

	@Override
	protected void parseConnectionInfo() throws Exception {
		String my_name = "parseConnectionInfo";

		JsonNode connectionInfo = _channelJson.getConnectionInfo();
		Snippets.ThrowIfMissingNode(connectionInfo, "Could not fine REQUIRED element 'connectionInfo'");

		JsonNode rgNode = connectionInfo.path("region");
		// A missing or non-text region falls back to the application setting
		// common.channels.aws.region.
		if(rgNode.isMissingNode() || !rgNode.isTextual()){
			_t.warn(my_name, "Region is not specified in the channel json !!");
			_t.warn(my_name, "Trying to read system deafult value for region....");
			
			//If region is missing, apply system default value. 
			this._region =  AppConfig.getString("common.channels.aws.region"); //e.g us-east-1.
			_t.debug(my_name, "SYSTEM DEFAULT ==> REGION :" + _region);
		}else{
			this._region =  rgNode.asText();
		}
		// Both key elements are required text, and they are stored decrypted with the properties
		// from CryptoUtilities.getCryptoProperties.
		JsonNode a = connectionInfo.path("accessKey.xkcd");
		Snippets.ThrowIfMissingNode(a, "Required element 'accessKey.xkcd' is missing!");
		Snippets.ThrowIfNotTextualValueNode(a, "accessKey.xkcdis not a textual value!");
		//decrypted the property value
		this._accessKey = CryptoUtilities.decrypt(a.asText(), CryptoUtilities
				.getCryptoProperties());

		//secretkey 
		JsonNode s = connectionInfo.path("secretKey.xkcd");
		Snippets.ThrowIfMissingNode(s, "Required element 'secretKey.xkcd' is missing!");
		Snippets.ThrowIfNotTextualValueNode(s, "secretKey.xkcdis not a textual value!");
		//decrypted the property value
		this._secretkey = CryptoUtilities.decrypt(s.asText(), CryptoUtilities
				.getCryptoProperties());

		//bucketName - connection point 
		JsonNode b = connectionInfo.path("bucketName");
		Snippets.ThrowIfMissingNode(b, "Required element 'bucketName' is missing!");
		Snippets.ThrowIfNotTextualValueNode(b, "bucketNameis not a textual value!");
		this._bucketName = b.asText();

		//rootpath
		JsonNode r = connectionInfo.path("rootPath");
		Snippets.ThrowIfMissingNode(r, "Required element 'rootPath' is missing!");
		Snippets.ThrowIfNotTextualValueNode(r, "rootPathis not a textual value!");
		this._rootPath = r.asText();

		// The raw root path is expanded by _realizeString with the common function and operator
		// maps, and the result is the folder that poll lists.
		this._rootPath = _realizeString.newString()
				.setUnrealizedString(_rootPath)
				.setFunctionMap(XpnCommonMaps.COMMON_DEFAULT_XFN_MAP)
				.setOperatorMap(XpnCommonMaps.COMMON_DEFAULT_XOP_MAP).realize()
				.getRealizedString();
	}
}
