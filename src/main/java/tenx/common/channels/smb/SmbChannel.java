package tenx.common.channels.smb;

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
import tenx.common.utils.Snippets;
import tenx.common.utils.file.FileUtilities;
import tenx.common.utils.logs.Tracer;

public class SmbChannel extends BaseChannel {

	/*
	 * SmbChannel takes the actions specified in the _channelJson and crawls 
	 * the given folders and queues them as Actions. 
	 */
	
	private String _rootPath;
	private boolean _recursive;
	private Queue<ActionState> _actionStates; 
	// Trigger files whose action failed in this pass; later crawls of the pass leave them out.
	private List<String> _failedFiles = new ArrayList<String>();
	private Tracer _t;
	
	public SmbChannel(ChannelJson cJson, HashMap<String, Class<? extends IAction>> actionsMap, String appName) throws Exception {
		super(cJson, actionsMap, appName);
		_actionStates = new LinkedList<ActionState>();
		_t = new Tracer(_appName, "SMBChannel", _taskId);
		parseConnectionInfo();	
	}

	/**
	 * Instructions are tried in order, and each one claims the files it matches; a file claimed
	 * earlier is never offered to a later instruction in the same folder.
	 */
	private void collectActionContexts(List<String> files, ArrayList<JsonNode> instructions) throws Exception {
		
		for(JsonNode ins : instructions) {
			// Once every file has been claimed there is nothing left to match, so the remaining
			// instructions are skipped.
			if(files.isEmpty()) {
				break;
			}
			
			// FYI we can pass essentially anything in the "action" element of instruction and it will get serialized into actionInfo JsonNode
			final JsonNode includeMask = ins.path("includeMask");
			Snippets.ThrowIfNotArrayNode(includeMask, "includeMask was missing OR not an array node!");
                                    
                                    // get() returns null for an absent key, unlike path(); the
                                    // check after it is what rejects a missing ringId.
                                    JsonNode rNode = ins.get("ringId");
                        Snippets.ThrowIfNotTextualValueNode(rNode, "ringIdwas missing or not textual !");
                        String ringId = rNode.asText();
                        
                        rNode = ins.get("ring-backlog-writer");
                        Snippets.ThrowIfNotTextualValueNode(rNode, "ring-backlog-writerwas missing or not textual !");
                        String ringWtrType = rNode.asText();
                                    
                        JsonNode actionInfo = ins.path("action"); // we don't process this here just pass it to action factory                        
                                    
                        //Now crawl files and match the content                        
                        List<String> masks = new ArrayList<String>(includeMask.size());
                        Iterator<JsonNode> it = includeMask.elements();
                                    
                        while(it.hasNext()) {
                        	masks.add(it.next().asText());
                        }
                                    
                        TriggerFileGrouper tfg = new TriggerFileGrouper(_appName);                        
                        List<String> validTriggerFileGroup = tfg
                        										.newGroup()
                        										.setFileNames(files)
                        										.setMask(masks)
                        										.getTriggerGroup();
                                    
						// when we match a mask pattern
                        if(validTriggerFileGroup!=null && validTriggerFileGroup.size() > 0) {
                        	// This is read only when a group matches; a missing action or type
                        	// then fails with a NullPointerException, since get returns null.
                        	String actionType = actionInfo.get("type").asText();
                        	
                        	ActionState as = new ActionState(_channelJson, _appName);               	  
                        	
                        	as
                        	.putState("actionType", actionType)						// string
                        	.putState("actionInfo", actionInfo)						// json node containing raw info about action file  
                        	.putState("triggerFilePaths", validTriggerFileGroup)	// list of file paths
                        	.putState("ringId", ringId)								// string
                        	.putState("ring-backlog-writer", ringWtrType);			// string
                        	
                        	_actionStates.add(as);
                        	
                        	// The matched files are removed from the caller's list, and that
                        	// removal is what stops a later instruction from queuing the same file
                        	// again.
                        	files.removeAll(validTriggerFileGroup);
                        }
		}
	}
	
