/*
 * Guard methods that callers run before using an argument or a setting: each one checks one
 * condition and throws IllegalArgumentException when it fails, and returns nothing otherwise.
 * IsStringNullOrEmpty is the shared test that the string and path checks build on.
 */
package tenx.common.utils;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.util.Collection;

/**
 * Argument checks used across the library; each throws an unchecked IllegalArgumentException with
 * the given message.
 */
public class Snippets {

	private Snippets() {
	}

	public static void ThrowIfNull(Object o, String message) {
		if (o == null)
			throw new IllegalArgumentException(message);
	}

	public static void ThrowIfNullOrEmptyString(String s, String message) {
		if (IsStringNullOrEmpty(s))
			throw new IllegalArgumentException(message);
	}

	public static void ThrowIfNullOrEmptyCollection(Collection<?> c, String message) {
		if (c == null || c.isEmpty())
			throw new IllegalArgumentException(message);
	}

	/**
	 * Only null and "" fail here; a string of spaces passes.
	 */
	public static boolean IsStringNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/**
	 * isMissingNode is true for what Jackson's path() returns on an absent field, so this catches
	 * both a null from get() and a missing node from path().
	 */
	public static void ThrowIfMissingNode(JsonNode n, String message) {
		if (n == null || n.isMissingNode())
			throw new IllegalArgumentException(message);
	}

	public static void ThrowIfNotTextualValueNode(JsonNode n, String message) {
		// A textual node holding "" fails too, and a number node fails even though asText() would
		// give its digits.
		if (n == null || !n.isTextual() || n.asText().isEmpty())
			throw new IllegalArgumentException(message);
	}

	public static void ThrowIfNotBooleanValueNode(JsonNode n, String message) {
		if (n == null || !n.isBoolean())
			throw new IllegalArgumentException(message);
	}

	public static void ThrowIfNotNumericValueNode(JsonNode n, String message) {
		if (n == null || !n.isNumber())
			throw new IllegalArgumentException(message);
	}

	public static void ThrowIfNotObject(JsonNode n, String message) {
		if (n == null || !n.isObject())
			throw new IllegalArgumentException(message);
	}

	public static void ThrowIfNotArrayNode(JsonNode n, String message) {
		if (n == null || !n.isArray())
			throw new IllegalArgumentException(message);
	}

	public static void ThrowIfNotValidFilePath(String path) {
		// isFile() is false both for a folder and for a path that does not exist; the message
		// quotes the path itself, since no message is passed in.
		if (IsStringNullOrEmpty(path) || !new File(path).isFile())
			throw new IllegalArgumentException("'" + path + "' is not a valid file path!");
	}

	public static void ThrowIfNotValidDirectoryPath(String path) {
		// isDirectory() is false for a regular file as well as for a missing path.
		if (IsStringNullOrEmpty(path) || !new File(path).isDirectory())
			throw new IllegalArgumentException("'" + path + "' is not a valid directory path!");
	}
}
