/*
 * Checks that LogUtil reloads logback from a given file, so that later log calls go to the
 * appender that file defines. The logback config is written at run time to log only the message to
 * an absolute file.
 */
package fm.lizhi.push.common.utils;

import static org.junit.Assert.assertTrue;

import com.google.common.io.Files;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.slf4j.LoggerFactory;

public class LogUtilTest {

    @Test
    public void loggingFollowsTheGivenLogbackFile() throws Exception {
        File dir = new File("target/log-util-test");
        dir.mkdirs();
        File logFile = new File(dir, "out.log");
        // Deleting the old log keeps a line from an earlier run from passing the check.
        logFile.delete();
        Files.asCharSink(new File(dir, "logback.xml"), StandardCharsets.UTF_8).write(
                "<configuration><appender name=\"FILE\" class=\"ch.qos.logback.core.FileAppender\">"
                + "<file>" + logFile.getAbsolutePath() + "</file><encoder><pattern>%msg%n</pattern></encoder></appender>"
                + "<root level=\"INFO\"><appender-ref ref=\"FILE\"/></root></configuration>");

        // As with PathUtil, the leading slash names a path under the project directory, not an
        // absolute one.
        LogUtil.initLogbackConfig("/target/log-util-test/logback.xml");
        LoggerFactory.getLogger("log.util.test").info("line after re-init");

        assertTrue(Files.asCharSource(logFile, StandardCharsets.UTF_8).read().contains("line after re-init"));
    }
}