	/*
	 * Crawls the directory and finds any matching files that match the patterns
	 * defined in the folder's instructions
	 */
	private void crawl(String directory, boolean recursive) throws Exception {
		final String my_name = "crawl";
		
		NFolder f = new NFolder(directory, _appName);

		// list of remaining files after applying ignore masks
		List<String> remainingFiles = f.tryGetAllFiles();
		remainingFiles.removeAll(_failedFiles);

		// A bad ignore mask is logged and skipped, so the crawl still goes ahead with whatever
		// files are left.
		for(final String ignoreMask : f.tryGetIgnorMaskList()) {
			try {
				FileUtilities.splitFilesListRegex(remainingFiles, ignoreMask);
			} catch(Exception e) {
				_t.error(my_name, e);
			}
		}

		collectActionContexts(remainingFiles, f.tryGetInstructions());
        
		// see if we are recursing down a dir tree		
		if(recursive) {
			for(String dir : f.tryGetSubDirectories()) {
				// Subfolders are crawled depth first, after the current folder, so a parent's
				// actions queue ahead of its children's.
				crawl(dir, recursive);
			}
		}
	}
	
	@Override
	protected void poll() throws Exception {
		crawl(_rootPath, _recursive);
	}

	@Override
	public IChannel connect() throws Exception {
		if (!FileUtilities.isPathReadable(_rootPath)) {
			throw new IllegalArgumentException(_rootPath +" was not accessible!");
		}
		
		return this;
	}
	
	@Override
	public boolean next() throws Exception {
		// The folders are polled again only once the queue is empty, and next() returns false only
		// if a fresh crawl also finds nothing.
		if(_actionStates.isEmpty()) {
			poll();
			if(_actionStates.isEmpty()) {
				return false;
			}
		}
		
		// peek leaves the state in the queue; process() removes it in its finally block.
		_currentActionState = _actionStates.peek();
		return true;
	}

	@Override
	public IChannel process() {
		final String my_name = "process";
		
		try {
			// Each action's constructor reads this key, so it has to be set before the factory
			// builds the action.
			_currentActionState.putState("channel-instance-id", _channelJson.getInstanceId());
			
			IAction action = SmbActionFactory.getAction(_currentActionState, _actionsMap, _appName);
			
			
			ChannelActionProcessor actionProcessor = new ChannelActionProcessor(action, _appName);
			actionProcessor.run();
			Exception exp = actionProcessor.tryGetException();
			
			if(exp!=null) {
				throw exp;
			}
						
		} catch(Exception e) {
			_t.error(my_name, e);			
			_failedFiles.addAll((List<String>) _currentActionState.getState("triggerFilePaths"));
		} finally {
			// The state is removed even on failure, and its files are left out of this pass's
			// later crawls, so a failing trigger is not retried until the next pass.
			_actionStates.remove();
			_currentActionState = null;		
		}
		
		return this;
	}

	@Override
	public void close() {
		final String my_name = "close";
		
		// After close, next() would throw a NullPointerException, since the queue is gone.
		_actionStates = null;
		
		_t.info(my_name, "Channel Closed!");
	}

	@Override
	protected void parseConnectionInfo() throws Exception {
		final JsonNode connectionInfo = _channelJson.getConnectionInfo();
		
		Snippets.ThrowIfMissingNode(connectionInfo, "Could not fine REQUIRED element 'connectionInfo'");
		
		// rootPath and recursive are both required and type-checked here, in the constructor, so a
		// malformed connectionInfo stops the channel from being built at all.
		JsonNode un = connectionInfo.path("rootPath");
		Snippets.ThrowIfMissingNode(un, "Required element 'rootPath' is missing!");
		Snippets.ThrowIfNotTextualValueNode(un, "rootPath"+"is not a textual value!");
		_rootPath = un.asText();

		JsonNode re = connectionInfo.path("recursive");
		Snippets.ThrowIfMissingNode(re, "Required element 'recursive' is missing!");
		Snippets.ThrowIfNotBooleanValueNode(re, "recursive"+"is not a boolean value!");
		_recursive = re.asBoolean();
	}
}
