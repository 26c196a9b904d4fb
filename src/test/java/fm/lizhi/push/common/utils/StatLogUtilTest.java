/*
 * Checks StatLogUtil. A LogBean is formatted as one line of name=value pairs, each ended by a
 * backtick, and written both to the logger named by the bean and to a second logger passed in. A
 * plain line goes to a logger found by name.
 */
package fm.lizhi.push.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import fm.lizhi.push.common.statlog.LogBean;

import org.junit.Test;
import org.slf4j.LoggerFactory;

public class StatLogUtilTest {

    static class PushLog extends LogBean {
        private int a = 1;
        private String b = "x";

        PushLog() {
            super("stat.push");
        }
    }

    /**
     * Attaches a started in-memory appender so the test can read the events each logger got.
     */
    private static ListAppender<ILoggingEvent> listen(String loggerName) {
        ListAppender<ILoggingEvent> appender = new ListAppender<ILoggingEvent>();
        appender.start();
        ((Logger) LoggerFactory.getLogger(loggerName)).addAppender(appender);
        return appender;
    }

    @Test
    public void writesOneLinePerBeanToTheBeanAndRtsLoggers() {
        ListAppender<ILoggingEvent> statLog = listen("stat.push");
        ListAppender<ILoggingEvent> rtsLog = listen("stat.rts");

        // Fields a=1 and b="x" give "a=1`b=x`". The line is also returned, so it can be compared
        // with both loggers.
        String line = StatLogUtil.log(new PushLog(), LoggerFactory.getLogger("stat.rts"));
        StatLogUtil.log("stat.push", "plain line");

        assertEquals("a=1`b=x`", line);
        assertEquals(line, statLog.list.get(0).getFormattedMessage());
        assertEquals("plain line", statLog.list.get(1).getFormattedMessage());
        assertEquals(1, rtsLog.list.size());
        assertEquals(line, rtsLog.list.get(0).getFormattedMessage());
        // The datetime must look like 2-digit fields with milliseconds after a four-digit year.
        assertTrue(LogBean.getDatetime().matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3}"));
    }
}
