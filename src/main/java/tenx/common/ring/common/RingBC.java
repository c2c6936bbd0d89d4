package tenx.common.ring.common;

import tenx.common.utils.logs.BcData;
import tenx.common.utils.logs.Tracer;

/**
 * Breadcrumbs of a ring component, e.g. that a job was added to the backlog.
 */
public class RingBC
{
	private final String _name;
	private final String _appName;
	private final Tracer _t;

	public RingBC(String name, String appName)
	{
		_name = name;
		_appName = appName;
		_t = new Tracer(_appName, "RingBC");
	}

	public void addBacklog(String id, String jobText)
	{
		_t.bcInfo(id, _name, "add-backlog", new BcData(jobText, _appName));
	}
}
