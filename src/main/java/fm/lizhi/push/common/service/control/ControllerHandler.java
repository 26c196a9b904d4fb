package fm.lizhi.push.common.service.control;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.DefaultHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Accepts one control command per request, taken from the first line of the request body.
 */
public abstract class ControllerHandler extends DefaultHandler {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    public abstract void shutdown();

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(request.getInputStream()));
            // Only the first line counts, and it is null when the body is empty.
            String command = reader.readLine();
            // The match is exact and case-sensitive; a blank or any other text gets 400 with no
            // body.
            if (StringUtils.isNotBlank(command) && command.equals("shutdown")) {
                logger.info("receive control command: {}", command);
                logger.info("shutdown...");
                // If shutdown() throws, the catch below only logs it, so no response is written
                // and the process does not exit.
                this.shutdown();
                sendResponse(response, "shutdown complete");
                // The exit runs on its own thread after a delay, so the response above can reach
                // the client before the JVM stops.
                systemExitAfter(2000);
            } else {
                logger.warn("receive illegal control command: {}", command);
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                response.getWriter().flush();
            }
        } catch (Exception e) {
            logger.error("process request fail.", e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    /**
     * Exits with status 0 once the delay ends, and also when the sleep is interrupted early.
     */
    private void systemExitAfter(final long mills) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(mills);
                } catch (InterruptedException e) {
                }
                logger.info("system exit");
                System.exit(0);
            }
        }).start();
    }

    private void sendResponse(HttpServletResponse response, String message) {
        try {
            logger.info(message);
            response.setStatus(HttpServletResponse.SC_OK);
            response.getWriter().write(message + SystemUtils.LINE_SEPARATOR);
            response.getWriter().flush();
        } catch (Exception e) {
            logger.error("send reponse fail.", e);
        }
    }
}
