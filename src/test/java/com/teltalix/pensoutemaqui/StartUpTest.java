/*
 * Checks the Splash start-up path. The intent returned by startUp names the screen that follows,
 * and the tests inspect what was synced and stored on the way. A normal start lands on
 * MainActivity. By then the database holds three states, three root groups and a group-update
 * timestamp. A temp user id matches Flags.currentTempUserId and the service's first registered id,
 * and a 32-character token is stored. Without a network the NoInternet screen follows and no token
 * is stored. A service returning an empty groups list leaves the splash showing its message.
 */
package com.teltalix.pensoutemaqui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.teltalix.pensoutemaqui.app.MainActivity;
import com.teltalix.pensoutemaqui.app.NoInternet;
import com.teltalix.pensoutemaqui.app.Splash;
import com.teltalix.pensoutemaqui.appambient.AndroidSystemUtil;
import com.teltalix.pensoutemaqui.appambient.Flags;

import com.google.gson.JsonArray;

import org.junit.Test;
import org.robolectric.Robolectric;

import stub.host.Host;

public class StartUpTest extends AppFixture {

    @Test
    public void startUpSyncsStatesAndGroupsGetsTheTokenAndOpensTheSearch() {
        Intent next = startUp();

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3, dbHelper.getStates(db).size());
        assertEquals(3, dbHelper.getRootGroups(db).size());
        assertNotNull(dbHelper.lastGroupUpdatesOnDatabase(db));
        String tempUserId = AndroidSystemUtil.getTempUserId(app);
        assertEquals(tempUserId, Flags.currentTempUserId);
        // The first temp user id registered by the service must be the one stored on the device.
        assertEquals(service.tempUsers.keySet().iterator().next(), tempUserId);
        assertEquals(32, AndroidSystemUtil.getTempUserCryptographyToken(app).length());
    }

    @Test
    public void theSplashKeepsCheckingUntilALateTokenPushArrives() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // With no start after 1.5 s, the splash must still be waiting. The next line expects it
        // eventually to start MainActivity.
        Host.waitFor(() -> false, 1500);
        assertNull(shadowOf(splash).peekNextStartedActivity());

        assertEquals(MainActivity.class.getName(), nextActivity(splash).getComponent().getClassName());
    }

    @Test
    public void withoutNetworkTheNoInternetScreenOpens() {
        // A null active network makes the device appear offline before start-up runs.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        Intent next = startUp();

        assertEquals(NoInternet.class.getName(), next.getComponent().getClassName());
        // The NoInternet screen's visible texts are joined with spaces and searched for its
        // message.
        assertTrue(String.join(" ", Host.visibleTexts(open(NoInternet.class, next))).contains("Sem conexão com a internet"));
        assertNull(AndroidSystemUtil.getTempUserCryptographyToken(app));
    }

    @Test
    public void aServiceWithoutGroupsShowsItsMessageAndStays() {
        // JsonObject.add replaces the existing "groups" member, so the service returns an empty
        // group list.
        service.data.add("groups", new JsonArray());

        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        TextView message = splash.findViewById(R.id.tvSplashMessage);

        // The waitFor result is not asserted here; the next line checks the text itself.
        waitFor(() -> message.getText().toString().equals("Grupos mal configurados no servidor"));
        assertEquals("Grupos mal configurados no servidor", message.getText().toString());
        // After 1.6 s of waiting, the splash has neither started another screen nor begun
        // finishing.
        Host.waitFor(() -> false, 1600);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
    }
}
