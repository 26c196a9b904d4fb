/*
 * Pusher base for targets that accept many ids in one call: pushMessage forwards the whole id list
 * to batchPushMessageTo, and sync and async calls take the same path.
 */
package fm.lizhi.push.common.service.push;

import fm.lizhi.commons.service.client.pojo.Result;

import java.util.List;

public abstract class AbstractBatchPusher<T, T2> extends AbstractPusher<T, T2> {

    public AbstractBatchPusher() {
        super();
    }

    public AbstractBatchPusher(String pushTarget) {
        super(pushTarget);
    }

    public AbstractBatchPusher(String pushTarget, int threadPoolSize) {
        super(pushTarget, threadPoolSize);
    }

    /**
     * Implementations send data to all ids in one request and return the ids that succeeded.
     */
    protected abstract Result<List<T>> /* success ids */ batchPushMessageTo(List<T> ids, T2 data);

    @Override
    protected Result<List<T>> /* success ids */ pushMessage(List<T> ids, T2 data, boolean isAsync) {
        return batchPushMessageTo(ids, data);
    }
}
