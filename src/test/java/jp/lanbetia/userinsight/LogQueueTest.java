/*
 * Robolectric test of LogQueue's size cap. It enqueues 1001 logs one at a time, expects every
 * callback to run, and expects only 1000 logs to stay in the queue.
 */
package jp.lanbetia.userinsight;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogQueueTest {

    @Test
    public void theQueueKeepsTheNewestThousand() {
        LogQueue queue = new LogQueue(RuntimeEnvironment.getApplication());
        int[] enqueued = {0};
        for (int i = 0; i < 1001; i++) {
            Map log = new HashMap();
            log.put("n", String.valueOf(i));
            queue.enqueue(log, () -> enqueued[0]++);
        }
        assertEquals(1001, enqueued[0]);
        assertEquals(1000, queue.queue.size());
        // Log 0 was dropped as the oldest, so the head of the queue now holds n = 1.
        assertEquals("1", ((Map) queue.queue.get(0)).get("n"));
    }
}
