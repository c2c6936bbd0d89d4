package tenx.common.channels.smb;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import tenx.common.ring.common.RingProperty;
import tenx.common.utils.Snippets;
import tenx.common.utils.config.AppConfig;
import tenx.common.utils.file.FileUtilities;
import tenx.common.utils.logs.Tracer;

/**
 * This class encapsulates all the business logic pertaining to
 * processing the 'n' directory
 */
public class NFolder {

	/**
	 * Loads the instructions and ignore masks for one directory when it is constructed. All the
	 * lists are read once here and never refreshed afterwards.
	 */
	private Tracer _t;   
	private final String _appName;

	private final String _className = "NFolder";

	private ArrayList<JsonNode> _instructions;
	private Map<String,String> _reservedMasks;
	private ArrayList<String> _ignoreMaskList;
	private ArrayList<String> _allFiles ;
	private ArrayList<String> _subDirectories;
	private String _currentDirectory;

	ObjectMapper _mapper = new ObjectMapper();

	/**
	 * appName is checked before dir because the Tracer needs it. The directory must be valid
	 * before initialize() lists its contents.
	 */
	public NFolder(String dir,String appName) throws Exception{

		Snippets.ThrowIfNullOrEmptyString(appName,"appName cannot be null or empty!");
		_appName = appName;
		_t = new Tracer(_appName,_className);
		Snippets.ThrowIfNotValidDirectoryPath(dir);
		_currentDirectory = dir;

		initialize();
	}

	private void initialize() throws Exception{

		final String my_name= "initialize";
		// initialize the instruction set
		_instructions = new ArrayList<JsonNode>();
		// initialize all the reserved instructions
		_reservedMasks = new HashMap<String,String>();
		// Keys are regular expressions on file names and values are action types. Each entry
		// becomes a built-in instruction whose include mask is that key.
		_reservedMasks.put("schedule-.*\\.json","schedule");
		_reservedMasks.put("pause-.*\\.json","pause");
		_reservedMasks.put("resume-.*\\.json","resume");

		//pull all the sub diretories from the 'n' folder
		_subDirectories = FileUtilities.listSubDirectories(_currentDirectory);
		//pull all files from the 'n' folder
		_allFiles = FileUtilities.listFiles(_currentDirectory);
		// Instructions are collected before the ignore list is built. Neither step reads the
		// other's result.
		collectInstructions();
		//collect ignore mask list
		collectIgnoreMaskList();
		_t.info(my_name, "Initialized!");
	}

