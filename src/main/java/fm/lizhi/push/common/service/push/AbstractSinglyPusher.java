/*
 * Pusher base for targets reached one id at a time: pushMessage calls pushMessageTo for each id in
 * list order and collects the ids whose result code is 0. In async mode it collects nothing, since
 * pushMessageAsync discards the result anyway.
 */
package fm.lizhi.push.common.service.push;

import com.google.common.collect.Lists;

import fm.lizhi.commons.service.client.pojo.Result;

import java.util.List;

public abstract class AbstractSinglyPusher<T, T2> extends AbstractPusher<T, T2> {

    public AbstractSinglyPusher() {
        super();
    }

    public AbstractSinglyPusher(String pushTarget) {
        super(pushTarget);
    }

    public AbstractSinglyPusher(String pushTarget, int threadPoolSize) {
        super(pushTarget, threadPoolSize);
    }

    protected abstract Result<T> pushMessageTo(T id, T2 data);

    @Override
    protected Result<List<T> /* success ids */> pushMessage(List<T> ids, T2 data, boolean isAsync) {
        // Async runs get a zero-capacity list because that path never adds to it.
        List<T> results = Lists.newArrayListWithCapacity(isAsync ? 0 : ids.size());
        for (T id : ids) {
            Result<T> result = null;
            try {
                result = pushMessageTo(id, data);
            } catch (Exception e) {
                String extendLog = isAsync ? "( async )" : "";
                logger.error("push message to " + pushTarget + " " + extendLog + " throw exception, id: " + id + ", data: "
                        + (data instanceof byte[] ? new String((byte[]) data) : data), e);
                continue;
            }
            Integer rCode = result == null ? null : result.rCode();
            // Success needs sync mode, a non-null result and rCode 0. For example, ids [a, b] with
            // codes 0 and 3 return [a], and b is only logged at debug level.
            if (!isAsync && result != null && rCode == 0) {
                results.add(id);
            } else {
                logger.debug("proxy respnose, id:{}, rCode: {}", id, rCode);
            }
        }
        // The overall code is always 0; failed ids show up only by being absent from the list.
        return new Result<List<T>>(0, results);
    }
}
