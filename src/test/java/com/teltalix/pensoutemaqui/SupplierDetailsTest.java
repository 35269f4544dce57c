/*
 * Tests SupplierDetails as it is reached from a search result. firstSupplierDetails opens the
 * results for group 1 and waits until supplier 1's thumbnail is cached. It then taps the first row
 * and opens the intent that the tap started. The tests check the title, address, phones and
 * thumbnails, and that tapping a thumbnail shows its bitmap in the image switcher. They also cover
 * the send-message flow, which depends on the temp details and on who is logged in, and the votes
 * the test service records. A refused vote comes from opening details for supplier id 999, passed
 * as Gson JSON in the "supplier" extra.
 */
package com.teltalix.pensoutemaqui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.teltalix.pensoutemaqui.app.SupplierDetails;
import com.teltalix.pensoutemaqui.app.SupplierResult;
import com.teltalix.pensoutemaqui.app.Talk;
import com.teltalix.pensoutemaqui.app.TempDetailsSettings;
import com.teltalix.pensoutemaqui.appambient.AndroidSystemUtil;
import com.teltalix.pensoutemaqui.appambient.Flags;
import com.teltalix.pensoutemaqui.businessentities.Phone;
import com.teltalix.pensoutemaqui.businessentities.Supplier;
import com.teltalix.pensoutemaqui.businessentities.SupplierImage;

import org.junit.Test;

public class SupplierDetailsTest extends AppFixture {

    /** Taps the first supplier of a search, once its thumbnail shows, and opens its details. */
    private SupplierDetails firstSupplierDetails() {
        SupplierResult result = SupplierResultTest.results("1").get();
        assertTrue(waitFor(() -> dbHelper.getImageCacheBySupplierId(true, 1, db) != null));
        // performItemClick returns true only when the click was handled, so the assertion fails if
        // row 0 does nothing.
        assertTrue(shadowOf((ListView) result.findViewById(R.id.lvSupplierResult)).performItemClick(0));
        return open(SupplierDetails.class, shadowOf(result).getNextStartedActivity());
    }

    private static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void detailsShowTextsPhonesAndEachImage() {
        SupplierDetails details = firstSupplierDetails();

        // Supplier 1 shows two phone rows and three thumbnails.
        assertEquals("Padaria Trigo de Ouro", details.getTitle().toString());
        assertEquals("Rua das Flores, 120", ((TextView) details.findViewById(R.id.tvAddress)).getText().toString());
        assertEquals("Telefones", ((TextView) details.findViewById(R.id.tvPhones)).getText().toString());
        assertEquals(2, ((LinearLayout) details.findViewById(R.id.llPhones)).getChildCount());
        LinearLayout thumbs = details.findViewById(R.id.llThumbsWrapper);
        assertEquals(3, thumbs.getChildCount());
        ImageView lastThumb = (ImageView) thumbs.getChildAt(2);
        // Thumbnails load asynchronously. The test waits until the last thumbnail's drawable is
        // 200 px wide, then expects "s01_3.png" in the image cache.
        assertTrue(waitFor(() -> lastThumb.getDrawable().getIntrinsicWidth() == 200));
        assertNotNull(dbHelper.getImageCacheByFileName(false, "s01_3.png", db));

        lastThumb.performClick();

        // The switcher's new image is the one the thumbnail shows.
        Bitmap shown = ((BitmapDrawable) lastThumb.getDrawable()).getBitmap();
        ImageSwitcher switcher = details.findViewById(R.id.isCurrentImage);
        // An ImageSwitcher alternates between two ImageViews, so the bitmap may sit in either
        // child.
        assertTrue(switcherHolds(switcher, 0, shown) || switcherHolds(switcher, 1, shown));
    }

    private static boolean switcherHolds(ImageSwitcher switcher, int child, Bitmap bitmap) {
        Drawable drawable = ((ImageView) switcher.getChildAt(child)).getDrawable();
        // The bitmap is compared by identity (==), so the switcher must reuse the thumbnail's
        // bitmap instead of a copy.
        return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() == bitmap;
    }

    @Test
    public void sendingAMessageAsksForDetailsFirstRefusesOnesOwnSupplierElseOpensTheChat() {
        SupplierDetails details = firstSupplierDetails();

        // The first attempt, with no temp details stored, opens TempDetailsSettings. An OK result
        // from it continues to Talk.
        click(details, R.id.btnSendMessage);
        Intent tempDetails = shadowOf(details).getNextStartedActivity();
        assertEquals(TempDetailsSettings.class.getName(), tempDetails.getComponent().getClassName());
        shadowOf(details).receiveResult(tempDetails, Activity.RESULT_OK, null);
        assertEquals(Talk.class.getName(), started(details));

        // As user 1, the supplier's own user, the send is refused with a toast and nothing starts.
        Flags.currentLoggedUser = 1;
        click(details, R.id.btnSendMessage);
        assertEquals("Não envie mensagens para si mesmo!", toast());
        assertNull(shadowOf(details).getNextStartedActivity());

        Flags.currentLoggedUser = 2;
        click(details, R.id.btnSendMessage);
        Intent talk = shadowOf(details).getNextStartedActivity();
        // As user 2, the chat opens with the supplier's user id 1 and its title as the contact
        // name.
        assertEquals(1, talk.getIntExtra("contactUserId", 0));
        assertEquals("Padaria Trigo de Ouro", talk.getStringExtra("contactName"));
    }

    @Test
    public void aVoteReachesTheService() {
        startUp();
        SupplierDetails details = firstSupplierDetails();

        // Each vote is awaited before the next click, so the service records them in click order:
        // 1, then -1.
        click(details, R.id.btnPositive);
        assertTrue(waitFor(() -> service.votes.size() == 1));
        click(details, R.id.btnNegative);
        assertTrue(waitFor(() -> service.votes.size() == 2));

        assertEquals("1", service.votes.get(0).get("voteCode").getAsString());
        assertEquals("-1", service.votes.get(1).get("voteCode").getAsString());
        assertEquals("1", service.votes.get(0).get("supplierId").getAsString());
        // The vote carries the device's temp user id.
        assertEquals(Flags.currentTempUserId, service.votes.get(0).get("tempUserId").getAsString());
    }

    @Test
    public void aRefusedVoteToasts() {
        // Gson leaves out null fields, so only the id, title and the two empty arrays reach the
        // screen.
        Supplier unknown = new Supplier();
        unknown.id = 999;
        unknown.title = "Fornecedor sumido";
        unknown.phones = new Phone[0];
        unknown.images = new SupplierImage[0];
        SupplierDetails details = open(SupplierDetails.class, new Intent().putExtra("supplier", new Gson().toJson(unknown)));

        click(details, R.id.btnNegative);

        // The vote for id 999 is refused, so only the toast appears and the service records no
        // vote.
        assertTrue(waitFor(() -> "Falha salvando voto.".equals(toast())));
        assertTrue(service.votes.isEmpty());
    }
}
