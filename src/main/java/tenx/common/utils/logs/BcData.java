package tenx.common.utils.logs;

/**
 * The data of one breadcrumb: a JSON text and the app that made it.
 */
public class BcData {
	private final String _json;
	private final String _appName;

	public BcData(String json, String appName) {
		_json = json;
		_appName = appName;
	}

	@Override
	public String toString() {
		// This text ends each breadcrumb line, e.g. "app=a data={...}".
		return "app=" + _appName + " data=" + _json;
	}
}
