/*
 * Drives the Contacts screen over messages seeded in the local database. conversations() stores
 * four messages for the local user and waits for three rows; the tests then check order, names and
 * last text, thumbnail caching, opening a chat, deleting conversations down to the empty view, and
 * that a thumbnail arriving after a scroll does not land on a reused row. Flags set the current
 * user before the screen opens.
 */
package com.teltalix.pensoutemaqui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltalix.pensoutemaqui.app.Contacts;
import com.teltalix.pensoutemaqui.appambient.Flags;
import com.teltalix.pensoutemaqui.businessentities.Message;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

public class ContactsTest extends AppFixture {

    /** Three conversations of this user (or, with an empty user id, this temp user), then the list. */
    private Contacts conversations(String meUser, String meTemp) {
        // Expected rows: m3 makes Ana (user 1) first with 'Pode vir buscar', m2 makes Carla (temp
        // t-x) second, and m0 makes Bruno (user 2) third; m1 is older than m3, so it changes
        // neither Ana's text nor her place.
        dbHelper.insertMessage(new Message("m0", "2", "", meUser, meTemp, "Obrigado", "2026-12-01 07:00:00.000", "Bruno", "Eu"), db);
        dbHelper.insertMessage(new Message("m1", meUser, meTemp, "1", "", "Bom dia", "2026-12-01 08:00:00.000", "Eu", "Ana"), db);
        dbHelper.insertMessage(new Message("m2", "", "t-x", meUser, meTemp, "Oi, tudo bem?", "2026-12-01 09:00:00.000", "Carla", "Eu"), db);
        dbHelper.insertMessage(new Message("m3", "1", "", meUser, meTemp, "Pode vir buscar", "2026-12-01 10:00:00.000", "Ana", "Eu"), db);
        Contacts contacts = Robolectric.buildActivity(Contacts.class).setup().get();
        ListView list = contacts.findViewById(R.id.lvContacts);
        assertTrue(waitFor(() -> list.getChildCount() == 3));
        return contacts;
    }

    private static String text(ListView list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void conversationsShowNewestFirstWithTheirLastTextAndOpenTheChat() {
        Flags.currentTempUserId = "t-me";
        Contacts contacts = conversations("", "t-me");
        ListView list = contacts.findViewById(R.id.lvContacts);

        assertEquals("Ana", text(list, 0, R.id.tvContactName));
        assertEquals("Pode vir buscar", text(list, 0, R.id.tvContactLastMsg));
        assertEquals("Carla", text(list, 1, R.id.tvContactName));
        // Thumbnails are looked up by user id only, so the test waits for user 2's to be cached
        // and then expects user 1's as well.
        assertTrue(waitFor(() -> dbHelper.getImageCacheByUserId(true, "2", db) != null));
        assertNotNull(dbHelper.getImageCacheByUserId(true, "1", db));

        shadowOf(list).performItemClick(1);
        Intent talk = shadowOf(contacts).getNextStartedActivity();
        assertEquals("Carla", talk.getStringExtra("contactName"));
        assertEquals("t-x", talk.getStringExtra("contactTempUserId"));
        // A temp contact carries no user id, so contactUserId is expected to be 0.
        assertEquals(0, talk.getIntExtra("contactUserId", -1));
    }

    @Test
    public void aLoggedUserDeletesConversationsUntilTheEmptyMessageShows() {
        Flags.currentLoggedUser = 7;
        Contacts contacts = conversations("7", "");
        ListView list = contacts.findViewById(R.id.lvContacts);

        // Deleting row 0 removes Ana's messages from the database as well as her row, so Carla
        // moves up.
        delete(contacts, list, 0);
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 2));
        assertEquals("Carla", text(list, 0, R.id.tvContactName));
        assertTrue(dbHelper.getMessagesByUser("1", db).isEmpty());

        delete(contacts, list, 0);
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 1));
        // Once the last row is gone, the list hides and the empty message shows.
        delete(contacts, list, 0);
        TextView empty = contacts.findViewById(R.id.tvNoContactsMessage);
        assertTrue(waitFor(() -> empty.getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void aThumbnailArrivingAfterAScrollStaysOffTheOtherRows() throws Exception {
        Flags.currentTempUserId = "t-me";
        // Ana, dated a day later, is row 0; the 14 temp contacts from the day before follow,
        // newest hour first.
        dbHelper.insertMessage(new Message("a", "1", "", "", "t-me", "Pode vir buscar", "2026-12-02 10:00:00.000", "Ana", "Eu"), db);
        for (int i = 10; i < 24; i++)
            dbHelper.insertMessage(new Message("t" + i, "", "t-" + i, "", "t-me", "Oi", "2026-12-01 " + i + ":00:00.000", "Contato " + i, "Eu"), db);
        // From here the app's background tasks queue instead of running; the first runHeld
        // releases what the screen queued while opening.
        hold();
        Contacts contacts = Robolectric.buildActivity(Contacts.class).setup().get();
        runHeld();
        ListView list = contacts.findViewById(R.id.lvContacts);
        list.setSelection(1);
        assertTrue(waitFor(() -> list.getFirstVisiblePosition() == 1 && list.getChildCount() > 1));
        // After setSelection(1) the top child is the row for position 1, Contato 23, still showing
        // its placeholder.
        ImageView firstShown = list.getChildAt(0).findViewById(R.id.imgChatUser);
        Drawable placeholder = firstShown.getDrawable();

        // Releases the work still queued, which caches user 1's thumbnail; the row now showing a
        // temp contact must keep the very same drawable object.
        runHeld();

        assertNotNull(dbHelper.getImageCacheByUserId(true, "1", db));
        assertSame(placeholder, firstShown.getDrawable());
    }

    /** A long press on the row, then "Excluir conversa". */
    private static void delete(Contacts contacts, ListView list, int position) {
        // Calls onContextItemSelected directly with item id 0 and menu info for the row, using its
        // position as the id too, so no real menu is shown.
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(list.getChildAt(position), position, position);
        contacts.onContextItemSelected(new RoboMenuItem(0) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
    }
}
