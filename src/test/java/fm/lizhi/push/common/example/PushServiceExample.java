/*
 * Assembles a push service from config, pusher, control service and stat log. The port and push
 * URL come from the config document of the environment set in a properties file. Ids are pushed
 * one at a time over HTTP POST. A control service is started whose shutdown handler stops the push
 * pool. After pushing, main prints the ids that succeeded and logs a stat bean with the total and
 * success counts.
 */
package fm.lizhi.push.common.example;

import fm.lizhi.commons.service.client.pojo.Result;
import fm.lizhi.push.common.config.ConfigHelper;
import fm.lizhi.push.common.config.ConfigServerInfo;
import fm.lizhi.push.common.service.control.ControllerHandler;
import fm.lizhi.push.common.service.control.ControllerService;
import fm.lizhi.push.common.service.push.AbstractSinglyPusher;
import fm.lizhi.push.common.statlog.LogBean;
import fm.lizhi.push.common.utils.HttpUtil;
import fm.lizhi.push.common.utils.StatLogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A push service made of push-common's parts: it pushes to the ids given on the command line
 * and runs until "shutdown" is posted to its control port.
 */
public class PushServiceExample {

    /** the service's config document in the config centre */
    public static class PushConfig {
        public int controlPort;
        public String pushUrl;
    }

    /**
     * StatLogUtil writes a bean's fields as a name=value line under the name given to super, so
     * these two fields form the logged record.
     */
    static class PushStatLog extends LogBean {
        private int total;
        private int success;

        PushStatLog(int total, int success) {
            super("push.stat");
            this.total = total;
            this.success = success;
        }
    }

    public static void main(String[] args) {
        ConfigServerInfo serverInfo = new ConfigServerInfo("/push-example.properties");
        PushConfig config = ConfigHelper.loadConfigFromDb(serverInfo, PushConfig.class);

        // Each id is appended to the configured URL. A null HTTP answer, which HttpUtil gives for
        // a non-200 reply or a failure, becomes rCode 1, and any answer becomes rCode 0.
        AbstractSinglyPusher<Long, String> pusher = new AbstractSinglyPusher<Long, String>(config.pushUrl) {
            @Override
            protected Result<Long> pushMessageTo(Long id, String data) {
                String answer = HttpUtil.httpPost(pushTarget + id, data, 3000);
                return new Result<Long>(answer != null ? 0 : 1, id);
            }
        };
        final ExecutorService pushPool = Executors.newFixedThreadPool(2);
        pusher.setThreadPool(pushPool);
        // The handler's shutdown only stops the push pool; ControllerServiceTest shows the process
        // exiting with code 0 after the command.
        new ControllerService(config.controlPort, new ControllerHandler() {
            @Override
            public void shutdown() {
                pushPool.shutdown();
            }
        }).start();

        List<Long> ids = new ArrayList<Long>();
        // Without arguments the ids 1, 2 and 3 are pushed; a non-numeric argument makes
        // Long.valueOf throw.
        for (String arg : args.length > 0 ? args : new String[] {"1", "2", "3"}) {
            ids.add(Long.valueOf(arg));
        }
        // The target holds only the ids whose push answered rCode 0.
        List<Long> successIds = pusher.pushMessageSync(ids, "hello").target();
        System.out.println("pushed to: " + successIds);
        StatLogUtil.log(new PushStatLog(ids.size(), successIds.size()));
    }
}