	/**
	 * Ring info is resolved from three levels, each overriding the last: app config, then the
	 * folder's instruction.json, then the individual instruction. A level applies only when both
	 * the ring id and the writer type are present.
	 */
	private void collectInstructions() throws Exception{
		//pull the instruction file for this folder , if any
		String instructionJsonFullPath = FileUtilities.joinPaths(_currentDirectory, "instruction.json");
		//try to get the ring from system property
		String ringId = null;
		String ringWtrType = null;
		// Both config keys must exist, otherwise the system level supplies no ring info at all.
		if( AppConfig.contains(RingProperty.COMMON_RING_ID) && AppConfig.contains(RingProperty.COMMON_RING_MASTER_BACKLOG_WRITER)){
			ringId = AppConfig.getString(RingProperty.COMMON_RING_ID);
			ringWtrType = AppConfig.getString(RingProperty.COMMON_RING_MASTER_BACKLOG_WRITER);
		}
		//check to see if the file fullpath is readable, and read as string , then parse it as an object
		if(FileUtilities.isPathReadable(instructionJsonFullPath)){
			JsonNode isRoot = _mapper.readTree(FileUtilities.readFileAsString(instructionJsonFullPath));
			//extract the instruction node from the root element
			JsonNode in = isRoot.path("instructions");
			//check for missing node and error it out if so
			if(in.isMissingNode()){
				// Only reached when "instructions" is absent, so a missing node always throws
				// here. A present node that is not an array is not rejected.
				Snippets.ThrowIfNotArrayNode(in,"REQUIRED element instructions was not found or was not an array!");
			}
			
			//try to check for ringId at the folder level, overrides the system level
			JsonNode ringidNode  = isRoot.path("ringId");
			JsonNode ringWtrNode = isRoot.path("ring-backlog-writer");
			// Both values must be text to override, so a folder that sets only one of them keeps
			// the system values.
			if(ringidNode.isTextual()&&ringWtrNode.isTextual()){
				ringId = ringidNode.asText();
				ringWtrType = ringWtrNode.asText();
			}

			Iterator<JsonNode> elements = in.elements();
			while(elements.hasNext()){
				// The copy is taken so that adding ring fields does not modify the parsed tree.
				JsonNode inst = elements.next().deepCopy();
				//check to see if we can find 'ringId' and 'ring-backlog-writer' at the instruction level
				JsonNode rNode = inst.path("ringId");
				JsonNode rwNode = inst.path("ring-backlog-writer");
				// The folder or system values are filled in only when both fields are absent. An
				// instruction that has just one of them is kept as it is.
				if(rNode.isMissingNode() && rwNode.isMissingNode()){
					//if we on the accept path, that means instruction level does not have ring info , so
					//check and see if we have collected ring info at folder leve or system level
					if(Snippets.IsStringNullOrEmpty(ringId)||Snippets.IsStringNullOrEmpty(ringWtrType)){
						throw new IllegalStateException("Ring info was not found at system level,folder level instruction and individual instructtion..");
					}
					//if we are not throwing , then it mean we found a better solution for ring info
					((ObjectNode) inst).put("ringId", ringId);
					((ObjectNode) inst).put("ring-backlog-writer", ringWtrType);
				}
				_instructions.add(inst);
			}
		}    
		//Add all the reserved instruction as well
		for(Map.Entry<String,String> entry : _reservedMasks.entrySet()){
			ObjectNode newInstruction = _mapper.createObjectNode();
			ArrayNode mask = _mapper.createObjectNode().arrayNode();
			mask.add(entry.getKey());
			ObjectNode action = _mapper.createObjectNode();
			action.put("type", entry.getValue());
			newInstruction.set("includeMask",mask);
			newInstruction.set("action",action);
			newInstruction.put("ringId",ringId);
			newInstruction.put("ring-backlog-writer",ringWtrType);
			_instructions.add(newInstruction.deepCopy());
		}
	}

	/**
	 * Entries from n.ignore come first, then the reserved names, and duplicates are kept. The
	 * later entries look like regular expressions. They cover the renamed forms written by the
	 * add-job and add-channel-job actions, such as zk-backlog-* and zk-c-backlog-*.
	 */
	private void collectIgnoreMaskList() throws Exception {
		//initialize it with an arraylist
		_ignoreMaskList  = new ArrayList<String>();
		//add the n.ignore items and add on top .. to cover our bases instruction.json,n.ignore
		String ignoreFileFullPath = FileUtilities.joinPaths(_currentDirectory, "n.ignore");
		if(FileUtilities.isPathReadable(ignoreFileFullPath)){
			_ignoreMaskList.addAll(FileUtilities.readFileAsList(ignoreFileFullPath));         
		}
		//these are reserved
		_ignoreMaskList.add("instruction.json");
		_ignoreMaskList.add("n.ignore");
		_ignoreMaskList.add("template.json");
		_ignoreMaskList.add("additional.info");
		//others
		_ignoreMaskList.add("zk-c-backlog-.*\\.json");
		_ignoreMaskList.add("scheduled-.*\\.json");
		_ignoreMaskList.add("paused-.*\\.json");
		_ignoreMaskList.add("resumed-.*\\.json");
		_ignoreMaskList.add("zk-backlog-.*");
	}

	/**
	 * These getters return the live internal lists, so a caller's changes are visible to this
	 * object.
	 */
	public ArrayList<String> tryGetSubDirectories(){
		return _subDirectories;
	}

	public ArrayList<String> tryGetAllFiles(){
		return _allFiles;
	}

	public ArrayList<JsonNode> tryGetInstructions(){
		return _instructions;
	}

	public ArrayList<String> tryGetIgnorMaskList(){
		return _ignoreMaskList;
	}      

}
