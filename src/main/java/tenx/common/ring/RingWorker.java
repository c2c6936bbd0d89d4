package tenx.common.ring;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.UUID;

import tenx.common.channels.Bootstrapper;
import tenx.common.channels.ChennelExecutor;
import tenx.common.ring.common.CmdExecutor;
import tenx.common.utils.file.FileUtilities;
import tenx.common.utils.logs.Tracer;
import tenx.common.zookeeper.GeneralLockGate;

/**
 * The start: the ring worker's part for one job file. Settings come from the file named by -Dapp.config.
 *   run <channel.json>  runs the channel job until it ends or its stop command appears
 *   boot <job.json>     puts the job into the ring's backlog (Bootstrapper)
 */
public class RingWorker
{
	private static final String APP_NAME = "ring-worker";

	public static void main(String[] args)
	{
		int rc = 0;
		try
		{
			if(args.length == 2 && args[0].equals("run"))
				run(args[1], APP_NAME);
			else if(args.length == 2 && args[0].equals("boot"))
				new Bootstrapper(args[1], APP_NAME).doAction();
			else
			{
				System.err.println("usage: RingWorker run <channel.json> | boot <job.json>");
				// Exit code 2 means wrong arguments, 1 a failure and 0 success.
				rc = 2;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			rc = 1;
		}
		// Exits explicitly, so threads left behind by the job or its clients cannot keep the
		// process alive.
		System.exit(rc);
	}

	/**
	 * Runs the channel job of the file (with a new instance id when it has none) and stops it when
	 * /tenx/ring/commands/<instance-id> appears, checked every second.
	 */
	static void run(String path, String appName) throws Exception
	{
		final String my_name = "run";
		Tracer t = new Tracer(appName, "RingWorker");
		// The file must hold a JSON object, or the cast throws ClassCastException.
		ObjectNode json = (ObjectNode) new ObjectMapper().readTree(FileUtilities.readFileAsString(path));
		// hasNonNull, so an instance-id of null is replaced too.
		if(!json.hasNonNull("instance-id"))
			json.put("instance-id", UUID.randomUUID().toString());
		String instanceId = json.get("instance-id").asText();
		ChennelExecutor executor = new ChennelExecutor(json.toString(), appName);
		GeneralLockGate zk = new GeneralLockGate(appName);
		String cmdNode = CmdExecutor.COMMANDS_ROOT + "/" + instanceId;
		// Polls once a second, so stop() may follow the command node's appearance by up to a
		// second.
		Thread watch = new Thread(() -> {
			try
			{
				while(!zk.exists(cmdNode))
					Thread.sleep(1000);
				t.info(my_name, "Stop command for " + instanceId);
				executor.stop();
			}
			catch(Exception e)
			{
				// interrupted when the job ends by itself
			}
		});
		// A daemon thread, so the watcher never keeps the JVM alive.
		watch.setDaemon(true);
		watch.start();
		try
		{
			t.info(my_name, "Running instance " + instanceId);
			executor.execute();
		}
		finally
		{
			// The interrupt ends the watcher's sleep when the job finishes by itself; any
			// resulting exception is ignored there.
			watch.interrupt();
			zk.close();
		}
	}
}
