// Stand-in for the maker's config-centre client, which no registry serves. The centre's store is one
// class-path folder per environment, config-center/production/ and config-center/test/, holding JSON
// documents; each named document is bound onto one new instance of the caller's class with Jackson.
package fm.lizhi.commons.config.service;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import fm.lizhi.commons.config.config.ConfigBean;

import java.io.InputStream;
import java.util.Locale;

public class ConfigService {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * @param group     not used by this stand-in (its caller passes null)
     * @param listener  not used by this stand-in (its caller passes null)
     */
    public static <T> T loadConfig(String group, Class<T> clazz, ConfigBean configBean, Object listener, String... fileNames) {
        try {
            T config = clazz.getDeclaredConstructor().newInstance();
            for (String fileName : fileNames) {
                String path = "config-center/" + configBean.name().toLowerCase(Locale.ROOT) + "/" + fileName;
                InputStream input = Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
                if (input == null) {
                    throw new IllegalStateException("config document not found: " + path);
                }
                try {
                    MAPPER.readerForUpdating(config).readValue(input);
                } finally {
                    input.close();
                }
            }
            return config;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("load config fail, class: " + clazz.getName(), e);
        }
    }
}
