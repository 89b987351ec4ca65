package jp.quavalor.popinfo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import java.util.List;

import jp.quavalor.popinfo.sdk.activation.NotificationSettings;
import jp.quavalor.popinfo.sdk.common.MessageUris;
import jp.quavalor.popinfo.sdk.data.PopinfoMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PopinfoUtilsTest {

    private static void store(Context context, long id, String title, long sent, int read) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("title", title);
        values.put("content_type", "text/html");
        values.put("content", "<p>" + title + "</p>");
        values.put("url", "2");
        values.put("sent", sent);
        values.put("read", read);
        context.getContentResolver().insert(MessageUris.getUri(context), values);
    }

    @Test
    public void storedMessagesComeNewestFirstUpToTheMessageCount() {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PopinfoProvider.class, context.getPackageName() + ".popinfo");
        NotificationSettings.setMessagesNum(context, 2);
        store(context, 1, "old", 1000L, 0);
        store(context, 2, "newest", 3000L, 1);
        store(context, 3, "middle", 2000L, 0);

        List<PopinfoMessage> messages = PopinfoUtils.getPopinfoMessages(context);

        assertEquals(2, messages.size());
        PopinfoMessage newest = messages.get(0);
        assertEquals(2L, newest.id);
        assertEquals("newest", newest.title);
        assertEquals("text/html", newest.contentType);
        assertEquals("2", newest.url);
        assertTrue(newest.read);
        assertEquals("middle", messages.get(1).title);
        assertFalse(messages.get(1).read);
    }
}
