/*
 * Runs an embedded Jetty server that listens on a given port of the loopback address and hands
 * every request to one handler. The constructors check the arguments. The inherited start() runs
 * run() on its own thread, and any failure while starting the server ends the process.
 */
package fm.lizhi.push.common.service.control;

import com.google.common.base.Preconditions;

import fm.lizhi.push.common.service.AbstractService;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ControllerService extends AbstractService {

    /**
     * Hides the inherited logger and logs under the ControllerHandler class name rather than this
     * class's name.
     */
    private Logger logger = LoggerFactory.getLogger(ControllerHandler.class);

    private int port;
    private AbstractHandler controllerHandler;

    public ControllerService(int port) {
        this(port, new DefaultControllerHandler());
    }
    public ControllerService(int port, AbstractHandler controllerHandler) {
        // Rejects zero and negative ports at construction, so a bad value fails early instead of
        // inside run().
        Preconditions.checkArgument(port > 0, "port is illegal, port: " + port);
        Preconditions.checkNotNull(controllerHandler, "controller handler should not be null");
        this.port = port;
        this.controllerHandler = controllerHandler;
    }

    @Override
    public void run() {
        try {
            logger.info("listening port " + port);
            // Binding to the loopback address means only connections from the same host reach the
            // handler.
            Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            server.setHandler(controllerHandler);
            server.start();
        } catch (Exception e) {
            logger.error("controller service start fail, system exit.", e);
            // Any exception while building or starting the server terminates the JVM with status
            // -1 instead of leaving the process up without its controller.
            System.exit(-1);
        }
    }
}
