/*
 * Drives the SMB channel's folder jobs and checks their effects. Before all tests, ZooKeeper
 * starts and a Curator client is kept for reading ring1's backlog. Its address, ring id ring1, the
 * zk backlog writer and an H2-backed Quartz store are set as system properties. Each test writes
 * control files into subfolders of a temp root and runs one pass with run. It then checks renamed
 * files, Quartz trigger states through state, and backlog node data.
 */
package tenx.common.channels.smb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.Trigger.TriggerState;
import org.quartz.impl.StdSchedulerFactory;

import tenx.common.channels.ChennelExecutor;
import tenx.common.quartz.QuartzScheduler;

/**
 * The SMB channel's jobs, each run as ChennelExecutor runs a channel-smb JSON on a folder tree,
 * with an in-process ZooKeeper and Quartz's H2 store in a temporary folder. A failing action makes a
 * pass crawl again and again, so a broken job fails on the timeout instead of hanging the build.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SmbJobsTest {
	static TestingServer zk;
	static CuratorFramework cf;
	/**
	 * Static, so the Quartz database is shared by all tests of the class.
	 */
	@TempDir
	static Path store;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("zookeeper.admin.enableServer", "false");
		zk = new TestingServer();
		System.setProperty("common.zookeeper.connect", zk.getConnectString());
		System.setProperty("common.ring.id", "ring1");
		System.setProperty("common.ring.master.backlog.writer", "zk");
		// The H2 file database lives in the shared folder, and the INIT script creates the Quartz
		// tables from the classpath on connect.
		System.setProperty("org.quartz.dataSource.quartzDS.URL",
				"jdbc:h2:" + store.resolve("quartz") + ";INIT=RUNSCRIPT FROM 'classpath:quartz_tables_h2.sql'");
		cf = CuratorFrameworkFactory.newClient(zk.getConnectString(), new RetryOneTime(100));
		cf.start();
	}

	@AfterAll
	static void stop() throws Exception {
		// The URL points into a folder JUnit removes after the class, so the property is cleared
		// for anything that runs later.
		System.clearProperty("org.quartz.dataSource.quartzDS.URL");
		cf.close();
		zk.close();
	}

	static String json(String singleQuoted) {
		return singleQuoted.replace('\'', '"');
	}

	/**
	 * Each call gets a random instance-id, so repeated runs never share one; recursive true makes
	 * the pass walk the subfolders.
	 */
	static String channel(String jobId, Path root) {
		return json("{'type':'channel-smb','jobId':'" + jobId + "','groupId':'g1','jobVersion':'1','instance-id':'"
				+ UUID.randomUUID() + "','client':'c','project':'p','persistent':false,'minPollCycleInSecs':1,"
				+ "'connectionInfo':{'rootPath':'" + root + "','recursive':true}}");
	}

	/**
	 * Every pass uses jobId smb1 on the given root.
	 */
	static void run(Path root) throws Exception {
		new ChennelExecutor(channel("smb1", root), "test").execute();
	}

	static Path write(Path dir, String name, String text) throws Exception {
		Files.createDirectories(dir);
		return Files.writeString(dir.resolve(name), text);
	}

	static List<String> names(Path dir) throws Exception {
		try (Stream<Path> s = Files.list(dir)) {
			return s.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
		}
	}

	/** The data of every node in ring1's NORMAL backlog. */
	static String backlog() throws Exception {
		String p = "/tenx/ring/ring1/backlog/NORMAL";
		StringBuilder b = new StringBuilder();
		// The NORMAL node exists only after a first submission; until then the result is empty.
		if (cf.checkExists().forPath(p) != null) {
			for (String c : cf.getChildren().forPath(p)) {
				b.append(new String(cf.getData().forPath(p + "/" + c))).append('\n');
			}
		}
		return b.toString();
	}

	static TriggerState state(JobKey key) throws Exception {
		// A scheduler from StdSchedulerFactory reads the same H2 store. Only the first trigger of
		// the job is checked, and the scheduler is shut down afterwards.
		Scheduler s = new StdSchedulerFactory().getScheduler();
		try {
			return s.getTriggerState(s.getTriggersOfJob(key).get(0).getKey());
		} finally {
			s.shutdown();
		}
	}

	@Test
	void scheduleIsStoredFiresIntoTheRingAndIsPausedAndResumed(@TempDir Path root) throws Exception {
		Path sub = root.resolve("sub");
		// The test fires the job itself with triggerJob rather than waiting for the cron time.
		String job = json("{'type':'report','jobId':'x1','groupId':'g1','jobVersion':'1','cron':'0 0 3 * * ?'}");
		write(sub, "schedule-x.json", job);
		run(root);
		// Storing the schedule renames schedule-x.json to scheduled-x.json.
		assertEquals(List.of("scheduled-x.json"), names(sub));
		// The job is keyed by the name QuartzScheduler derives from jobId x1 and by groupId g1.
		JobKey key = new JobKey(QuartzScheduler.getJobNameForQueueId("x1"), "g1");
		assertEquals(TriggerState.NORMAL, state(key));

		// a firing submits the job, with the ring overrides of the schedule, under a new instance id
		Scheduler s = new StdSchedulerFactory().getScheduler();
		// triggerJob only runs the job once the scheduler is started.
		s.start();
		s.triggerJob(key);
		// Polls up to 100 times at 100 ms, about 10 s, for the job to reach the backlog.
		for (int i = 0; i < 100 && !backlog().contains("\"jobId\":\"x1\""); i++) {
			Thread.sleep(100);
		}
		// Waits for running jobs to finish before shutting down.
		s.shutdown(true);
		// The submitted job keeps the schedule's cron, followed by a new instance-id.
		assertTrue(backlog().contains("\"cron\":\"0 0 3 * * ?\",\"instance-id\":"), backlog());

		write(sub, "pause-x.json", job);
		run(root);
		// Pausing renames pause-x.json to paused-x.json.
		assertTrue(Files.exists(sub.resolve("paused-x.json")));
		assertEquals(TriggerState.PAUSED, state(key));

		write(sub, "resume-x.json", job);
		run(root);
		// Each control file was renamed once, so all three past-tense names remain.
		assertEquals(List.of("paused-x.json", "resumed-x.json", "scheduled-x.json"), names(sub));
		assertEquals(TriggerState.NORMAL, state(key));
	}

	@Test
	void addJobAddChannelJobAndSplitFileGoThroughTheirFolders(@TempDir Path root) throws Exception {
		Path aj = root.resolve("aj");
		// aj holds the instruction, the template, additional.info supplying ###K###, and n.ignore,
		// whose data-2.* pattern keeps data-2.csv from being taken.
		write(aj, "instruction.json", json("{'instructions':[{'includeMask':['data-.*csv'],"
				+ "'action':{'type':'add-job','template':'template.json'}}]}"));
		write(aj, "template.json", json("{'type':'report','jobId':'t1','groupId':'g1','jobVersion':'1','additionalInfo':{}}"));
		write(aj, "additional.info", json("{'###K###':'v1'}"));
		write(aj, "n.ignore", "data-2.*");
		write(aj, "data-1.csv", "a");
		write(aj, "data-2.csv", "b");
		Path acj = root.resolve("acj");
		write(acj, "instruction.json", json("{'instructions':[{'includeMask':['c-.*json'],'action':{'type':'add-channel-job'}}]}"));
		write(acj, "c-1.json", channel("cj1", root));
		Path sp = root.resolve("sp");
		// With 2 lines per part and the header repeated in each, the three data rows of big.csv
		// give two parts.
		write(sp, "instruction.json", json("{'instructions':[{'includeMask':['big.csv'],'action':{'type':'splitfile',"
				+ "'splitByLines':2,'destination':'" + sp.resolve("parts") + "','firstRecordAsHeader':true}}]}"));
		write(sp, "big.csv", "h\n1\n2\n3\n");

		run(root);

		List<String> ajFiles = names(aj);
		// instruction.json, template.json, additional.info, n.ignore, data-2.csv and the renamed
		// data-1.csv make 6.
		assertEquals(6, ajFiles.size(), ajFiles.toString());
		assertTrue(ajFiles.contains("data-2.csv") && !ajFiles.contains("data-1.csv"));
		String renamed = ajFiles.stream().filter(n -> n.startsWith("zk-backlog-")).findFirst().get();
		String backlog = backlog();
		// The backlog job carries the original and renamed trigger names and the additional.info
		// value.
		assertTrue(backlog.contains("\"###TRIGGER_FILE_NAME_0###\":\"data-1.csv\""), backlog);
		assertTrue(backlog.contains("\"###RENAMED_TRIGGER_FILE_NAME_0###\":\"" + renamed + "\""));
		assertTrue(backlog.contains("\"###K###\":\"v1\""));

		// The channel JSON is renamed with a zk-c-backlog- prefix, and job cj1 is submitted.
		assertTrue(Files.exists(acj.resolve("zk-c-backlog-c-1.json")));
		assertTrue(backlog.contains("\"jobId\":\"cj1\""));

		// Part 1 is the header plus rows 1 and 2; part 2 is the header plus row 3.
		assertEquals("h\n1\n2\n", Files.readString(sp.resolve("parts/big_1.csv")));
		assertEquals("h\n3\n", Files.readString(sp.resolve("parts/big_2.csv")));
		List<String> spFiles = names(sp);
		assertEquals(3, spFiles.size());
		// Sorted, sp holds instruction.json, parts and the renamed big.csv, so index 2 is the
		// renamed file with its 8 word characters.
		assertTrue(spFiles.get(2).matches("zk-backlog-\\w{8}\\.csv"), spFiles.toString());
	}

	@Test
	void failingAddJobsKeepTheirTriggersReportTheirOwnErrorAndEndThePass(@TempDir Path root) throws Exception {
		Path aj = root.resolve("aj");
		write(aj, "instruction.json", json("{'instructions':[{'includeMask':['data-.*csv'],"
				+ "'action':{'type':'add-job','template':'template.json'}}]}"));
		// The template has no type, so add-job fails and data-1.csv must keep its name.
		write(aj, "template.json", json("{'jobId':'t1','groupId':'g1','jobVersion':'1'}"));
		write(aj, "data-1.csv", "a");
		Path acj = root.resolve("acj");
		// The instruction names kafka as backlog writer, which the channel refuses.
		write(acj, "instruction.json", json("{'ringId':'ring1','ring-backlog-writer':'kafka',"
				+ "'instructions':[{'includeMask':['c-.*json'],'action':{'type':'add-channel-job'}}]}"));
		write(acj, "c-1.json", channel("cj2", root));
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		try {
			run(root);
		} finally {
			System.setErr(err);
		}
		// Neither trigger file was renamed.
		assertEquals(List.of("data-1.csv", "instruction.json", "template.json"), names(aj));
		assertEquals(List.of("c-1.json", "instruction.json"), names(acj));
		// The refusal is logged on stderr with its own message.
		assertTrue(log.toString().contains("kafka is not a known backlog writer type!"));
	}

	@Test
	void aRootPathThatDoesNotExistOrAGroupIdThatMakesNoLockPathIsRefused(@TempDir Path root) throws Exception {
		Path missing = root.resolve("missing");
		Exception e = assertThrows(IllegalArgumentException.class, () -> run(missing));
		assertEquals(missing + " was not accessible!", e.getMessage());
		// A trailing slash in groupId yields a lock path that ZooKeeper refuses as an invalid path
		// string.
		e = assertThrows(IllegalArgumentException.class,
				() -> new ChennelExecutor(channel("smb1", root).replace("\"g1\"", "\"g1/\""), "test").execute());
		assertTrue(e.getMessage().startsWith("Invalid path string"), e.getMessage());
	}
}
