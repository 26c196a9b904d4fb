package fm.lizhi.push.common.utils;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.util.StatusPrinter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogUtil {
    /**
     * 重新初始化logback config
     *
     * @param fileRelativePath    配置文件的相对路径
     * @throws Exception 重新配置异常
     */
    public static void initLogbackConfig(String fileRelativePath) throws Exception {

        // This cast only holds when logback is the bound SLF4J backend, otherwise it throws
        // ClassCastException.
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(loggerContext);
        // Call context.reset() to clear any previous configuration, e.g. default
        // configuration. For multi-step configuration, omit calling context.reset().
        loggerContext.reset();
        // If the file is not found, find throws after the reset, which leaves logging without the
        // previous configuration.
        configurator.doConfigure(PathUtil.find(fileRelativePath));

        StatusPrinter.printInCaseOfErrorsOrWarnings(loggerContext);
        // The logger is fetched after reconfiguration so this message goes through the new setup.
        Logger logger = LoggerFactory.getLogger(LogUtil.class);
        logger.info("init logback config complete.");
    }
}
