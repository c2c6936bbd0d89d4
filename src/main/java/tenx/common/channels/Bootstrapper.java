/*
 * Boot-up action that loads a job definition from a JSON file, gives it an instance id, submits it
 * to the ring named in the app config, and records it as a backlog entry keyed by that instance
 * id. doAction does the whole sequence in one call; getName always returns "Bootstrapper".
 */
package tenx.common.channels;

import tenx.common.json.JobJson;
import tenx.common.ring.client.RingClientUtils;
import tenx.common.ring.common.IBootupAction;
import tenx.common.ring.common.RingBC;
import tenx.common.ring.common.RingProperty;
import tenx.common.utils.Snippets;
import tenx.common.utils.config.AppConfig;
import tenx.common.utils.file.FileUtilities;

public class Bootstrapper implements IBootupAction{
	private final String _name;
	private String _filePath;
	private final  String _appName;

	public Bootstrapper(String jsonPath, String appName) {
		_name = "Bootstrapper";
		Snippets.ThrowIfNullOrEmptyString(jsonPath, "jsonPath cannot be null or empty !");
		_filePath = jsonPath;
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty !");
		_appName = appName;
	}

	@Override
	public String getName() {
		return _name;
	}

	@Override
	public void doAction() throws Exception {
		String json = FileUtilities.readFileAsString(_filePath);
		JobJson job = new JobJson(json, _appName);
		// Called before submitJob and before getInstanceId is read for the backlog entry.
		job.setInstanceId();
		String wtrType = AppConfig.getString(RingProperty.COMMON_RING_MASTER_BACKLOG_WRITER);		
		String ringId = AppConfig.getString(RingProperty.COMMON_RING_ID);
		RingBC bc = new RingBC("channel-"+_name,_appName );
		RingClientUtils.submitJob(job, ringId, wtrType, _appName);
		// Reached only if submitJob returned without throwing, so a failed submission leaves no
		// backlog entry.
		bc.addBacklog(job.getInstanceId(), job.asText());
	}

}
