/*
 * Wraps an slf4j logger named after the class name, with a prefix built once in the constructor
 * and put in front of every message.
 */
package tenx.common.utils.logs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes one log line per call through slf4j, prefixed with the app, class, task and method.
 * Breadcrumbs (bcInfo/bcError) log an instance's component action with its data.
 */
public class Tracer {
	private final Logger _log;
	private final String _prefix;

	public Tracer(String appName, String className) {
		this(appName, className, null);
	}

	public Tracer(String appName, String className, String taskId) {
		// String.valueOf turns a null class name into a logger named "null" instead of throwing.
		_log = LoggerFactory.getLogger(String.valueOf(className));
		// E.g. app ingest with task 42 gives "[ingest][task 42] ", and without a task id "[ingest]
		// ".
		_prefix = "[" + appName + "]" + (taskId == null ? "" : "[task " + taskId + "]") + " ";
	}

	public void info(String method, String msg) {
		_log.info(_prefix + method + ": " + msg);
	}

	public void debug(String method, String msg) {
		_log.debug(_prefix + method + ": " + msg);
	}

	public void warn(String method, String msg) {
		_log.warn(_prefix + method + ": " + msg);
	}

	public void error(String method, String msg) {
		_log.error(_prefix + method + ": " + msg);
	}

	public void error(String method, Throwable e) {
		// Passing the throwable as the last argument makes slf4j log its stack trace after the
		// message.
		_log.error(_prefix + method + ": " + e, e);
	}

	public void bcInfo(String instanceId, String component, String action, BcData data) {
		// The data is added through its toString(), so a BcData prints as app=... data=... at the
		// end of the line.
		_log.info(_prefix + "BC instance=" + instanceId + " component=" + component + " action=" + action + " " + data);
	}

	public void bcError(String instanceId, String component, String action, BcData data) {
		_log.error(_prefix + "BC instance=" + instanceId + " component=" + component + " action=" + action + " " + data);
	}
}
