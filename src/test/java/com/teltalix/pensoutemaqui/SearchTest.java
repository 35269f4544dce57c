/*
 * Exercises the supplier search on MainActivity. Region rows and a root group with nested child
 * groups are chosen through pick lists. The search button then sends the chosen ids and names to
 * SupplierResult as intent extras. openSearch runs startUp and opens MainActivity with the intent
 * it returns, so the lists are already available. Other tests build the activity directly, hold
 * back the asynchronous loads, or recreate the activity to check saved state. Further tests cover
 * the toast for a missing root group, clearing of lower levels, and menu routing that depends on
 * the stored temp user name and the logged user.
 */
package com.teltalix.pensoutemaqui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.teltalix.pensoutemaqui.app.ChildGroupItem;
import com.teltalix.pensoutemaqui.app.Contacts;
import com.teltalix.pensoutemaqui.app.GroupChildrenSelector;
import com.teltalix.pensoutemaqui.app.LoggedUserDetails;
import com.teltalix.pensoutemaqui.app.Login;
import com.teltalix.pensoutemaqui.app.MainActivity;
import com.teltalix.pensoutemaqui.app.SupplierResult;
import com.teltalix.pensoutemaqui.app.TempDetailsSettings;
import com.teltalix.pensoutemaqui.appambient.AndroidSystemUtil;
import com.teltalix.pensoutemaqui.appambient.Flags;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.host.Host;

public class SearchTest extends AppFixture {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** Taps the row and picks the named item of the list it opens. */
    private static void choose(MainActivity main, int row, String name) {
        // The click must open a list for pick to choose from. A row whose list has not arrived yet
        // opens nothing, as rowsTappedBeforeTheirListsArriveOpenNothing shows.
        click(main, row);
        pick(name);
    }

    /** Taps the deepest child-group row and picks the named group. */
    private static void pickChildGroup(MainActivity main, String name) {
        GroupChildrenSelector selector = main.findViewById(R.id.groupChildrenSelector);
        // Each chosen level adds a ChildGroupItem to contentWrapper. The last child is the deepest
        // level, which offers the next set of subgroups.
        ChildGroupItem level = (ChildGroupItem) selector.contentWrapper.getChildAt(selector.contentWrapper.getChildCount() - 1);
        level.findViewById(R.id.childGroupItemWrapper).performClick();
        pick(name);
    }

    private MainActivity openSearch() {
        return open(MainActivity.class, startUp());
    }

    @Test
    public void aSearchOpensTheResultsWithTheDeepestGroupAndTheMostSpecificRegion() {
        MainActivity main = openSearch();

        // Each region choice reveals the next row. Barão Geraldo has subdistricts, so the
        // subdistrict row becomes visible, unlike Centro in
        // pickingAHigherLevelClearsTheLevelsBelow.
        choose(main, R.id.stateWrapper, "São Paulo");
        choose(main, R.id.cityWrapper, "Campinas");
        choose(main, R.id.districtWrapper, "Barão Geraldo");
        assertEquals(View.VISIBLE, visibility(main, R.id.subDistrictWrapper));
        choose(main, R.id.subDistrictWrapper, "Vila Santa Isabel");
        choose(main, R.id.rootGroupSelector, "Alimentação");
        pickChildGroup(main, "Padarias");
        pickChildGroup(main, "Pães artesanais");
        // The expected extras follow from the picks. groupId 3 is the deepest group, "Pães
        // artesanais". The ids are state 1, city 1, district 3 and subdistrict 4. regionName is
        // the subdistrict, the most specific level chosen.
        click(main, R.id.btnSearchSuppliers);

        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(SupplierResult.class.getName(), search.getComponent().getClassName());
        assertEquals("3", search.getStringExtra("groupId"));
        assertEquals(Arrays.asList("1", "1", "3", "4"), Arrays.asList(search.getStringExtra("stateId"),
                search.getStringExtra("cityId"), search.getStringExtra("districtId"), search.getStringExtra("subdistrictId")));
        assertEquals("Vila Santa Isabel", search.getStringExtra("regionName"));
        assertEquals("Pães artesanais", search.getStringExtra("groupName"));
    }

