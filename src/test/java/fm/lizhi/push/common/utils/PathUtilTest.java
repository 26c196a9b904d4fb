/*
 * Checks that PathUtil.find resolves a leading-slash path under the project directory, and that a
 * missing path throws a RuntimeException naming it.
 */
package fm.lizhi.push.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Test;

public class PathUtilTest {

	@Test
	public void findsAFileUnderTheProjectDirAndThrowsForAMissingOne() throws Exception {
		File found = PathUtil.find("/pom.xml");
		assertEquals(new File("pom.xml").getAbsoluteFile(), found.getAbsoluteFile());
		try {
			PathUtil.find("/no-such-dir/missing.properties");
			fail("a missing file should throw");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("/no-such-dir/missing.properties"));
		}
	}
}
