/*
 * Starts PushServiceExample as a separate JVM and checks its HTTP control port. The port must
 * listen on loopback only and refuse a command other than shutdown with 400 while the process
 * keeps running. A "shutdown" post must be answered "shutdown complete" and the process must then
 * exit with code 0.
 */
package fm.lizhi.push.common.service.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.io.ByteStreams;

import fm.lizhi.push.common.example.PushServiceExample;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class ControllerServiceTest {

    /**
     * This must equal controlPort in the test environment's push-example document, or the probes
     * below never connect.
     */
    private static final int CONTROL_PORT = 18090; // config-center/test/push-example.json

    private Process service;

    /**
     * The request is sent only when the caller reads the response code, so every use reads it.
     */
    private static HttpURLConnection post(String body) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + CONTROL_PORT + "/").openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        OutputStream output = con.getOutputStream();
        output.write(body.getBytes("UTF-8"));
        output.close();
        return con;
    }

    /**
     * A plain TCP connect with a 2 s timeout; any IOException, including a timeout, counts as not
     * listening.
     */
    private static boolean answersOn(InetAddress address) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address, CONTROL_PORT), 2000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void shutdownCommandEndsTheServiceOthersAreRefused() throws Exception {
        // The child JVM reuses this JVM's binary and class path so it finds the example class and
        // its config. Its output goes to a log under target/.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        service = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), PushServiceExample.class.getName())
                .redirectErrorStream(true).redirectOutput(new File("target/push-service-example.log")).start();
        boolean listening = false;
        // Polls up to 200 times at 100 ms (about 20 s), stopping early once the port answers or
        // the child process dies.
        for (int i = 0; i < 200 && !listening && service.isAlive(); i++) {
            listening = answersOn(InetAddress.getLoopbackAddress());
            if (!listening) {
                Thread.sleep(100);
            }
        }
        assertTrue("control port is not listening", listening);
        // Every non-loopback IPv4 address must refuse the connection, so the port is bound to
        // loopback alone.
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    assertFalse("control port answers on " + address, answersOn(address));
                }
            }
        }

        assertEquals(400, post("status").getResponseCode());
        // waitFor returning false shows the rejected command left the process running for 2.5 s.
        assertFalse(service.waitFor(2500, TimeUnit.MILLISECONDS));

        HttpURLConnection con = post("shutdown");
        assertEquals(200, con.getResponseCode());
        assertEquals("shutdown complete", new String(ByteStreams.toByteArray(con.getInputStream()), "UTF-8").trim());
        assertTrue(service.waitFor(10, TimeUnit.SECONDS));
        assertEquals(0, service.exitValue());
    }

    /**
     * Kills the child if the test failed before the shutdown command ended it.
     */
    @After
    public void stopService() {
        if (service != null) {
            service.destroyForcibly();
        }
    }
}
