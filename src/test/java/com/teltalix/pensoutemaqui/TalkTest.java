/*
 * Drives the Talk chat activity under Robolectric for a conversation with contact user id 1, with
 * the stub web service answering its calls. chatWithBakery builds the screen, send types into the
 * message box and presses send, and row reads one view of a list row. The tests check three
 * things: a sent message reaches both the service and the local database with a date, a reply
 * pushed back to this device shows up, a quick pause and resume starts no extra background task,
 * and blank text only raises a toast. Each test pauses its controller before it ends.
 */
package com.teltalix.pensoutemaqui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.widget.ListView;
import android.widget.TextView;

import com.teltalix.pensoutemaqui.app.Talk;
import com.teltalix.pensoutemaqui.appambient.Flags;
import com.teltalix.pensoutemaqui.businessentities.Message;

import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stub.host.Host;

public class TalkTest extends AppFixture {

    /**
     * The contact id goes in as the int 1, while the database lookups below query it as the string
     * "1". setup() takes the activity through create, start and resume before returning the
     * controller.
     */
    private static ActivityController<Talk> chatWithBakery() {
        Intent intent = new Intent().putExtra("contactName", "Padaria Trigo de Ouro").putExtra("contactUserId", 1);
        return Robolectric.buildActivity(Talk.class, intent).setup();
    }

    private static void send(Talk talk, String text) {
        TextView box = talk.findViewById(R.id.tbxMessage);
        // Makes the message box the activity's focused view before typing, as a user's tap on it
        // would.
        shadowOf(talk).setCurrentFocus(box);
        box.setText(text);
        click(talk, R.id.btnSendMessage);
    }

    /**
     * getChildAt counts the rows currently laid out, not adapter positions. That is the same thing
     * here only because the list never holds more than two rows.
     */
    private static TextView row(ListView list, int position, int id) {
        return list.getChildAt(position).findViewById(id);
    }

    @Test
    public void aSentMessageIsStoredDatedAndAnswersArrive() throws Exception {
        startUp();
        ActivityController<Talk> controller = chatWithBakery();
        Talk talk = controller.get();
        ListView list = talk.findViewById(R.id.lvMessages);

        send(talk, "Tem pão de queijo?");

        // Both conditions must hold in the same poll: exactly one stored message for the contact,
        // and that message already carries its creation date.
        assertTrue(waitFor(() -> dbHelper.getMessagesByUser("1", db).size() == 1 && dbHelper.getMessagesByUser("1", db).get(0).dateCreate != null));
        // The text has non-ASCII letters. The stub decodes query values as UTF-8, so this also
        // checks that the app's encoding survives the round trip.
        assertEquals("Tem pão de queijo?", service.messages.get(0).get("text").getAsString());
        assertTrue(waitFor(() -> list.getChildCount() == 1 && row(list, 0, R.id.tvMessageDate).length() > 0));
        // Rows of messages this device sent are drawn white; the reply checked below is drawn
        // black.
        assertEquals(Color.WHITE, row(list, 0, R.id.tvMessageText).getCurrentTextColor());
        assertNotNull(dbHelper.getImageCacheByUserId(true, "1", db));

        // The bakery answers through the service, which pushes to this device.
        new URL("http://pta-service.example/service/ptaservice.svc/web/NewMessage?fromUserId=1&fromTempUserId=&toUserId=0&toTempUserId="
                + Flags.currentTempUserId + "&text=Temos%20sim&uniqueId=resposta-1").openStream().close();
        // toUserId=0 is read by the stub as "no user", so the reply goes to this device's
        // temporary user. Exactly one push must be waiting for this device when it is delivered.
        assertEquals(1, Host.deliverPushes(service));

        assertTrue(waitFor(() -> list.getChildCount() == 2));
        assertEquals("Temos sim", row(list, 1, R.id.tvMessageText).getText().toString());
        assertEquals(Color.BLACK, row(list, 1, R.id.tvMessageText).getCurrentTextColor());
        controller.pause();
    }

    @Test
    public void aQuickPauseAndResumeKeepsOnePollingLoop() {
        AtomicInteger started = new AtomicInteger();
        // Counts every AsyncTask the app executes while still running each one on the serial
        // executor, so the app behaves as it normally would.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            started.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(task);
        });
        ActivityController<Talk> controller = chatWithBakery();
        // The contact's thumbnail, the first look at the conversation, then the delayed re-check.
        assertTrue(waitFor(() -> started.get() == 3));

        controller.pause().resume();
        // The condition is never true, so this only lets about 300 ms of real time pass while the
        // main looper advances 50 ms per pass. Any task the quick pause and resume scheduled would
        // start in that window.
        Host.waitFor(() -> false, 300);

        assertEquals(3, started.get());
        controller.pause();
    }

    @Test
    public void anEmptyTextOnlyToasts() {
        ActivityController<Talk> controller = chatWithBakery();

        // Two spaces are treated as no text at all.
        send(controller.get(), "  ");

        assertEquals("Digite o texto da mensagem para enviar.", toast());
        List<Message> stored = dbHelper.getMessagesByUser("1", db);
        assertTrue(stored.isEmpty());
        controller.pause();
    }
}
