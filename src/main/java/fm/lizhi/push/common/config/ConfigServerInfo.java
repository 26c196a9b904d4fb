/*
 * Reads a local properties file and keeps its config_file_name and config_is_production entries,
 * which ConfigHelper.loadConfigFromDb uses to choose what to load.
 */
package fm.lizhi.push.common.config;

public class ConfigServerInfo {

	private ConfigReader configReader;

	private boolean configIsProduction;

	private String configFileName;

	public ConfigServerInfo(String fileRelativePath) {
		this.configReader = new ConfigReader(fileRelativePath);
		// Stays null if the key is absent, because ConfigReader does not require it.
		this.configFileName = configReader.getString("config_file_name");
		// Only a value of "true", ignoring case, yields production.
		this.configIsProduction = configReader.getBoolean("config_is_production");
	}

	public ConfigReader getConfigReader() {
		return configReader;
	}

	public void setConfigReader(ConfigReader configReader) {
		this.configReader = configReader;
	}

	public boolean isConfigIsProduction() {
		return configIsProduction;
	}

	public void setConfigIsProduction(boolean configIsProduction) {
		this.configIsProduction = configIsProduction;
	}

	public String getConfigFileName() {
		return configFileName;
	}

	public void setConfigFileName(String configFileName) {
		this.configFileName = configFileName;
	}
}
