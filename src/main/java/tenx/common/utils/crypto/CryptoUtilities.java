/*
 * Reads the key setting from AppConfig into a Properties object, and decrypts base64 text with the
 * key held in such an object. Callers fetch the properties once and pass them to each decrypt
 * call.
 */
package tenx.common.utils.crypto;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import tenx.common.utils.config.AppConfig;

/**
 * Decrypts the "*.xkcd" values of channel JSON: base64 of AES/ECB/PKCS5Padding under the hex key
 * of the setting common.crypto.key.
 */
public class CryptoUtilities {
	private static final String KEY = "common.crypto.key";

	private CryptoUtilities() {
	}

	public static Properties getCryptoProperties() {
		Properties p = new Properties();
		p.setProperty(KEY, AppConfig.getString(KEY));
		return p;
	}

	public static String decrypt(String text, Properties props) throws Exception {
		// The setting must be hex text whose decoded length AES accepts; otherwise parseHex or
		// init throws.
		byte[] key = HexFormat.of().parseHex(props.getProperty(KEY));
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		// The MIME decoder skips line breaks in the base64 text, and the plaintext bytes are read
		// as UTF-8.
		return new String(c.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
	}
}
