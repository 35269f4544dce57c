/*
 * Feeds push payloads through Host.deliver and checks where cryptography tokens end up and how
 * incoming messages are stored and notified. Each payload built by push is a JSON object with an
 * "action" name and a "parameters" field holding the Gson text of the parameters. Results are
 * polled with waitFor, so these checks tolerate stored rows that appear after the delivery
 * returns. deliverMessage waits for exactly one stored message from user "1" before the caller
 * asserts anything else.
 */
package com.teltalix.pensoutemaqui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Vibrator;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.teltalix.pensoutemaqui.appambient.AndroidSystemUtil;
import com.teltalix.pensoutemaqui.appambient.Flags;
import com.teltalix.pensoutemaqui.businessentities.Message;

import java.util.Map;

import org.junit.Test;

import stub.host.Host;

public class GcmPushTest extends AppFixture {

    /**
     * The parameters are nested as a string, not as an object: toJson yields text, and addProperty
     * stores that text as a JSON string value.
     */
    private static String push(String action, Object parameters) {
        JsonObject push = new JsonObject();
        push.addProperty("action", action);
        push.addProperty("parameters", new Gson().toJson(parameters));
        return push.toString();
    }

    /**
     * Counts the notifications posted so far, through Robolectric's shadow of the
     * NotificationManager. The tests compare it with 1 or 0 after a delivery.
     */
    private int notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    private void deliverMessage(Message message) {
        Host.deliver(push("NewMessage", message));
        // Polls until user "1" has exactly one stored message. A second call for the same sender
        // in one test would wait for a count that is already 2, and the assertion would fail.
        assertTrue(waitFor(() -> dbHelper.getMessagesByUser("1", db).size() == 1));
    }

    @Test
    public void aTempUsersTokenGoesToPreferencesAndAUsersIntoTheDatabase() {
        // The first token has userId 0 and a tempUserId. The second has a real userId of 7 and an
        // empty tempUserId, so the two are kept in different places.
        Host.deliver(push("CryptographyToken", Map.of("token", "temp-token", "userId", 0, "tempUserId", "t-1")));
        Host.deliver(push("CryptographyToken", Map.of("token", "user-token", "userId", 7, "tempUserId", "")));

        // The temp user's token is read from preferences at once, while the user's token is polled
        // for in the database.
        assertEquals("temp-token", AndroidSystemUtil.getTempUserCryptographyToken(app));
        assertTrue(waitFor(() -> "user-token".equals(dbHelper.getUserCryptographyToken(7, db))));
    }

    @Test
    public void aMessageForThisDeviceIsStoredWithBothNamesAndNotified() {
        // The message below carries the tempUserId "t-me", which matches the current temp user.
        Flags.currentTempUserId = "t-me";

        deliverMessage(new Message("m1", "1", "", "", "t-me", "Tem pão?", "2026-12-01 10:00:00.000", "Ana", "Eu"));

        Message stored = dbHelper.getMessagesByTempUser("t-me", db).get(0);
        assertEquals("Tem pão?", stored.text);
        // The contact entry made for the temp user takes the name "Ana" given in the message.
        assertEquals("Ana", dbHelper.getContactListByTempUser("t-me", db).get(0).name);
        // A message for this device must raise one notification and start the vibrator.
        assertEquals(1, notifications());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void aMessageForAnotherUserOrFromTheOpenChatIsStoredWithoutNotification() {
        // The logged user is 2. The first message carries "9" where the second carries "2", so the
        // first one is addressed elsewhere and stays silent.
        Flags.currentLoggedUser = 2;
        deliverMessage(new Message("m1", "1", "", "9", "", "Para outro", "2026-12-01 10:00:00.000", "Ana", "Carla"));
        assertEquals(0, notifications());

        // With the chat of sender 1 open, the message addressed to user 2 is stored but still
        // raises no notification.
        Flags.chatOpenedWithUser = 1;
        // This is delivered directly rather than through deliverMessage, whose wait for exactly
        // one message could no longer succeed. Here the count must reach two.
        Host.deliver(push("NewMessage", new Message("m2", "1", "", "2", "", "Chat aberto", "2026-12-01 10:01:00.000", "Ana", "Bruno")));
        assertTrue(waitFor(() -> dbHelper.getMessagesByUser("1", db).size() == 2));
        assertEquals(0, notifications());
    }
}
