/*
 * Base for pushers that send data to a list of ids, either on the caller's thread through
 * pushMessageSync or on a fixed thread pool through pushMessageAsync. Subclasses supply
 * pushMessage, which receives an isAsync flag so it can tell the two paths apart. pushTarget is
 * only a label that subclasses may use in their logs.
 */
package fm.lizhi.push.common.service.push;

import fm.lizhi.commons.service.client.pojo.Result;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractPusher<T, T2> {

    protected Logger logger = LoggerFactory.getLogger(this.getClass());

    protected ExecutorService threadPool;
    protected String pushTarget;

    public AbstractPusher() {
        // The default pool size is one more than the number of available processors; on an 8-core
        // machine that gives 9 threads. pushTarget stays null.
        this(null, Runtime.getRuntime().availableProcessors() + 1);
    }

    public AbstractPusher(String pushTarget) {
        this(pushTarget, Runtime.getRuntime().availableProcessors() + 1);
    }

    public AbstractPusher(String pushTarget, int threadPoolSize) {
        this.pushTarget = pushTarget;
        this.threadPool = Executors.newFixedThreadPool(threadPoolSize);
    }

    protected abstract Result<List<T>/* success ids */> pushMessage(List<T> ids, T2 data, boolean isAsync);

    public Result<Void> pushMessageAsync(final List<T> ids, final T2 data) {
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                pushMessage(ids, data, true);
            }
        });
        // Returns code 0 as soon as the task is queued. The push's own result and any exception
        // stay inside the pool thread and never reach the caller.
        return new Result<Void>(0, null);
    }

    public Result<List<T>/* success ids */> pushMessageSync(final List<T> ids, final T2 data) {
        return pushMessage(ids, data, false);
    }

    public void setThreadPool(ExecutorService threadPool) {
        // Replaces the pool for later async pushes; the pool created in the constructor is not
        // shut down here.
        this.threadPool = threadPool;
    }
}
