/*
 * Splits every trigger file into pieces of a fixed number of lines with FileSplitter and renames
 * each source to a "zk-backlog-" name in its own folder. preAction builds the new names and checks
 * that none exists. It also reads the line count, an optional destination and an optional header
 * flag from the action info. doAction splits and renames the files in order, and postAction only
 * records success.
 */
package tenx.common.channels.smb;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.RandomStringUtils;

import tenx.common.channels.ActionState;
import tenx.common.channels.IAction;
import tenx.common.channels.NAck;
import tenx.common.utils.Snippets;
import tenx.common.utils.file.FileSplitter;
import tenx.common.utils.file.FileUtilities;
import tenx.common.utils.logs.Tracer;

public class SmbActionSplitFile extends BaseSmbAction {

	/*
	 * ActionSplitFile Action.
	 * 
	 * What does this action do
	 * 0. enumerated list of trigger files
	 * 1. verify that the renamed (zk-backlog-) files do not exist yet
	 * 2. call split file
	 * 3. rename each source file after it has been split
	 * 
	 */
	
	private static final String _className = "ActionSplitFile";
	private static final String _component = "smb-channels";
 
	private Tracer _t;

	/**
	 * The same list object as the trigger paths, not a copy.
	 */
	private List<String> _actionFilePaths;
	/**
	 * Kept in step with _actionFilePaths: entry i is the new name for source i, which doAction
	 * relies on.
	 */
	private List<String> _renamedFilePaths;
	/**
	 * Line count per piece, taken from the required "splitByLines" value.
	 */
	private int _splitByLines;
	/**
	 * Stays null when the action info has no "destination", and then no destination is passed to
	 * the splitter.
	 */
	private String _destPath = null;
	/**
	 * Defaults to false when "firstRecordAsHeader" is absent.
	 */
	private boolean _preserveHeader = false;
	
	/**
	 * One splitter is reused for every source file; newFile starts each one.
	 */
	private FileSplitter _fs;

	public SmbActionSplitFile(ActionState state, String appName) throws Exception {
		this(state, appName, String.valueOf(Thread.currentThread().getId()));
	}

	public SmbActionSplitFile(ActionState context, String appName, String taskId) throws Exception {
		super(context, appName);

		_t = new Tracer(_appName, _className, taskId);
		String channelInstnaceId = _state.getState("channel-instance-id").toString();
		_nAck = new NAck(_triggerFilePaths, channelInstnaceId, _className, _component, _appName);

		_actionFilePaths = _triggerFilePaths;
		_renamedFilePaths = new ArrayList<String>();
		_fs = new FileSplitter(_appName);
	}

	@Override
	public IAction preAction() throws Exception {
		final String my_name = "preAction";
		
		// A single file gets 8 random alphanumerics, for example "data.csv" becomes
		// "zk-backlog-a1B2c3D4.csv".
		if (_actionFilePaths.size() == 1) {
			// Only the file name changes; the folder part of the path is kept as it is.
			String renamedFilePath = FileUtilities
			.joinPaths(FileUtilities.getParent(_actionFilePaths.get(0)), "zk-backlog-" + RandomStringUtils.randomAlphanumeric(8) + "."
					+ FileUtilities.getFileExtension((_actionFilePaths.get(0))));

			// Checked before any file is moved, so a clash leaves every trigger unchanged.
			if (FileUtilities.isPathReadable(renamedFilePath)) {
				throw new IllegalArgumentException(
						"'" + renamedFilePath + "' already exists! Will not be able to process '" + _actionFilePaths + "'");
			}

			_renamedFilePaths.add(renamedFilePath);
		} else {
			int i = 0;
			// Several files share one random part with an index suffix, for example
			// "zk-backlog-a1B2c3D4_0.csv" and "..._1.csv", each in its source's own folder.
			String r = RandomStringUtils.randomAlphanumeric(8);
			
			for (String actionFilePath : _actionFilePaths) {
				String renamedFilePath = FileUtilities
				.joinPaths(FileUtilities.getParent(actionFilePath), "zk-backlog-" + r + "_" + i + "." + FileUtilities.getFileExtension(actionFilePath));

				if (FileUtilities.isPathReadable(renamedFilePath)) {
					throw new IllegalArgumentException(
							"'" + renamedFilePath + "' already exists! Will not be able to process '" + _actionFilePaths + "'");
				}

				_renamedFilePaths.add(renamedFilePath);
				
				i++;
			}
		}
			
		// The "action" node of the matching instruction, which the channel stores unchanged.
		JsonNode actionInfo = (JsonNode)_state.getState("actionInfo");
		
		final JsonNode sl = actionInfo.path("splitByLines");
		Snippets.ThrowIfMissingNode(sl, "REQUIRED element 'splitByLines' was missing!");
		Snippets.ThrowIfNotNumericValueNode(sl, "REQUIRED element 'splitByLines' was not a numeric value!");
		
		// Jackson's asInt truncates a fractional number, so 2.5 gives 2.
		_splitByLines = sl.asInt();					
						
		JsonNode d = actionInfo.path("destination");
		
		if(!d.isMissingNode()) {
			_destPath = d.asText();
			// Backslashes are converted to forward slashes.
			_destPath = FileUtilities.separatorsToUnix(_destPath);
		}
				
		JsonNode h = actionInfo.path("firstRecordAsHeader");
		
		if(!h.isMissingNode()) {
			// If the header flag is present, it must be a JSON boolean.
			Snippets.ThrowIfNotBooleanValueNode(h, "REQUIRED elemen firstRecordAsHeader was not a boolean value!");			
			_preserveHeader = h.asBoolean();
		}

		_isPreActionSuccess = true;
		_t.info(my_name, "PRE ACTION ==> Success!");
		return this;
	}

	@Override
	public IAction doAction() throws Exception {
		final String my_name = "doAction";

		if(!_isPreActionSuccess) {
			throw new IllegalStateException("Please call preAction() successfully before calling this doAction()!");
		}

		// If a split or move fails, earlier files are already split and renamed, the rest keep
		// their names, and the exception propagates with _isActionSuccess still false.
		for(int i=0; i<_actionFilePaths.size(); i++) {
			_fs
			.newFile()
			.setSourcePath(_actionFilePaths.get(i))
			.setSplitByLines(_splitByLines);
			
			// Both branches set the header mode for each file, so the choice never depends on the
			// previous file.
			if(_preserveHeader) {
				_fs.preserveHeaderInSplitFiles();
			} else {
				_fs.doNotPreserveHeaderInSplitFiles();
			}
			
			if(_destPath!=null) {
				_fs.setDestinationPath(_destPath);
			}
			
			_fs.split();
			// The source is renamed only after its split has returned.
			FileUtilities.moveFile(_actionFilePaths.get(i), _renamedFilePaths.get(i));
		}

		_isActionSuccess = true;
		_t.info(my_name, "ACTION ==> SUCCESS!");
		return this;
	}

	@Override
	public IAction postAction() throws Exception {
		final String my_name = "postAction";

		// The renames already happened in doAction, so nothing is left to do here and no earlier
		// flag is checked.
		_isPostActionSuccess = true;
		_t.info(my_name, "POST ACTION ==>  Scussess!");
		return this;
	}


}
