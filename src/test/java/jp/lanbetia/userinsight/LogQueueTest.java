package jp.lanbetia.userinsight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogQueueTest {

    private static Map log(int n) {
        Map m = new HashMap();
        m.put("n", String.valueOf(n));
        return m;
    }

    @Test
    public void archivedQueueIsRestoredAndCappedAtAThousand() {
        Context context = RuntimeEnvironment.getApplication();
        LogQueue queue = new LogQueue(context);
        int[] enqueued = {0};
        for (int i = 0; i < 1001; i++) {
            queue.enqueue(log(i), () -> enqueued[0]++);
        }
        assertEquals(1001, enqueued[0]);
        assertEquals(1000, queue.queue.size());
        assertEquals("1", ((Map) queue.queue.get(0)).get("n"));

        queue.archiveQueue();
        assertNull(queue.queue);
        LogQueue next = new LogQueue(context);
        next.restoreQueue();
        assertEquals(1000, next.queue.size());
        next.dequeue(2);
        assertEquals("3", ((Map) next.queue.get(0)).get("n"));
    }
}
