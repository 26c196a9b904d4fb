/*
 * Checks that ConfigHelper binds the config document named in a class-path properties file onto a
 * new ServiceConfig. The document is taken from the environment that the properties file selects.
 */
package fm.lizhi.push.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ConfigHelperTest {

	public static class ServiceConfig {
		public int port;
		public String env;
	}

	@Test
	public void loadsTheNamedDocumentOfTheChosenEnvironment() {
		ConfigServerInfo serverInfo = new ConfigServerInfo("/config-helper-test.properties");
		assertEquals("config-helper-test.json", serverInfo.getConfigFileName());
		assertFalse(serverInfo.isConfigIsProduction());

		ServiceConfig config = ConfigHelper.loadConfigFromDb(serverInfo, ServiceConfig.class);
		assertEquals(18081, config.port);
		assertEquals("test", config.env);

		// Flipping the flag on the same ConfigServerInfo is enough to switch documents. The next
		// load returns production values (28081) in place of test values (18081).
		serverInfo.setConfigIsProduction(true);
		config = ConfigHelper.loadConfigFromDb(serverInfo, ServiceConfig.class);
		assertEquals(28081, config.port);
		assertEquals("production", config.env);
	}
}
