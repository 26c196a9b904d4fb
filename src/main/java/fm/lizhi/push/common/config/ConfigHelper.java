/*
 * Loads a typed configuration object through ConfigService, picking the production or test
 * environment from a ConfigServerInfo.
 */
package fm.lizhi.push.common.config;

import fm.lizhi.commons.config.config.ConfigBean;
import fm.lizhi.commons.config.service.ConfigService;

public class ConfigHelper<T> {

	public static <T> T loadConfigFromDb(ConfigServerInfo configServerInfo, Class<T> loadToClazz) {
		// A missing config_is_production entry reads as false, so TEST is chosen.
		ConfigBean configBean = configServerInfo.isConfigIsProduction() ? ConfigBean.PRODUCTION : ConfigBean.TEST;
		return (T) ConfigService.loadConfig(null, loadToClazz, configBean, null, new String[]{configServerInfo.getConfigFileName()});
	}

}
