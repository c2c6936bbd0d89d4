package tenx.common.utils.config;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * Application settings: the properties file named by the system property "app.config", where a
 * system property of the same key wins.
 */
public class AppConfig {
	private static Properties _props;

	private AppConfig() {
	}

	/**
	 * The file is read once, on first use; later edits to it are not seen.
	 */
	private static synchronized Properties load() {
		if (_props == null) {
			_props = new Properties();
			String path = System.getProperty("app.config");
			// Without app.config, only system properties supply values.
			if (path != null) {
				try (InputStream in = new FileInputStream(path)) {
					_props.load(in);
				} catch (Exception e) {
					throw new IllegalStateException("Could not read app.config '" + path + "'", e);
				}
			}
		}
		return _props;
	}

	public static boolean contains(String key) {
		// Unlike getString, this does not trim, so a key set to blanks still counts as present.
		return System.getProperty(key) != null || load().containsKey(key);
	}

	public static String getString(String key) {
		// A system property wins over the file. The value is trimmed, so " x " gives "x".
		String v = System.getProperty(key, load().getProperty(key));
		if (v == null)
			throw new IllegalArgumentException("Setting '" + key + "' was not found!");
		return v.trim();
	}
}
