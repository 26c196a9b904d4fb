/*
 * Reads a Java properties file once, at construction, and serves string, int and boolean lookups
 * over it. It looks first on the context class loader and otherwise in a file found by PathUtil.
 * Any load failure ends the process instead of leaving the reader empty.
 */
package fm.lizhi.push.common.config;

import fm.lizhi.push.common.utils.PathUtil;

import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigReader {

	private static final Logger logger = LoggerFactory.getLogger(ConfigReader.class);

	private Properties conf = new Properties();

	public ConfigReader(String fileRelativePath) {
		read(fileRelativePath);
	}

	@SuppressWarnings("resource")
	private void read(String fileRelativePath) {
		try {
			// Class-loader resource names take no leading slash, so "/push.properties" becomes
			// "push.properties".
			String subPath = fileRelativePath.replaceFirst("/", "");
			InputStream input = Thread.currentThread().getContextClassLoader().getResourceAsStream(subPath);
			// An empty resource stream is treated like a missing one, and the file-system lookup
			// is used instead.
			if (input == null || input.available() <= 0) {
				File file = PathUtil.find(fileRelativePath);
				logger.info("config file found at: {}", file.getAbsolutePath());
				conf.load(new FileReader(file));
			} else {
				logger.info("config file found at: {}", Thread.currentThread().getContextClassLoader().getResource(subPath).getPath());
				conf.load(input);
			}
		} catch (Exception e) {
			logger.error("load config fail, system exit.", e);
			System.exit(-1);
		}
	}

	public String getString(String key) {
		return conf.getProperty(key);
	}

	public String getString(String key, String defaultValue) {
		return conf.getProperty(key, defaultValue);
	}

	public int getInt(String key) {
		// A missing key passes null to parseInt and throws NumberFormatException.
		return Integer.parseInt(getString(key));
	}

	public int getString(String key, int defaultValue) {
		// The default goes through String.valueOf, so a missing key parses back to it; a present
		// non-numeric value still throws.
		return Integer.parseInt(getString(key, String.valueOf(defaultValue)));
	}

	public boolean getBoolean(String key) {
		return Boolean.parseBoolean(getString(key));
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return Boolean.parseBoolean(getString(key, String.valueOf(defaultValue)));
	}

}
