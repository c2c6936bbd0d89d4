/*
 * Checks three entry points. ChannelJson accepts a full channel-smb JSON and refuses a wrong type,
 * an empty or missing field, and a non-boolean persistent flag. NAck builds ack JSON for a trigger
 * file and logs each completed action on stderr. test.main parses a job file at a fixed path.
 */
package tenx.common.channels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tenx.common.channels.json.ChannelJson;

class CoreJobsTest {
	/**
	 * Minimal accepted channel JSON; each refusal case edits one piece of it with String.replace.
	 */
	static final String CHANNEL = "{'type':'channel-smb','jobId':'j1','groupId':'g1','jobVersion':'1',"
			+ "'client':'c','project':'p','persistent':true}";

	/**
	 * Only valid while the text holds no apostrophes of its own.
	 */
	static String json(String singleQuoted) {
		return singleQuoted.replace('\'', '"');
	}

	@Test
	void channelJsonIsTakenOrRefusedByItsRules() throws Exception {
		ChannelJson cj = new ChannelJson(json(CHANNEL), "test");
		assertTrue(cj.isPersistent());
		assertEquals("c", cj.getClient());
		// A wrong type gets a generic message, while an empty client is named in the message.
		assertEquals("Invalid json passed!", assertThrows(IllegalArgumentException.class,
				() -> new ChannelJson(json(CHANNEL.replace("channel-smb", "job")), "test")).getMessage());
		assertTrue(assertThrows(IllegalArgumentException.class,
				() -> new ChannelJson(json(CHANNEL.replace("'client':'c'", "'client':''")), "test")).getMessage()
				.startsWith("REQUIRED element client"));
		assertThrows(IllegalArgumentException.class,
				() -> new ChannelJson(json(CHANNEL.replace("'project':'p',", "")), "test"));
		// "true" occurs once, so only the persistent value becomes the string "yes".
		assertThrows(IllegalArgumentException.class,
				() -> new ChannelJson(json(CHANNEL.replace("true", "'yes'")), "test"));
		assertThrows(IllegalArgumentException.class,
				() -> new ChannelJson(json(CHANNEL.replace("'jobVersion':'1',", "")), "test"));
	}

	@Test
	void anAckCarriesItsFixedFieldsAndIsTracedByStatus(@TempDir Path dir) throws Exception {
		Path trigger = Files.writeString(dir.resolve("t.json"), "{}");
		// The collector logs to stderr, so stderr is captured here and restored in finally, even
		// when an assertion fails.
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		NAck ack = new NAck(trigger.toString(), "inst-1", "SomeAction", "smb-channel", "test");
		try {
			ack.newAction().setKV("status", "SUCCESS").markAsComplete();
			JsonNode j = new ObjectMapper().readTree(ack.tryGetAckJson());
			assertEquals("t.json", j.path("trigger-file-name").asText());
			// The trigger path is split into its file name and its parent folder.
			assertEquals(dir.toString(), j.path("trigger-parent-path").asText());
			assertEquals("SomeAction", j.path("action").asText());
			assertEquals("inst-1", j.path("channel-instance-id").asText());
			assertTrue(j.path("action-timestamp").isTextual());
			ack.newAction().setKV("status", "ERROR").markAsComplete();
		} finally {
			System.setErr(err);
		}
		String out = log.toString();
		// A positive index puts the ERROR entry after the opening INFO line.
		int error = out.indexOf("ERROR NAckCollector");
		assertTrue(out.startsWith("[main] INFO NAckCollector") && out.contains("instance=inst-1"), out);
		assertTrue(error > 0 && out.substring(error).contains("\"status\" : \"ERROR\""), out);
	}

	@Test
	void theTestMainParsesAJobJson() throws Exception {
		// test.main is expected to read this fixed absolute path. Files.writeString does not
		// create folders, so they must already exist, and finally removes the file again.
		Path f = Paths.get("C:\\Users\\sample.user\\Desktop\\project\\jobs\\ndrive\\cmo-dashboard\\ar-data\\template-for-excel-fetch.json");
		Files.writeString(f, json("{'type':'excel-fetch','jobId':'j','groupId':'g','jobVersion':'2'}"));
		try {
			test.main(new String[0]);
			Files.writeString(f, json("{'type':'excel-fetch','jobId':'j'}"));
			assertThrows(IllegalArgumentException.class, () -> test.main(new String[0]));
		} finally {
			Files.delete(f);
		}
	}
}
