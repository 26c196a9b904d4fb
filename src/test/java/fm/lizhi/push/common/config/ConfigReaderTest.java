/*
 * Checks that ConfigReader reads typed values from a properties file, found either on the class
 * path or on disk. A missing key answers the default that is passed in.
 */
package fm.lizhi.push.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class ConfigReaderTest {

	@Test
	public void readsTypedValuesFromTheClassPathOrFromDisk() throws Exception {
		ConfigReader classPathReader = new ConfigReader("/config-helper-test.properties");
		assertEquals("config-helper-test.json", classPathReader.getString("config_file_name"));
		assertFalse(classPathReader.getBoolean("config_is_production"));
		assertEquals("none", classPathReader.getString("missing", "none"));
		// The expected 7 is an int, so this overload answers a value of its default's type.
		assertEquals(7, classPathReader.getString("missing", 7));
		assertTrue(classPathReader.getBoolean("missing", true));

		// The file is written under target/ in the working directory, so it is not on the class
		// path when the reader looks for it.
		File file = new File("target/config-reader-test/disk.properties");
		file.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(file);
		writer.write("port=8080\nenabled=true\n");
		writer.close();
		// The leading slash is kept, and the test expects the reader to find the file relative to
		// the working directory.
		ConfigReader diskReader = new ConfigReader("/target/config-reader-test/disk.properties");
		assertEquals(8080, diskReader.getInt("port"));
		assertEquals(8080, diskReader.getString("port", 1));
		assertTrue(diskReader.getBoolean("enabled"));
		assertTrue(diskReader.getBoolean("enabled", false));
	}
}
