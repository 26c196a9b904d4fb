/*
 * Checks both pusher kinds. The singly pusher calls pushMessageTo once per id, in sync and async
 * modes, and keeps only ids answered with rCode 0. The batch pusher passes the whole list to one
 * call and returns that call's Result.
 */
package fm.lizhi.push.common.service.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import fm.lizhi.commons.service.client.pojo.Result;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PusherTest {

    private final List<Long> ids = Arrays.asList(1L, 2L, 3L, 4L);

    @Test
    public void singlyPusherAnswersTheIdsPushedWithRCodeZero() throws Exception {
        final List<Long> reached = Collections.synchronizedList(new ArrayList<Long>());
        AbstractSinglyPusher<Long, String> pusher = new AbstractSinglyPusher<Long, String>("test target") {
            @Override
            protected Result<Long> pushMessageTo(Long id, String data) {
                reached.add(id);
                // Id 3 throws and id 1 answers rCode 1. The test expects neither to fail the whole
                // push: overall rCode stays 0 and the target is [2, 4].
                if (id == 3L) {
                    throw new IllegalStateException("push to " + id + " failed");
                }
                return new Result<Long>(id % 2 == 0 ? 0 : 1, id);
            }
        };

        Result<List<Long>> result = pusher.pushMessageSync(ids, "hello");
        assertEquals(0, result.rCode());
        assertEquals(Arrays.asList(2L, 4L), result.target());

        reached.clear();
        // The async call returns before pushing. Shutting the pool and awaiting termination waits
        // for the queued pushes, which must reach every id in list order.
        assertEquals(0, pusher.pushMessageAsync(ids, "hello").rCode());
        pusher.threadPool.shutdown();
        assertTrue(pusher.threadPool.awaitTermination(5, TimeUnit.SECONDS));
        assertEquals(ids, reached);
    }

    @Test
    public void batchPusherHandsTheWholeListOn() {
        final Result<List<Long>> answer = new Result<List<Long>>(0, Arrays.asList(1L, 4L));
        final List<List<Long>> batches = new ArrayList<List<Long>>();
        AbstractBatchPusher<Long, String> pusher = new AbstractBatchPusher<Long, String>() {
            @Override
            protected Result<List<Long>> batchPushMessageTo(List<Long> batch, String data) {
                batches.add(batch);
                return answer;
            }
        };

        // The very same Result object comes back, and the list is handed over once, unsplit.
        assertSame(answer, pusher.pushMessageSync(ids, "hello"));
        assertEquals(Collections.singletonList(ids), batches);
    }
}
