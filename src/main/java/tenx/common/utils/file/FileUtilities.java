/*
 * Thin wrappers over java.nio.file and java.io.File that take and return paths as strings, plus a
 * few composite helpers: sorted listing, sorting by modification time, moving matched names out of
 * a list, and unzipping. Reads use UTF-8, and IOExceptions from the library are passed on to the
 * caller.
 */
package tenx.common.utils.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File and path helpers on the local file system (a mounted share is a plain folder here).
 */
public class FileUtilities {

	private FileUtilities() {
	}

	public static String readFileAsString(String path) throws IOException {
		return Files.readString(Paths.get(path), StandardCharsets.UTF_8);
	}

	public static List<String> readFileAsList(String path) throws IOException {
		return Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
	}

	public static ArrayList<String> listFiles(String dir) throws IOException {
		return list(dir, false);
	}

	public static ArrayList<String> listSubDirectories(String dir) throws IOException {
		return list(dir, true);
	}

	/**
	 * Files.list is not recursive; the stream is closed by try-with-resources because it keeps the
	 * directory open, and entries come back sorted by Path order as absolute paths.
	 */
	private static ArrayList<String> list(String dir, boolean directories) throws IOException {
		ArrayList<String> paths = new ArrayList<String>();
		try (Stream<Path> s = Files.list(Paths.get(dir))) {
			// isDirectory follows links, so a symbolic link to a folder is listed among the
			// folders.
			s.filter(p -> Files.isDirectory(p) == directories).sorted()
					.forEach(p -> paths.add(p.toAbsolutePath().toString()));
		}
		return paths;
	}

	public static boolean isPathReadable(String path) {
		// Null gives false instead of an exception, and a path that does not exist is not
		// readable.
		return path != null && Files.isReadable(Paths.get(path));
	}

	public static String joinPaths(String first, String second) {
		return Paths.get(first, second).toString();
	}

	public static String getFilename(String path) {
		return new File(path).getName();
	}

	/**
	 * The path is made absolute first, so a bare name like a.txt gives the working folder instead
	 * of null.
	 */
	public static String getParent(String path) {
		return new File(path).getAbsoluteFile().getParent();
	}

	/**
	 * Only the last dot splits, e.g. report.tar.gz gives base report.tar and extension gz, and
	 * .bashrc gives an empty base with extension bashrc.
	 */
	public static String getBaseName(String path) {
		String name = getFilename(path);
		int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}

	public static String getFileExtension(String path) {
		String name = getFilename(path);
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	public static String separatorsToUnix(String path) {
		return path.replace('\\', '/');
	}

	public static void moveFile(String src, String dest) throws IOException {
		// No replace option is given, so the move throws when the destination exists.
		Files.move(Paths.get(src), Paths.get(dest));
	}

	public static void deletePath(String path) throws IOException {
		// Throws when the path is missing or is a folder that is not empty.
		Files.delete(Paths.get(path));
	}

	public static void copyStreamToFile(InputStream in, String path, boolean overwrite) throws IOException {
		// Without overwrite, an existing target makes the copy throw; the stream is read to its
		// end but not closed here.
		if (overwrite)
			Files.copy(in, Paths.get(path), StandardCopyOption.REPLACE_EXISTING);
		else
			Files.copy(in, Paths.get(path));
	}

	/**
	 * Oldest first when asked, else newest first.
	 */
	public static File[] sortFilesByLastModifiedDate(List<String> paths, boolean oldestFirst) {
		// A file that does not exist has lastModified 0 and sorts as the oldest.
		Comparator<File> c = Comparator.comparingLong(File::lastModified);
		return paths.stream().map(File::new).sorted(oldestFirst ? c : c.reversed()).toArray(File[]::new);
	}

	/**
	 * Removes from the list every path whose file name matches the regex as a whole, and returns
	 * the removed ones.
	 */
	public static List<String> splitFilesListRegex(List<String> paths, String regex) {
		// The list must be modifiable, since matches are removed through its iterator; matches()
		// needs the whole file name, so data_\d+ matches data_12 but not data_12.csv.
		Pattern p = Pattern.compile(regex);
		List<String> matched = new ArrayList<String>();
		for (Iterator<String> it = paths.iterator(); it.hasNext();) {
			String path = it.next();
			if (p.matcher(getFilename(path)).matches()) {
				matched.add(path);
				it.remove();
			}
		}
		return matched;
	}

	public static void unzip(String zip, String destDir, boolean overwrite) throws IOException {
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(Paths.get(zip)))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				Path target = Paths.get(destDir, e.getName());
				if (e.isDirectory()) {
					Files.createDirectories(target);
				} else {
					// The entry's folders are created before its file is written, so archives
					// without folder entries still unpack.
					Files.createDirectories(target.getParent());
					// The zip stream is positioned at the current entry, so the copy reads only
					// that entry's bytes.
					copyStreamToFile(in, target.toString(), overwrite);
				}
			}
		}
	}
}
