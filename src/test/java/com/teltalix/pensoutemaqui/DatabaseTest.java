/*
 * Checks PTADBHelper directly on the fixture's database: the strictly-later filter of the message
 * queries, grouping messages into one newest-first contact per person, and the image cache's
 * expiry and size eviction.
 */
package com.teltalix.pensoutemaqui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.util.Base64;

import com.teltalix.pensoutemaqui.appambient.Globals;
import com.teltalix.pensoutemaqui.appambient.PTADBHelper;
import com.teltalix.pensoutemaqui.businessentities.Message;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Test;

/** The rules of the local database that the chat, the conversation list and the image caches rest on. */
public class DatabaseTest extends AppFixture {

    /**
     * The text is 'texto ' plus the id, which the contact test reads back as lastMessageText.
     */
    private void message(String id, String fromUser, String fromTempUser, String toUser, String toTempUser, String date) {
        dbHelper.insertMessage(new Message(id, fromUser, fromTempUser, toUser, toTempUser, "texto " + id, date, "De", "Para"), db);
    }

    @Test
    public void theAfterFormsGiveOnlyWhatCameLater() {
        // All three involve user 1; after 08:00 is strictly later, so m1 drops while m2 and m3
        // stay in time order, and for t-me after 09:00 only m3 remains.
        message("m1", "", "t-me", "1", "", "2026-12-01 08:00:00.000");
        message("m2", "1", "", "", "t-me", "2026-12-01 09:00:00.000");
        message("m3", "", "t-me", "1", "", "2026-12-01 10:00:00.000");

        assertEquals(3, dbHelper.getMessagesByUser("1", db).size());
        List<Message> later = dbHelper.getMessagesByUserAfter("1", db, "2026-12-01 08:00:00.000");
        assertEquals("m2", later.get(0).id);
        assertEquals("m3", later.get(1).id);
        assertEquals(2, later.size());
        assertEquals(1, dbHelper.getMessagesByTempUserAfter("t-me", "2026-12-01 09:00:00.000", db).size());
    }

    @Test
    public void eachPersonIsOneConversationNewestFirst() {
        // t-me's conversations are user 1 through m1 and m3 and temp t-x through m2; m4 does not
        // involve t-me and is ignored, and m3 being newest puts user 1 first with its text.
        message("m1", "", "t-me", "1", "", "2026-12-01 08:00:00.000");
        message("m2", "", "t-x", "", "t-me", "2026-12-01 09:00:00.000");
        message("m3", "1", "", "", "t-me", "2026-12-01 10:00:00.000");
        message("m4", "", "t-other", "", "t-x", "2026-12-01 11:00:00.000");

        List<PTADBHelper.ContactItem> contacts = dbHelper.getContactListByTempUser("t-me", db);

        assertEquals(2, contacts.size());
        assertEquals("1", contacts.get(0).userId);
        assertEquals("texto m3", contacts.get(0).lastMessageText);
        assertEquals("", contacts.get(1).userId);
        assertEquals("t-x", contacts.get(1).tempUserId);
    }

    /**
     * A real 4x4 PNG, so the cache read can decode it to a non-null bitmap.
     */
    private static String image() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return Base64.encodeToString(png.toByteArray(), Base64.DEFAULT);
    }

    @Test
    public void theImageCacheDropsExpiredEntriesAndKeepsWithinItsSize() {
        String image = image();
        dbHelper.setImageCache(true, image, "velha", 5, 0, 10, db);
        // Back-dating every row one minute past the duration makes the supplier 5 thumbnail
        // expired, so the read returns null.
        long tooOld = System.currentTimeMillis() - (Globals.DEFAULT_DISK_IMAGE_CACHE_DURATION_IN_MINUTES + 1) * 60000L;
        db.execSQL("UPDATE tb_image_cache SET created = ?", new Object[]{tooOld});
        assertNull(dbHelper.getImageCacheBySupplierId(true, 5, db));

        int third = Globals.DEFAULT_DISK_IMAGE_CACHE_MAX_SIZE_IN_KBYTES / 3;
        dbHelper.setImageCache(false, image, "a.png", 1, 0, third, db);
        dbHelper.setImageCache(false, image, "b.png", 1, 0, third, db);
        dbHelper.setImageCache(false, image, "c.png", 1, 0, third, db);
        assertNotNull(dbHelper.getImageCacheByFileName(false, "a.png", db));
        // With a 300 KB limit, third is 100: adding d leaves a budget of 200, so a, whose total
        // with the newer rows is 300, is evicted while b, at 200, is kept.
        dbHelper.setImageCache(false, image, "d.png", 1, 0, third, db);

        assertNull(dbHelper.getImageCacheByFileName(false, "a.png", db));
        assertNotNull(dbHelper.getImageCacheByFileName(false, "b.png", db));
        assertNotNull(dbHelper.getImageCacheByFileName(false, "d.png", db));
    }
}
