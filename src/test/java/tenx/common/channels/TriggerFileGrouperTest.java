package tenx.common.channels;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tenx.common.utils.file.FileUtilities;

/**
 * A later mask names a regex group of the file an earlier mask matched.
 */
class TriggerFileGrouperTest
{
	static final List<String> MASKS = List.of("data_(\\d+)\\.csv", "data_###TRG_0_GRP_1###\\.done");

	@Test
	void pairsDataFileWithItsDoneFile(@TempDir Path dir) throws Exception
	{
		Path csv = Files.createFile(dir.resolve("data_7.csv"));
		Files.createFile(dir.resolve("data_8.done"));
		assertNull(group(dir));
		Path done = Files.createFile(dir.resolve("data_7.done"));
		assertEquals(List.of(csv.toString(), done.toString()), group(dir));
	}

	static List<String> group(Path dir) throws Exception
	{
		return new TriggerFileGrouper("test").newGroup().setFileNames(FileUtilities.listFiles(dir.toString()))
				.setMask(MASKS).getTriggerGroup();
	}
}
