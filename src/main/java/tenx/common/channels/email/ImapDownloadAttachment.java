/*
 * Saves the attachments of the email that triggered a channel into a local folder and, when asked,
 * unpacks the zip archives among them. The constructor reads the destination and the unzip flag
 * from the "actionInfo" state entry, and the attachment streams and names from the
 * "triggerMessage" EmailMessage. Construction stops when any of these is absent or of the wrong
 * kind. The steps must run in the order preAction, doAction, postAction, and each later step
 * checks a flag that the earlier one sets. Each attachment name passes through
 * resolveInDestination before anything is written or unzipped.
 */
package tenx.common.channels.email;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import tenx.common.channels.ActionState;
import tenx.common.channels.IAction;
import tenx.common.utils.Snippets;
import tenx.common.utils.file.FileUtilities;
import tenx.common.utils.logs.Tracer;

public class ImapDownloadAttachment implements IAction{

	private String _taskId;

	private final String _appName;

	private ActionState _state;

	private String _destination;

	private boolean _unzip;

	private Map<String, InputStream> _attachements;
	
	private List<String> _attachmentNames;

	private Tracer _t;

	/**
	 * These flags are set only when preAction or doAction reaches its end, so a step that threw
	 * keeps the next step locked.
	 */
	private boolean _isPreActionSuccess = false;
	private boolean _isActionSuccess = false;
	
	public ImapDownloadAttachment(ActionState state, String appName) {
		Snippets.ThrowIfNull(state, "state can not be null");
		Snippets.ThrowIfNullOrEmptyString(appName,
				"appName can not be null or empty!");

		_state = state;
		_appName = appName;
		initialize();
	}

	private void initialize() {
		String my_name = "initialize";
		// parse instruction
		JsonNode ai = (JsonNode) _state.getState("actionInfo");
		Snippets.ThrowIfNotObject(ai, "actionInfo cannot be null!");

		JsonNode d = ai.path("destination");
		Snippets.ThrowIfNotTextualValueNode(d,
				"'destination' is not a textual value!");
		_destination = d.asText();

		JsonNode uz = ai.path("unzip");
		Snippets.ThrowIfNotBooleanValueNode(uz,
				"'unzip' is not a boolean value");
		_unzip = uz.asBoolean();

		// get attachements
		_attachements = ((EmailMessage) _state
				.getState("triggerMessage")).getAttachements();
		Snippets.ThrowIfNull(_attachements, "'attachments' can not be null!");
		
		// get attachement names
		_attachmentNames = ((EmailMessage) _state
				.getState("triggerMessage")).getAttachementNames();
		Snippets.ThrowIfNullOrEmptyCollection(_attachmentNames, "attachmentNames cannot be null or empty!");

		_t = new Tracer(_appName, "ImapDownloadAttachment", _taskId);

		_t.info(my_name, "Initialization is DONE!");
	}

	@Override
	public ImapDownloadAttachment preAction() throws Exception {
		String my_name = "preAction";
		// The destination folder is only checked here, never created, and a failed check ends the
		// sequence before any attachment is written.
		if (!FileUtilities.isPathReadable(_destination)) {
			throw new Exception("Given destination path does not exists!, "
					+ _destination);
		}
		_isPreActionSuccess = true;
		_t.info(my_name, "PRE ACTION ==>  Success!");
		return this;
	}

	@Override
	public ImapDownloadAttachment doAction() throws Exception {
		String my_name = "doAction";
		if (!_isPreActionSuccess) {
			throw new IllegalStateException(
					"Please call preAction() successfully before calling doAction()");
		}
		// save files
		for (Map.Entry<String, InputStream> entry : _attachements.entrySet()) {
			final String fileName = entry.getKey();
			final InputStream value = entry.getValue();
			final String fileFullPath = resolveInDestination(fileName);
			FileUtilities.copyStreamToFile(value, fileFullPath, true);
		}
		_isActionSuccess = true;
		_t.info(my_name, "ACTION ==>  Success!");
		return this;
	}

	@Override
	public ImapDownloadAttachment postAction() throws Exception {
		String my_name = "postAction";
		if (!_isActionSuccess) {
			throw new IllegalStateException(
					"Please call doAction() successfully before calling postAction()");
		}
		// unzip zip-files, then delete the archive
		if (_unzip) {
			// Only names ending in lower-case ".zip" are unpacked, so "a.ZIP" is left as it is.
			// Each archive is extracted into the destination and then deleted. The names come from
			// the name list, not from the map keys used when saving.
			for (String z : _attachmentNames
					.stream()
					.filter(s -> (s.endsWith(".zip")))
					.toArray(String[]::new)) {
				final String fPath = resolveInDestination(z);
				FileUtilities.unzip(fPath, _destination, false);
				FileUtilities.deletePath(fPath);
			}
		}
		_t.info(my_name, "POST ACTION ==>  Success!");
		return this;
	}

	/**
	 * Joins the name to the destination and compares the normalized absolute paths element by
	 * element. With destination /data/in, the name ../x.txt gives /data/x.txt, which lies outside
	 * /data/in and throws. A name such as "." resolves to /data/in itself and also throws. A
	 * sibling such as /data/inbox does not count as inside, because Path.startsWith matches whole
	 * elements.
	 */
	private String resolveInDestination(String name) {
		final String fullPath = FileUtilities.joinPaths(_destination, name);
		final Path base = Paths.get(_destination).toAbsolutePath().normalize();
		final Path target = Paths.get(fullPath).toAbsolutePath().normalize();
		if (!target.startsWith(base) || target.equals(base)) {
			throw new IllegalArgumentException(
					"Attachment name resolves outside the destination path, " + name);
		}
		return fullPath;
	}

}
