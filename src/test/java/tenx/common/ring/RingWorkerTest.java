/*
 * Runs channel-smb jobs directly with ChennelExecutor and through RingWorker.run on their own
 * threads, and watches ZooKeeper as they run. Each running instance has a node under
 * /tenx/channel/<groupId>/<jobId>, and a stop command is written under /tenx/ring/commands. A
 * further test feeds job files to Bootstrapper and reads ring r1's backlog by priority. The
 * ZooKeeper server and client are shared by all tests.
 */
package tenx.common.ring;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tenx.common.channels.Bootstrapper;
import tenx.common.channels.ChennelExecutor;
import tenx.common.ring.common.CmdExecutor;

/**
 * Channel jobs run by the ring worker, and boot, against an in-process ZooKeeper.
 */
class RingWorkerTest
{
	static TestingServer _zkServer;
	static CuratorFramework _zk;
	@TempDir
	Path _dir;

	@BeforeAll
	static void startZk() throws Exception
	{
		System.setProperty("zookeeper.admin.enableServer", "false");
		_zkServer = new TestingServer();
		System.setProperty("common.zookeeper.connect", _zkServer.getConnectString());
		System.setProperty("common.ring.id", "r1");
		System.setProperty("common.ring.master.backlog.writer", "zk");
		_zk = CuratorFrameworkFactory.newClient(_zkServer.getConnectString(), new RetryOneTime(100));
		_zk.start();
	}

	@AfterAll
	static void stopZk() throws Exception
	{
		_zk.close();
		_zkServer.close();
	}

	String channel(String jobId, String instance, String version, boolean persistent) throws Exception
	{
		// Each jobId gets its own root folder, and backslashes become slashes so the path stays
		// valid JSON.
		Path root = Files.createDirectories(_dir.resolve("root-" + jobId));
		// instance-id is left out of the JSON when instance is null.
		return "{\"type\":\"channel-smb\",\"jobId\":\"" + jobId + "\",\"groupId\":\"g\",\"jobVersion\":\"" + version + "\""
			+ (instance == null ? "" : ",\"instance-id\":\"" + instance + "\"")
			+ ",\"client\":\"c\",\"project\":\"p\",\"persistent\":" + persistent + ",\"minPollCycleInSecs\":1"
			+ ",\"connectionInfo\":{\"rootPath\":\"" + root.toString().replace("\\", "/") + "\",\"recursive\":false}}";
	}

	Thread worker(String json, String name) throws Exception
	{
		Path file = _dir.resolve(name + ".json");
		Files.writeString(file, json);
		// An exception ends only this thread, as a RuntimeException; the test sees it only through
		// isAlive.
		Thread t = new Thread(() -> {
			try { RingWorker.run(file.toString(), "test"); } catch(Exception e) { throw new RuntimeException(e); }
		});
		t.start();
		return t;
	}

	void waitFor(String path) throws Exception
	{
		// Polls up to 100 times at 100 ms, about 10 s, then fails with the path as the message.
		for(int i = 0; i < 100 && _zk.checkExists().forPath(path) == null; i++)
			Thread.sleep(100);
		assertNotNull(_zk.checkExists().forPath(path), path);
	}

	@Test
	void oneShotAndPersistentChannels() throws Exception
	{
		String once = channel("once", null, "1", false);
		// A non-persistent channel must return from execute within 20 s.
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> new ChennelExecutor(once, "test").execute());

		ChennelExecutor polling = new ChennelExecutor(channel("poll", "p1", "1", true), "test");
		Thread t = new Thread(() -> {
			try { polling.execute(); } catch(Exception e) { throw new RuntimeException(e); }
		});
		t.start();
		// 2.5 s covers more than two poll cycles of 1 s.
		Thread.sleep(2500);
		assertTrue(t.isAlive(), "a persistent channel keeps polling");
		// stop is called from the test thread while execute runs on t.
		polling.stop();
		t.join(5000);
		assertFalse(t.isAlive(), "stop() ends the polling");
	}

	@Test
	void sameInstanceRunsOnceAndNewerVersionReplacesOlder() throws Exception
	{
		Thread a = worker(channel("j", "A", "1", true), "a");
		// Instance A registers its node once it runs.
		waitFor("/tenx/channel/g/j/A");

		String again = channel("j", "A", "1", true);
		// Starting the same instance again returns without taking over, and A keeps running.
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> new ChennelExecutor(again, "test").execute());
		assertTrue(a.isAlive());

		Thread b = worker(channel("j", "B", "2", true), "b");
		waitFor("/tenx/channel/g/j/B");
		// Version 2 asks the older instance to stop by writing stop to its command node.
		assertEquals("stop", new String(_zk.getData().forPath("/tenx/ring/commands/A")));
		a.join(10000);
		assertFalse(a.isAlive(), "the older version stops");
		assertTrue(b.isAlive(), "the newer version runs");
		// Only B's node remains once A has ended.
		assertEquals(List.of("B"), _zk.getChildren().forPath("/tenx/channel/g/j"));

		// The stop command for B goes through CmdExecutor.
		new CmdExecutor("test").runJobStopCmd("B");
		b.join(10000);
		assertFalse(b.isAlive());
	}

	@Test
	void bootPutsTheJobIntoTheBacklogByPriority() throws Exception
	{
		Path file = _dir.resolve("job.json");
		// The given instance-id old is replaced by a new one; with no priority the job goes to
		// NORMAL.
		Files.writeString(file, "{\"type\":\"t\",\"jobId\":\"j\",\"groupId\":\"g\",\"jobVersion\":\"1\",\"instance-id\":\"old\"}");
		new Bootstrapper(file.toString(), "test").doAction();
		Files.writeString(file, "{\"type\":\"t\",\"jobId\":\"h\",\"groupId\":\"g\",\"jobVersion\":\"1\",\"priority\":\"high\",\"attributes\":{\"a\":1}}");
		new Bootstrapper(file.toString(), "test").doAction();

		List<String> ids = _zk.getChildren().forPath("/tenx/ring/r1/backlog/NORMAL");
		// The high-priority job went to HIGH, so NORMAL holds a single node.
		assertEquals(1, ids.size());
		assertNotEquals("old", ids.get(0));
		JsonNode item = new ObjectMapper().readTree(_zk.getData().forPath("/tenx/ring/r1/backlog/NORMAL/" + ids.get(0)));
		// The node name is the job's new instance-id.
		assertEquals(ids.get(0), item.path("job").path("instance-id").asText());
		assertEquals("j", item.path("job").path("jobId").asText());
		// attributes is null when the job file gives none, and copied when it does.
		assertTrue(item.get("attributes").isNull());

		String high = _zk.getChildren().forPath("/tenx/ring/r1/backlog/HIGH").get(0);
		item = new ObjectMapper().readTree(_zk.getData().forPath("/tenx/ring/r1/backlog/HIGH/" + high));
		assertEquals("h", item.path("job").path("jobId").asText());
		assertEquals(1, item.path("attributes").path("a").asInt());
	}
}
