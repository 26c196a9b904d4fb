/*
 * Writes statistics lines to SLF4J loggers chosen by name and caches each logger in a concurrent
 * map. A LogBean is turned by reflection into "name=value`" pairs, logged, optionally copied to a
 * second logger, and returned. Errors are logged as warnings and swallowed, and the bean variant
 * then returns null.
 */
package fm.lizhi.push.common.utils;

import fm.lizhi.push.common.statlog.LogBean;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatLogUtil {
    private static Logger logger = LoggerFactory.getLogger(StatLogUtil.class);

	private static Map<String, Logger> loggerMap = new ConcurrentHashMap<String, Logger>();

	public static String log(LogBean bean) {
		return log(bean, null);
	}

	public static String log(LogBean bean, Logger rtsLogger) {
		try {
			String loggerName = bean.getLoggerName();
			Logger logger = loggerMap.get(loggerName);
			if (logger == null) {
				logger = LoggerFactory.getLogger(loggerName);
				loggerMap.put(loggerName, logger);
			}
			// Only fields declared by the bean's own class are read; the superclass is used only
			// when that class declares none. A bean with uid=5 and name null gives "uid=5`name=`".
			Field[] fields = bean.getClass().getDeclaredFields();
			if(fields == null || fields.length == 0) {
				fields = bean.getClass().getSuperclass().getDeclaredFields();
			}
			StringBuilder builder = new StringBuilder();
			for (Field field : fields) {
				builder.append(field.getName());
				builder.append("=");
				builder.append(getString(field, bean));
				builder.append("`");
			}
			String logMsg = builder.toString();
			logger.info(logMsg);
			if (rtsLogger != null) {
				rtsLogger.info(logMsg);
			}
			return logMsg;
		} catch (Exception e) {
			StatLogUtil.logger.warn(e.getMessage(), e);
		}
		return null;
	}

	public static void log(String loggerName, String log) {
		try {
			Logger logger = loggerMap.get(loggerName);
			if (logger == null) {
				logger = LoggerFactory.getLogger(loggerName);
				loggerMap.put(loggerName, logger);
			}
			logger.info(log);
		} catch (Exception e) {
			StatLogUtil.logger.warn(e.getMessage(), e);
		}

	}

	/**
	 * Returns "" both for null values and for fields that cannot be read.
	 */
	private static String getString(Field field, Object obj) {
		try {
			field.setAccessible(true);
			Object value = field.get(obj);
			if (value == null) {
				return "";
			}
			return String.valueOf(value);
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
			return "";
		}
	}
}
