/*
 * Tests the paged supplier list in SupplierResult. search builds the intent the search screen
 * sends for a group in São Paulo, Campinas. results starts the activity with that intent and waits
 * until the list has an adapter and a visible row. search, results and check are package-visible,
 * and SupplierDetailsTest calls results. With the default data group 1 has 23 suppliers: page 1
 * holds 20 rows and page 2 holds 3. The tests cover paging bounds and a failed page fetched again.
 * They also check state kept across rotation and across a parcelled Bundle restart, the
 * checked-supplier banner, and one message sent to several checked suppliers.
 */
package com.teltalix.pensoutemaqui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.teltalix.pensoutemaqui.app.SupplierResult;
import com.teltalix.pensoutemaqui.app.TalkToMany;
import com.teltalix.pensoutemaqui.appambient.Flags;
import com.teltalix.pensoutemaqui.appambient.PTADBHelper;
import com.teltalix.pensoutemaqui.businessentities.Supplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SupplierResultTest extends AppFixture {

    /** The search screen's intent: a group in São Paulo, Campinas. */
    static Intent search(String groupId) {
        // The district and subdistrict ids are empty, so the region stops at the city. groupName
        // ends in a space, while the expected title is "Alimentação - Campinas".
        return new Intent().putExtra("groupId", groupId).putExtra("stateId", "1").putExtra("cityId", "1")
                .putExtra("districtId", "").putExtra("subdistrictId", "")
                .putExtra("regionName", "Campinas").putExtra("groupName", "Alimentação ");
    }

    static ActivityController<SupplierResult> results(String groupId) {
        ActivityController<SupplierResult> controller = Robolectric.buildActivity(SupplierResult.class, search(groupId)).setup();
        ListView list = controller.get().findViewById(R.id.lvSupplierResult);
        // The waitFor result is not asserted, so a search with no rows still returns its
        // controller after the wait. Callers assert what they need.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        return controller;
    }

    private static String pageFeedback(SupplierResult result) {
        return ((TextView) result.findViewById(R.id.tvPageFeedback)).getText().toString();
    }

    private static int rows(SupplierResult result) {
        return ((ListView) result.findViewById(R.id.lvSupplierResult)).getAdapter().getCount();
    }

    /** Checks the box of the visible row at that position. */
    static void check(SupplierResult result, int position) {
        ListView list = result.findViewById(R.id.lvSupplierResult);
        // getChildAt counts the rows currently laid out, not adapter positions, so the position
        // must be a visible row. performClick returns true only when the box had a click listener.
        assertTrue(list.getChildAt(position).findViewById(R.id.cbxCheckSupplier).performClick());
    }

    @Test
    public void aPageOfTwentyWithThumbnailsCounterAndNextPage() {
        SupplierResult result = results("1").get();

        assertEquals("Alimentação - Campinas", result.getTitle().toString());
        assertEquals(20, rows(result));
        // The counter shows current page/total pages: 23 suppliers at 20 per page gives "1/2".
        assertEquals("1/2", pageFeedback(result));
        assertEquals(View.VISIBLE, result.findViewById(R.id.navigationWrapper).getVisibility());
        // Thumbnails keep loading after the rows appear, so supplier 19's cache entry is polled
        // for.
        assertTrue(waitFor(() -> dbHelper.getImageCacheBySupplierId(true, 19, db) != null));

        click(result, R.id.btnNextPage);
        assertTrue(waitFor(() -> rows(result) == 3));
        assertEquals("2/2", pageFeedback(result));
    }

    @Test
    public void pagingStopsAtTheFirstAndLastPages() {
        SupplierResult result = results("1").get();
        // On page 1, back and first change nothing. Next and last on the final page likewise leave
        // "2/2".
        click(result, R.id.btnBackPage);
        click(result, R.id.btnFirstPage);
        assertEquals("1/2", pageFeedback(result));

        click(result, R.id.btnLastPage);
        assertTrue(waitFor(() -> rows(result) == 3));
        click(result, R.id.btnNextPage);
        click(result, R.id.btnLastPage);
        assertEquals("2/2", pageFeedback(result));

        click(result, R.id.btnFirstPage);
        assertEquals("1/2", pageFeedback(result));
        // Returning to page 1 shows its 20 rows again.
        assertEquals(20, rows(result));
    }

    @Test
    public void aPageThatFailedIsFetchedAgainOnTheNextVisit() throws Exception {
        SupplierResult result = results("1").get();
        TextView message = result.findViewById(R.id.txvSupplierCallbackMsg);
        // Stopping the test service makes the page-2 request fail and show the failure message.
        service.stop();

        click(result, R.id.btnNextPage);
        assertTrue(waitFor(() -> message.getVisibility() == View.VISIBLE));
        assertEquals("Falha buscando resultados", message.getText().toString());

        service.start(80);
        // Going back shows page 1 again, where the menu confirms nothing is checked. The next
        // visit to page 2 must fetch it anew instead of keeping the failure.
        click(result, R.id.btnBackPage);
        shadowOf(result).clickMenuItem(R.id.action_suppliers_message);
        assertEquals("Nenhum item selecionado", toast());
        click(result, R.id.btnNextPage);
        assertTrue(waitFor(() -> rows(result) == 3));
        assertEquals("2/2", pageFeedback(result));
    }

    @Test
    public void jumpingToTheLastPageLoadsItsThumbnailsAndSurvivesRotation() {
        JsonArray suppliers = service.data.getAsJsonArray("suppliers");
        // Twenty copies of the second supplier, ids 101 to 120, bring group 1 to 43 suppliers. At
        // 20 per page that makes 3 pages, and the last page holds 3 rows.
        for (int id = 101; id <= 120; id++) {
            JsonObject copy = suppliers.get(1).getAsJsonObject().deepCopy();
            copy.addProperty("id", id);
            suppliers.add(copy);
        }
        ActivityController<SupplierResult> controller = results("1");

        click(controller.get(), R.id.btnLastPage);
        assertTrue(waitFor(() -> rows(controller.get()) == 3));
        // Supplier 120 is on the last page, and its thumbnail must be cached before the rotation.
        assertTrue(waitFor(() -> dbHelper.getImageCacheBySupplierId(true, 120, db) != null));
        // Row 2 is checked on page 3. After recreate, the counter "3/3", the 3 rows and the banner
        // must all come back.
        check(controller.get(), 2);
        SupplierResult result = controller.recreate().get();

        assertEquals("3/3", pageFeedback(result));
        assertEquals(3, rows(result));
        assertEquals("1 item selecionado", ((TextView) result.findViewById(R.id.tvTopMessage)).getText().toString());
    }

    @Test
    public void aRotationBeforeTheFirstPageArrivesFetchesIt() throws Exception {
        // With the loads held, the first page has not arrived when the activity is recreated.
        // After runHeld, the new instance must still show page 1.
        hold();
        ActivityController<SupplierResult> controller = Robolectric.buildActivity(SupplierResult.class, search("1")).setup();

        SupplierResult result = controller.recreate().get();
        runHeld();

        assertEquals(20, rows(result));
        assertEquals("1/2", pageFeedback(result));
    }

    @Test
    public void pagesComeBackWhenTheProcessIsRestarted() {
        ActivityController<SupplierResult> before = results("1");
        check(before.get(), 1);
        Bundle saved = new Bundle();
        before.saveInstanceState(saved);

        // Writing the Bundle to a Parcel and reading it back gives state like a restarted
        // process's, where only parcelled values survive.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(saved);
        parcel.setDataPosition(0);
        // The app's class loader lets the unparcelled Bundle rebuild the app's own Parcelable
        // values.
        Bundle restored = parcel.readBundle(SupplierResult.class.getClassLoader());
        SupplierResult result = Robolectric.buildActivity(SupplierResult.class, search("1")).setup(restored).get();

        assertEquals(20, rows(result));
        assertEquals("1 item selecionado", ((TextView) result.findViewById(R.id.tvTopMessage)).getText().toString());
        ListView list = result.findViewById(R.id.lvSupplierResult);
        for (int i = 0; i < rows(result); i++) {
            Supplier supplier = (Supplier) list.getAdapter().getItem(i);
            // Only supplier 13 is a public utility in this data, and that flag must survive the
            // parcel round trip.
            assertEquals(supplier.id == 13, supplier.isPublicUtility);
        }
    }

    @Test
    public void anEmptySearchSaysSo() {
        // results is not used here because group 11 has no suppliers, and its wait for a row would
        // only time out.
        SupplierResult result = Robolectric.buildActivity(SupplierResult.class, search("11")).setup().get();
        TextView message = result.findViewById(R.id.txvSupplierCallbackMsg);

        assertTrue(waitFor(() -> message.getVisibility() == View.VISIBLE));
        assertEquals("Nenhum resultado encontrado", message.getText().toString());
    }

    @Test
    public void theBannerCountsTheCheckedSuppliersOfThePage() {
        SupplierResult result = results("1").get();
        TextView banner = result.findViewById(R.id.tvTopMessage);

        // The banner pluralizes: one check reads "1 item selecionado", two read "2 itens
        // selecionados".
        check(result, 0);
        assertEquals("1 item selecionado", banner.getText().toString());
        check(result, 1);
        assertEquals("2 itens selecionados", banner.getText().toString());
        check(result, 0);
        check(result, 1);
        // Unchecking both rows leaves no selection, and the banner collapses to a height of 1.
        assertEquals(1, banner.getLayoutParams().height);
    }

    @Test
    public void theMessageMenuWithNothingCheckedOnlyToasts() {
        SupplierResult result = results("1").get();

        // With nothing checked, the message menu only toasts and starts nothing.
        shadowOf(result).clickMenuItem(R.id.action_suppliers_message);

        assertEquals("Nenhum item selecionado", toast());
        assertNull(shadowOf(result).getNextStartedActivity());
    }

    @Test
    public void rotationKeepsThePagesAndTheChecks() {
        ActivityController<SupplierResult> controller = results("1");
        click(controller.get(), R.id.btnNextPage);
        assertTrue(waitFor(() -> rows(controller.get()) == 3));
        check(controller.get(), 2);

        // A rotation on page 2 keeps the page, its 3 rows and the check on row 2.
        SupplierResult result = controller.recreate().get();

        assertEquals("2/2", pageFeedback(result));
        assertEquals(3, rows(result));
        assertEquals("1 item selecionado", ((TextView) result.findViewById(R.id.tvTopMessage)).getText().toString());
    }

    @Test
    public void oneTextGoesToTheCheckedSuppliers() {
        startUp();
        SupplierResult result = results("1").get();
        // The test waits for supplier 2's thumbnail before checking rows 0 and 1, the first two
        // suppliers.
        assertTrue(waitFor(() -> dbHelper.getImageCacheBySupplierId(true, 2, db) != null));
        check(result, 0);
        check(result, 1);
        shadowOf(result).clickMenuItem(R.id.action_suppliers_message);
        TalkToMany talk = open(TalkToMany.class, shadowOf(result).getNextStartedActivity());
        // Each name is followed by ", ", in row order, so the list ends with a trailing separator.
        assertEquals("Padaria Trigo de Ouro, Pão da Vila, ", ((TextView) talk.findViewById(R.id.tvSendToManyNames)).getText().toString());

        ((TextView) talk.findViewById(R.id.tbxMessage)).setText("Vocês entregam?");
        click(talk, R.id.btnSendMessageToMany);

        assertTrue(waitFor(talk::isFinishing));
        assertEquals("Mensagem enviada", toast());
        // One text sent to two suppliers yields two service messages and two contacts for the temp
        // user. The first contact's last message is the text that was sent.
        assertEquals(2, service.messages.size());
        PTADBHelper.ContactItem contact = dbHelper.getContactListByTempUser(Flags.currentTempUserId, db).get(0);
        assertEquals("Vocês entregam?", contact.lastMessageText);
        assertEquals(2, dbHelper.getContactListByTempUser(Flags.currentTempUserId, db).size());
    }
}
