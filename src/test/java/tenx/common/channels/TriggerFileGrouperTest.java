/*
 * Tests how TriggerFileGrouper builds a trigger group from a file list and a list of masks.
 * ###TRG_i_GRP_j### in a mask stands for regex group j of the file that mask i matched.
 * getTriggerGroup gives null when the masks cannot all be matched.
 */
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
	/**
	 * Group 1 of data_7.csv is 7, so the second mask then needs data_7.done.
	 */
	static final List<String> MASKS = List.of("data_(\\d+)\\.csv", "data_###TRG_0_GRP_1###\\.done");

	@Test
	void pairsDataFileWithItsDoneFile(@TempDir Path dir) throws Exception
	{
		Path csv = Files.createFile(dir.resolve("data_7.csv"));
		Files.createFile(dir.resolve("data_8.done"));
		// data_8.done carries the wrong number, so no group forms.
		assertNull(group(dir));
		Path done = Files.createFile(dir.resolve("data_7.done"));
		assertEquals(List.of(csv.toString(), done.toString()), group(dir));
	}

	@Test
	void filesPutBackOnSeveralPassesAreNotDuplicated(@TempDir Path dir) throws Exception
	{
		// pass 1 skips mask 0, matches y_1 and puts it back; pass 2 matches x_1 and puts both back
		Files.createFile(dir.resolve("x_1.csv"));
		Files.createFile(dir.resolve("y_1.csv"));
		List<String> files = FileUtilities.listFiles(dir.toString());
		// z.csv never exists, so no group forms; the grouper works on the files list itself and
		// puts names back into it.
		assertNull(new TriggerFileGrouper("test").setFileNames(files)
				.setMask(List.of("x_###TRG_1_GRP_1###\\.csv", "y_(\\d+)\\.csv", "z\\.csv")).getTriggerGroup());
		// Compares against a fresh listing to check that each name is back exactly once.
		assertEquals(FileUtilities.listFiles(dir.toString()).stream().sorted().toList(), files.stream().sorted().toList());
	}

	static List<String> group(Path dir) throws Exception
	{
		return new TriggerFileGrouper("test").newGroup().setFileNames(FileUtilities.listFiles(dir.toString()))
				.setMask(MASKS).getTriggerGroup();
	}
}
