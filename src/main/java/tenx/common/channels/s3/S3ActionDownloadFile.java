/*
 * Downloads the files named in the "triggerFilePaths" state entry from an S3 bucket into a local
 * folder. It then renames each source object with a zk-backlog- prefix and can unpack zip archives
 * afterwards. The constructor opens its own S3 connection from the region, bucket and key entries
 * in the state. Flags force the order preAction, doAction, postAction. Local files are named after
 * only the last part of each S3 key.
 */
package tenx.common.channels.s3;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import tenx.common.channels.ActionState;
import tenx.common.channels.IAction;
import tenx.common.plumblets.S3DataPipe;
import tenx.common.utils.Snippets;
import tenx.common.utils.file.FileUtilities;
import tenx.common.utils.logs.Tracer;

public class S3ActionDownloadFile implements IAction{

	private final String _appName;

	private ActionState _state;

	private S3DataPipe _s3dp;

	private String _destination;			// final location for the file.

	private boolean _unzip;

	private Tracer _t;

	private boolean _isPreActionSuccess = false;
	private boolean _isActionSuccess = false;

	//Trigger files to process.
	private List<String> _triggerFilePaths;

	public S3ActionDownloadFile(ActionState context, String appName) throws Exception {
		// The current thread id serves as the task id for tracing.
		this (context, appName, String.valueOf(Thread.currentThread().getId()));
	}

	public S3ActionDownloadFile(ActionState state, String appName, String taskId) throws Exception{   
		Snippets.ThrowIfNull(state, "state can not be null");
		Snippets.ThrowIfNullOrEmptyString(appName,
				"appName can not be null or empty!");

		_state = state;
		_appName = appName;  
		// The tracer is created before initialize, because initialize logs through it.
		_t = new Tracer(appName, "ActionCopyFilesFromS3", taskId);
		initialize();
	}

	private void initialize() throws Exception{
		String my_name = "initialize";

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

		// Each action opens its own S3 connection from the credentials placed in the state;
		// postAction closes it, or the step that fails.
		_s3dp =  new S3DataPipe(_appName);
		_s3dp.newBucket()
		.setRegion((String) _state.getState("region"))
		.setBucketName((String) _state.getState("bucketName"))
		.setAccessKey((String) _state.getState("accessKey"))
		.setSecretKey((String) _state.getState("secretKey"))
		.connect();

		_t.info(my_name, "Initialization is DONE!");
	}

	@SuppressWarnings("unchecked")
	@Override
	public IAction preAction() throws Exception {

		String my_name = "preAction";
		_triggerFilePaths = (ArrayList<String>) _state.getState("triggerFilePaths");
		if (_triggerFilePaths.isEmpty()) {
			throw new IllegalArgumentException("Action file list cannot be empty!");
		}

		// Every target is checked before anything is downloaded, so one existing file stops the
		// action with nothing fetched. For the key in/sub/a.zip the target is destination/a.zip.
		for(String f : _triggerFilePaths){
			final String destFilePath = FileUtilities.joinPaths(_destination, 
					FileUtilities.getFilename(f));
			if(FileUtilities.isPathReadable(destFilePath)){
				_s3dp.close();
				throw new IllegalArgumentException("File already exists, " + destFilePath);
			}
		}
		_isPreActionSuccess = true;
		_t.info(my_name, "PRE ACTION ==>  Success!");
		return this;
	}

	@Override
	public IAction doAction() throws Exception {
		String my_name = "doAction";      
		if(!_isPreActionSuccess)
			throw new IllegalStateException("Please call preAction() successfully before calling doAction()");

		try{
			for(String srcFile : _triggerFilePaths) {
				String destFileFullPath = FileUtilities.joinPaths(_destination, FileUtilities.getFilename(srcFile));

				//Download file from S3 and place on Disk
				File destFile = new File(destFileFullPath);
				_s3dp.downloadFile(srcFile, destFile);

				//Finally Move file on S3 with a zk-backlog- prefix.
				String renameFilePath;
				// The key in/sub/a.zip becomes in/sub/zk-backlog-a.zip, and a key with no folder,
				// a.zip, becomes zk-backlog-a.zip. Path joins with the platform separator, so the
				// result is turned back to forward slashes for S3.
				Path p = Paths.get(srcFile);
				if(p.getParent() == null)
					renameFilePath = "zk-backlog-" + srcFile;
				else{
					renameFilePath = p.getParent() + "/" + "zk-backlog-" + p.getFileName();
					renameFilePath = FileUtilities.separatorsToUnix(renameFilePath);
				}

				// The object is moved within the same bucket, the one named by the "bucketName"
				// state entry.
				_s3dp.moveFile(srcFile, (String) _state.getState("bucketName"), renameFilePath);
			}
		}catch(Exception e){
			// A failure on one file leaves the earlier files downloaded and renamed. The
			// connection is closed and the error rethrown, so _isActionSuccess stays false and
			// postAction is locked.
			_t.error(my_name, e);
			_s3dp.close();
			throw e;
		}
		_isActionSuccess = true;
		_t.info(my_name, "ACTION ==>  Success!");
		return this;
	}

	@Override
	public IAction postAction() throws Exception {
		String my_name = "postAction";
		if(!_isActionSuccess)
			throw new IllegalStateException("Please call doAction() successfully before calling postAction()");

		// Closed before unzipping, which needs only the local files, so a failed unzip leaves no
		// connection open.
		if(_s3dp!=null)
			_s3dp.close();

		if (_unzip) {
			// The filter runs on S3 keys, so only keys ending in lower-case ".zip" are unpacked.
			// Each local copy, found by file name alone, is extracted into the destination and
			// then deleted.
			for (String z : _triggerFilePaths
					.stream()
					.filter(s -> (s.endsWith(".zip")))
					.toArray(String[]::new)) {
				final String fPath = FileUtilities.joinPaths(_destination, 
						FileUtilities.getFilename(z));
				FileUtilities.unzip(fPath, _destination, false);
				FileUtilities.deletePath(fPath);
			}
		}

		_t.info(my_name, "POST ACTION ==>  Success!");
		return this;
	}

}