    @Test
    public void aSearchWithoutARootGroupOnlyToasts() {
        MainActivity main = openSearch();

        // No root group has been chosen, so the button only toasts and starts nothing.
        click(main, R.id.btnSearchSuppliers);

        assertEquals("Escolha uma categoria para busca", toast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void rowsTappedBeforeTheirListsArriveOpenNothing() throws Exception {
        startUp();
        // After hold, the state and root-group lists have not arrived when the rows are tapped,
        // and no dialog opens.
        hold();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        click(main, R.id.stateWrapper);
        click(main, R.id.rootGroupSelector);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Two runHeld calls release the held work. After them, both the state list and the
        // root-group list can be picked.
        runHeld();
        runHeld();
        choose(main, R.id.stateWrapper, "São Paulo");
        choose(main, R.id.rootGroupSelector, "Alimentação");
        assertEquals("Alimentação", text(main, R.id.txvSelectedRootGroup));
    }

    @Test
    public void pickingAHigherLevelClearsTheLevelsBelow() {
        MainActivity main = openSearch();
        choose(main, R.id.stateWrapper, "São Paulo");
        choose(main, R.id.cityWrapper, "Campinas");
        choose(main, R.id.districtWrapper, "Centro");
        // Centro has no subdistricts, so that row stays gone.
        assertEquals(View.GONE, visibility(main, R.id.subDistrictWrapper));

        // A new state clears the city text and hides the district row. The city list then offers
        // the new state's cities, such as Uberlândia.
        choose(main, R.id.stateWrapper, "Minas Gerais");

        assertEquals("", text(main, R.id.txvSelectedCity));
        assertEquals(View.GONE, visibility(main, R.id.districtWrapper));
        choose(main, R.id.cityWrapper, "Uberlândia");
        assertEquals("Uberlândia", text(main, R.id.txvSelectedCity));
    }

    @Test
    public void selectionsSurviveRotation() {
        // The controller is kept so that recreate can rebuild the activity as a configuration
        // change would.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, startUp()).setup();
        MainActivity main = controller.get();
        choose(main, R.id.stateWrapper, "Paraná");
        choose(main, R.id.rootGroupSelector, "Serviços");

        // recreate yields a new MainActivity instance, so the local reference is replaced before
        // any view is read.
        main = controller.recreate().get();

        assertEquals("Paraná", text(main, R.id.txvSelectedState));
        assertEquals(View.VISIBLE, visibility(main, R.id.cityWrapper));
        assertEquals("Serviços", text(main, R.id.txvSelectedRootGroup));
        // The restored root group brings back exactly one child-group level.
        assertEquals(1, ((GroupChildrenSelector) main.findViewById(R.id.groupChildrenSelector)).contentWrapper.getChildCount());
    }

    private static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private MainActivity menu(int item) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The condition never holds, so this spends the full 100 ms and lets pending work run
        // before the menu click.
        Host.waitFor(() -> false, 100);
        shadowOf(main).clickMenuItem(item);
        return main;
    }

    @Test
    public void theMenuOpensMessagesAndUserScreensByWhoIsThere() {
        // With no temp user name stored, the messages item first opens TempDetailsSettings.
        // Returning RESULT_OK from it then leads on to Contacts.
        MainActivity main = menu(R.id.action_main_messages);
        Intent tempDetails = shadowOf(main).getNextStartedActivity();
        assertEquals(TempDetailsSettings.class.getName(), tempDetails.getComponent().getClassName());
        shadowOf(main).receiveResult(tempDetails, Activity.RESULT_OK, null);
        assertEquals(Contacts.class.getName(), started(main));
        // With no logged user, the user item opens Login.
        assertEquals(Login.class.getName(), started(menu(R.id.action_main_user)));

        // Once a temp name is stored and user 1 is logged in, messages goes straight to Contacts
        // and the user item goes to LoggedUserDetails.
        AndroidSystemUtil.storeTempUserName(app, "Eu");
        Flags.currentLoggedUser = 1;

        assertEquals(Contacts.class.getName(), started(menu(R.id.action_main_messages)));
        assertEquals(LoggedUserDetails.class.getName(), started(menu(R.id.action_main_user)));
    }
}
