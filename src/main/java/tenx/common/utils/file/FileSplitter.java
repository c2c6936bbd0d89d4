/*
 * Holds one split job's settings through chained calls, cleared by newFile(), and split() streams
 * the source line by line into numbered part files. The source path must be set and the line count
 * must be above zero before split(), since zero makes the modulo throw ArithmeticException. The
 * destination folder is created when it is missing.
 */
package tenx.common.utils.file;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;

/**
 * Splits a text file into parts `<base>_<n>.<ext>` (n from 1) of at most N lines each, plus the
 * source's first line on top of each part when the header is kept. The parts go into the
 * destination folder, by default the source's folder.
 */
public class FileSplitter {

	private final String _appName;
	private final Tracer _t;
	private String _sourcePath;
	private String _destPath;
	private int _splitByLines;
	private boolean _preserveHeader;

	public FileSplitter(String appName) {
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty!");
		_appName = appName;
		_t = new Tracer(_appName, "FileSplitter");
	}

	/** Clears the settings of the previous file. */
	public FileSplitter newFile() {
		_sourcePath = null;
		_destPath = null;
		_splitByLines = 0;
		_preserveHeader = false;
		return this;
	}

	public FileSplitter setSourcePath(String sourcePath) {
		// The file must already exist when the path is set, not only when split() runs.
		Snippets.ThrowIfNotValidFilePath(sourcePath);
		_sourcePath = sourcePath;
		return this;
	}

	public FileSplitter setSplitByLines(int lines) {
		_splitByLines = lines;
		return this;
	}

	public FileSplitter preserveHeaderInSplitFiles() {
		_preserveHeader = true;
		return this;
	}

	public FileSplitter doNotPreserveHeaderInSplitFiles() {
		_preserveHeader = false;
		return this;
	}

	public FileSplitter setDestinationPath(String destPath) {
		Snippets.ThrowIfNullOrEmptyString(destPath, "destPath cannot be null or empty!");
		_destPath = destPath;
		return this;
	}

	public FileSplitter split() throws Exception {
		final String my_name = "split";
		Snippets.ThrowIfNullOrEmptyString(_sourcePath, "Please call setSourcePath() before split()!");
		// Without a destination the parts go next to the source, in its absolute parent folder.
		String dest = _destPath != null ? _destPath : FileUtilities.getParent(_sourcePath);
		Files.createDirectories(Paths.get(dest));
		String ext = FileUtilities.getFileExtension(_sourcePath);
		// E.g. /in/data.csv with no destination gives /in/data_ and .csv, hence parts
		// /in/data_1.csv, /in/data_2.csv; a name without a dot gives no suffix.
		String partPrefix = FileUtilities.joinPaths(dest, FileUtilities.getBaseName(_sourcePath)) + "_";
		String partSuffix = ext.isEmpty() ? "" : "." + ext;

		int parts = 0;
		int lines = 0;
		BufferedWriter out = null;
		try (BufferedReader in = Files.newBufferedReader(Paths.get(_sourcePath), StandardCharsets.UTF_8)) {
			// The header is read off before the loop, so it is not counted among the N lines and
			// is copied to the top of every part; an empty source leaves it null and makes no
			// part.
			String header = _preserveHeader ? in.readLine() : null;
			String line;
			while ((line = in.readLine()) != null) {
				// a new part every N lines
				if (lines % _splitByLines == 0) {
					if (out != null) {
						out.close();
					}
					parts++;
					// newBufferedWriter truncates a part file that already exists, and the open
					// writer stays in out across iterations.
					out = Files.newBufferedWriter(Paths.get(partPrefix + parts + partSuffix), StandardCharsets.UTF_8);
					if (header != null) {
						out.write(header);
						out.newLine();
					}
				}
				out.write(line);
				out.newLine();
				lines++;
			}
		} finally {
			// Closes the last part, also when reading or writing fails midway.
			if (out != null) {
				out.close();
			}
		}
		// parts is 0 for a source with no data lines.
		_t.info(my_name, "Split '" + _sourcePath + "' into " + parts + " part(s) in '" + dest + "'");
		return this;
	}
}
