/*
 * Base for log records that each carry the name of the logger they are written to. getDatetime
 * passes a year-to-millisecond pattern to DateUtil.formatCurrentTime for the current time.
 */
package fm.lizhi.push.common.statlog;

import fm.lizhi.push.common.utils.DateUtil;

public abstract class LogBean {

    private final String loggerName;

    protected LogBean(String loggerName) {
        this.loggerName = loggerName;
    }

    public String getLoggerName() {
        return loggerName;
    }

    public static String getDatetime() {
        return DateUtil.formatCurrentTime("yyyy-MM-dd HH:mm:ss.SSS");
    }
}
