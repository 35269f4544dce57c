/*
 * Main search screen where the user picks a product group and a region (state, then city, district
 * and subdistrict) and then opens a supplier search with those choices. onCreate starts a
 * background load of the states, and the states callback then starts the root-group load. City,
 * district and subdistrict lists are fetched only when their row is tapped, and the public
 * at...Returned callbacks store each loaded list. Choosing a level stores its id and name, resets
 * every level below it and drops their cached lists so they are fetched again. The region ids and
 * the group chain held by GroupChildrenSelector are written to and read back from the instance
 * Bundle.
 */
package com.teltalix.pensoutemaqui.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltalix.pensoutemaqui.R;
import com.teltalix.pensoutemaqui.appambient.AndroidSystemUtil;
import com.teltalix.pensoutemaqui.appambient.Flags;
import com.teltalix.pensoutemaqui.businessentities.City;
import com.teltalix.pensoutemaqui.businessentities.District;
import com.teltalix.pensoutemaqui.businessentities.Group;
import com.teltalix.pensoutemaqui.businessentities.State;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {

    /**
     * Full state list, null until atGetAllStatesReturned stores it; showSelectStateDialog does
     * nothing while it is null.
     */
    private List<State> states = null;
    /**
     * Cached lists for the current parent selection. Null means not fetched yet or cleared by a
     * refreshAfterSelect method, and the next tap on that row starts a new fetch.
     */
    private City[] cities = null;
    private District[] districts = null;
    private District[] subdistricts = null;

    //Saved values for saving and restore instance
    private Integer lastSelectedStateId = null;
    private String lastSelectedStateName = "";
    private String lastSelectedStateAcronym = "";
    /**
     * A null id means nothing is chosen at that level. Names are not cleared when a parent
     * changes, so the search and restore code test the ids, never the names, to decide which
     * levels are set.
     */
    private Integer lastSelectedCityId = null;
    private String lastSelectedCityName = "";
    private Integer lastSelectedDistrictId = null;
    private String lastSelectedDistrictName = "";
    /**
     * Decides whether the subdistrict row is shown after a district is picked or restored.
     */
    private Boolean lastSelectedDistrictHasChildren = false;

    private Integer lastSelectedSubdistrictId = null;
    private String lastSelectedSubdistrictName = "";

    //Componets references
    RelativeLayout stateWrapper;
    TextView txvSelectedState;

    RelativeLayout cityWrapper;
    TextView txvLabelCity;
    TextView txvSelectedCity;

    RelativeLayout districtWrapper;
    TextView txvSelectedDistrict;

    RelativeLayout subDistrictWrapper;
    TextView txvSelectedSubdistrict;

    TextView txvSelectedRootGroup;
    /**
     * Holds the chosen group chain. The save and restore code treat index 0 of its lists as the
     * root group and each later index as the next child down.
     */
    GroupChildrenSelector groupChildrenSelector;
    /**
     * Null until atGetRootGroupsReturned runs; showSelectRootGroupDialog returns early while it is
     * null.
     */
    private List<Group> rootGroups;

    Button btnSearchSuppliers;

    RelativeLayout rootGroupSelector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before InitComponentsReferences, and the references must exist
        // before registerListeners attaches listeners to them.
        setContentView(R.layout.activity_main);

        InitComponentsReferences();

        registerListeners();

        // Only the states are requested here. The root groups are requested from
        // atGetAllStatesReturned, so the group dialog stays unavailable until the states have
        // arrived.
        ATGetAllStates atAllStates = new ATGetAllStates(this);
        atAllStates.execute(new String[0]);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        // Both branches fall through to the super call at the end, so the framework still sees
        // every item.
        switch (item.getItemId()) {
            case R.id.action_main_messages:
                String tempUserName = AndroidSystemUtil.getTempUserName(this);

                // Messages need an identity: a logged-in user (non-zero) or a stored temporary
                // user name. Without either, the temp details screen runs first, and the result
                // comes back under TempDetailsSettings.REQUEST_CODE.
                if(Flags.currentLoggedUser == 0 && tempUserName.equals("")){
                    Intent tempUserSettingsIntent = new Intent(this, TempDetailsSettings.class);
                    startActivityForResult(tempUserSettingsIntent, TempDetailsSettings.REQUEST_CODE);
                } else {
                    showMessagesActivity();
                }
                break;
            case R.id.action_main_user:
                Intent loggedUserDetails;
                // A positive logged-user id opens the account details; zero or less sends the user
                // to the login screen.
                if(Flags.currentLoggedUser > 0){
                    loggedUserDetails = new Intent(this, LoggedUserDetails.class);
                    startActivity(loggedUserDetails);
                } else {
                    Intent loginIntent = new Intent(this, Login.class);
                    startActivity(loginIntent);
                }

                break;
        }

        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the temp-details request is handled here. Any result other than RESULT_OK, such as
        // a cancel, leaves the user on this screen without opening messages.
        if (requestCode == TempDetailsSettings.REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                showMessagesActivity();
            }
        }
    }

//region Events------------------------------------------------------------------------------------

    private void registerListeners(){
        // Relies on InitComponentsReferences having run; any null view here would throw.
        rootGroupSelector.setOnClickListener(onSelectGroupClicked);
        stateWrapper.setOnClickListener(onSelectStateClicked);
        cityWrapper.setOnClickListener(onSelectCityClicked);
        districtWrapper.setOnClickListener(onSelectDistrictClicked);
        subDistrictWrapper.setOnClickListener(onSelectSubdistrictClicked);
        btnSearchSuppliers.setOnClickListener(onSearchSuppliersClicked);
    }

    private void showMessagesActivity(){
        Intent messagesIntent = new Intent(this, Contacts.class);
        startActivity(messagesIntent);
    }

    /**
     * Stores the states, then chains the root-group load, so the two fetches always run one after
     * the other.
     */
    public void atGetAllStatesReturned(List<State> states){
        this.states = states;

        ATGetRootGroups atRootGroups = new ATGetRootGroups(this);
        atRootGroups.execute(new Integer[0]);
    }

    public void atGetRootGroupsReturned(List<Group> groups){
        rootGroups = groups;
    }

    private DialogInterface.OnClickListener onRootGroupSelected = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which indexes rootGroups, the same list the dialog adapter was built from, so
            // positions line up.
            txvSelectedRootGroup.setText(rootGroups.get(which).name);
            groupChildrenSelector.setRootGroup(rootGroups.get(which));
        }
    };

    private DialogInterface.OnClickListener onStateSelected = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Picking a state clears the city, district and subdistrict ids, so the search cannot
            // send a city that belongs to the previous state.
            lastSelectedStateId = states.get(which).id;
            lastSelectedStateName = states.get(which).name;
            lastSelectedStateAcronym = states.get(which).acronym;
            lastSelectedCityId = null;
            lastSelectedDistrictId = null;
            lastSelectedSubdistrictId = null;

            refreshAfterSelectState();
        }
    };

    private DialogInterface.OnClickListener onCitySelected = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Same reset one level down: a new city clears the district and subdistrict ids.
            lastSelectedCityId = cities[which].id;
            lastSelectedCityName = cities[which].name;
            lastSelectedDistrictId = null;
            lastSelectedSubdistrictId = null;

            refreshAfterSelectCity();
        }
    };

    private DialogInterface.OnClickListener onDistrictSelected = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            lastSelectedDistrictId = districts[which].id;
            lastSelectedDistrictName = districts[which].name;
            // Saved here because refreshAfterSelectDistrict and the restore path use it to show or
            // hide the subdistrict row.
            lastSelectedDistrictHasChildren = districts[which].hasChildren;
            lastSelectedSubdistrictId = null;

            refreshAfterSelectDistrict();
        }
    };

    private DialogInterface.OnClickListener onSubdistrictSelected = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            lastSelectedSubdistrictId = subdistricts[which].id;
            lastSelectedSubdistrictName = subdistricts[which].name;

            refreshAfterSelectSubdistrict();
        }
    };

    /**
     * Opens the dialog only when a tap started this fetch. The flag is cleared first, so a later
     * result does not pop a dialog up by itself.
     */
    public void atGetCitiesByStateReturned(City[] cities){
        this.cities = cities;

        if(waitingForSelectCity){
            waitingForSelectCity = false;
            showSelectCityDialog();
        }
    }

    public void atGetDistrictsByCityReturned(District[] districts){
        this.districts = districts;

        if(waitingForSelectDistrict){
            waitingForSelectDistrict = false;
            showSelectDistrictDialog();
        }
    }

    /**
     * Unlike cities and districts there is no waiting flag, so the subdistrict dialog opens every
     * time this runs.
     */
    public void atGetSubdistrictsReturned(District[] subdistricts){
        this.subdistricts = subdistricts;

        showSelectSubdistrictDialog();
    }

    private View.OnClickListener onSelectStateClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showSelectStateDialog();
        }
    };

    /**
     * Set when a tap on the city row finds no cached cities, and read in
     * atGetCitiesByStateReturned.
     */
    boolean waitingForSelectCity = false;
    private View.OnClickListener onSelectCityClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The fetch uses the current lastSelectedStateId. refreshAfterSelectState nulls
            // cities, so a new state always leads to a new fetch here.
            if(cities == null) {
                waitingForSelectCity = true;
                ATGetCitiesByState atGetCities = new ATGetCitiesByState(MainActivity.this);
                atGetCities.execute(lastSelectedStateId);
            } else {
                showSelectCityDialog();
            }
        }
    };

    boolean waitingForSelectDistrict = false;
    private View.OnClickListener onSelectDistrictClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same lazy pattern as the city row, keyed by lastSelectedCityId.
            if(districts == null) {
                waitingForSelectDistrict = true;
                ATGetDistrictsByCity atGetDistricts = new ATGetDistrictsByCity(MainActivity.this);
                atGetDistricts.execute(lastSelectedCityId);
            } else {
                showSelectDistrictDialog();
            }
        }
    };

    private View.OnClickListener onSelectSubdistrictClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // No flag is set here because atGetSubdistrictsReturned always opens the dialog.
            if(subdistricts == null) {
                ATGetSubdistricts atSubdistricts = new ATGetSubdistricts(MainActivity.this);
                atSubdistricts.execute(lastSelectedDistrictId);
            } else {
                showSelectSubdistrictDialog();
            }
        }
    };

    private View.OnClickListener onSelectGroupClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showSelectRootGroupDialog();
        }
    };

    private View.OnClickListener onSearchSuppliersClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // An empty root-group label means no group was chosen, so the search stops with a
            // short message.
            if(txvSelectedRootGroup.getText() == null || txvSelectedRootGroup.getText().length() == 0){
                Toast.makeText(MainActivity.this, "Escolha uma categoria para busca", Toast.LENGTH_SHORT).show();
                return;
            }

            // The last id is the deepest group chosen. For ids [5, 12] the search is sent groupId
            // "12".
            List<Integer> groupIds = groupChildrenSelector.getGroupIds();
            // Unset levels become empty strings, which is how the extras and the regionName choice
            // below mark "not chosen".
            String stateId = lastSelectedStateId != null ? lastSelectedStateId.toString() : "";
            String cityId = lastSelectedCityId != null ? lastSelectedCityId.toString() : "";
            String districtId = lastSelectedDistrictId != null ? lastSelectedDistrictId.toString() : "";
            String subdistrictId = lastSelectedSubdistrictId != null ? lastSelectedSubdistrictId.toString() : "";
            Intent supplierResultIntent = new Intent(MainActivity.this, SupplierResult.class);
            supplierResultIntent.putExtra("groupId", groupIds.get(groupIds.size() - 1).toString());
            supplierResultIntent.putExtra("stateId", stateId);
            supplierResultIntent.putExtra("cityId", cityId);
            supplierResultIntent.putExtra("districtId", districtId);
            supplierResultIntent.putExtra("subdistrictId", subdistrictId);

            // Picks the name of the most specific level that has an id. For stateId "35", cityId
            // "7", districtId "" and subdistrictId "", it sends lastSelectedCityName. A state
            // alone sends its acronym, and no region sends "".
            supplierResultIntent.putExtra("regionName", subdistrictId != "" ? lastSelectedSubdistrictName :
                                                        (!districtId.isEmpty() ? lastSelectedDistrictName :
                                                        (!cityId.isEmpty() ? lastSelectedCityName :
                                                        (!stateId.isEmpty() ? lastSelectedStateAcronym : ""))));
            // The group name shown in the results comes from the deepest group the selector holds.
            supplierResultIntent.putExtra("groupName", groupChildrenSelector.getLeafGroupName());

            startActivity(supplierResultIntent);
        }
    };

//endregion Events---------------------------------------------------------------------------------

    private void refreshAfterSelectState(){
        // Shows the city row, hides the deeper rows and blanks their labels. The cached lists are
        // nulled so the next taps fetch data for the new state.
        txvSelectedState.setText(lastSelectedStateName);

        cityWrapper.setVisibility(View.VISIBLE);
        districtWrapper.setVisibility(View.GONE);
        subDistrictWrapper.setVisibility(View.GONE);

        txvSelectedCity.setText("");
        txvSelectedDistrict.setText("");
        txvSelectedSubdistrict.setText("");

        cities = null;
        districts = null;
        subdistricts = null;
    }

    private void refreshAfterSelectCity(){
        txvSelectedCity.setText(lastSelectedCityName);

        // One level down: the district row appears, the subdistrict row hides, and both deeper
        // caches are dropped.
        districtWrapper.setVisibility(View.VISIBLE);
        subDistrictWrapper.setVisibility(View.GONE);

        txvSelectedDistrict.setText("");
        txvSelectedSubdistrict.setText("");

        districts = null;
        subdistricts = null;
    }

    private void refreshAfterSelectDistrict(){
        txvSelectedDistrict.setText(lastSelectedDistrictName);

        // The subdistrict row is shown only when the chosen district reports children.
        if(lastSelectedDistrictHasChildren)
            subDistrictWrapper.setVisibility(View.VISIBLE);
        else
            subDistrictWrapper.setVisibility(View.GONE);

        txvSelectedSubdistrict.setText("");

        subdistricts = null;
    }

    private void refreshAfterSelectSubdistrict(){
        // The deepest level has nothing below it to reset.
        txvSelectedSubdistrict.setText(lastSelectedSubdistrictName);
    }

    //region Dialogs Methods-----------------------------------------------------------------------

    private void showSelectRootGroupDialog(){
        // A list that has not arrived (or failed to load) has nothing to show yet.
        if(rootGroups == null)
            return;
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Segmento");

        // ArrayAdapter fills each row with the element's toString(), so the text shown comes from
        // Group.toString().
        ArrayAdapter<Group> groupAdapter = new ArrayAdapter<Group>(this, android.R.layout.simple_dropdown_item_1line, rootGroups);
        dialog.setAdapter(groupAdapter, onRootGroupSelected);

        dialog.show();
    }

    private void showSelectStateDialog(){
        // Like the other show methods, this does nothing when its list has not been loaded.
        if(states == null)
            return;
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Estado");

        ArrayAdapter<State> stateAdapter = new ArrayAdapter<State>(this, android.R.layout.simple_dropdown_item_1line, states);
        dialog.setAdapter(stateAdapter, onStateSelected);

        dialog.show();
    }

    private void showSelectCityDialog(){
        if(cities == null)
            return;
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Cidade");

        // The dialog selects by position in cities, which is the same array onCitySelected reads.
        ArrayAdapter<City> cityAdapter = new ArrayAdapter<City>(this, android.R.layout.simple_dropdown_item_1line, cities);
        dialog.setAdapter(cityAdapter, onCitySelected);

        dialog.show();
    }

    private void showSelectDistrictDialog(){
        if(districts == null)
            return;
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Bairro");

        ArrayAdapter<District> districtAdapter = new ArrayAdapter<District>(this, android.R.layout.simple_dropdown_item_1line, districts);
        dialog.setAdapter(districtAdapter, onDistrictSelected);

        dialog.show();
    }

    private void showSelectSubdistrictDialog(){
        if(subdistricts == null)
            return;
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Sub-bairro");

        ArrayAdapter<District> districtAdapter = new ArrayAdapter<District>(this, android.R.layout.simple_dropdown_item_1line, subdistricts);
        dialog.setAdapter(districtAdapter, onSubdistrictSelected);

        dialog.show();
    }

    //endregion Dialogs Methods------------------------------------------------------------------------

    //region Instance API------------------------------------------------------------------------------

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The nullable Integer ids are stored as strings so a null can be kept.
        // onRestoreInstanceState reads them back by the same keys.
        super.onSaveInstanceState(outState);

        //Last selections save
        outState.putString("lastSelectedStateId", lastSelectedStateId == null ? null : lastSelectedStateId.toString());
        outState.putString("lastSelectedStateName", lastSelectedStateName);
        outState.putString("lastSelectedStateAcronym", lastSelectedStateAcronym);

        outState.putString("lastSelectedCityId", lastSelectedCityId == null ? null : lastSelectedCityId.toString());
        outState.putString("lastSelectedCityName", lastSelectedCityName);

        outState.putString("lastSelectedDistrictId", lastSelectedDistrictId == null ? null : lastSelectedDistrictId.toString());
        outState.putString("lastSelectedDistrictName", lastSelectedDistrictName);
        outState.putBoolean("lastSelectedDistrictHasChildren", lastSelectedDistrictHasChildren);

        outState.putString("lastSelectedSubdistrictId", lastSelectedSubdistrictId != null ? lastSelectedSubdistrictId.toString() : null);
        outState.putString("lastSelectedSubdistrictName", lastSelectedSubdistrictName);

        //GroupChildrenSelector save

        List<Integer> lastSelectedGroupsIds = groupChildrenSelector.getGroupIds();
        List<String> lastSelectedGroupsNames = groupChildrenSelector.getGroupNames();

        // putBooleanArray needs a primitive array, so the List<Boolean> is copied out and unboxed
        // element by element.
        Boolean[] lastSelectedGroupsHasChildrenTemp = groupChildrenSelector.getGroupsHasChildren().toArray(new Boolean[groupChildrenSelector.getGroupsHasChildren().size()]);
        boolean lastSelectedGroupsHasChildren[] = new boolean[groupChildrenSelector.getGroupsHasChildren().size()];
        for(int i = 0; i < groupChildrenSelector.getGroupsHasChildren().size(); i++)
            lastSelectedGroupsHasChildren[i] = lastSelectedGroupsHasChildrenTemp[i];


        // These casts need getGroupIds and getGroupNames to return ArrayList instances; any other
        // List type throws ClassCastException here.
        outState.putIntegerArrayList("lastSelectedGroupsIds", (ArrayList<Integer>)lastSelectedGroupsIds);
        outState.putStringArrayList("lastSelectedGroupsNames", (ArrayList<String>)lastSelectedGroupsNames);
        outState.putBooleanArray("lastSelectedGroupsHasChildren", lastSelectedGroupsHasChildren);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);


        // A missing key or a saved null gives null here, which maps back to a null id below.
        String lastSelectedStateIdStr = savedInstanceState.getString("lastSelectedStateId");
        String lastSelectedCityIdStr = savedInstanceState.getString("lastSelectedCityId");
        String lastSelectedDistrictIdStr = savedInstanceState.getString("lastSelectedDistrictId");
        String lastSelectedSubdistrictIdStr = savedInstanceState.getString("lastSelectedSubdistrictId");

        lastSelectedStateId = lastSelectedStateIdStr == null ? null : Integer.parseInt(lastSelectedStateIdStr);
        lastSelectedStateName = savedInstanceState.getString("lastSelectedStateName");
        lastSelectedStateAcronym = savedInstanceState.getString("lastSelectedStateAcronym");

        lastSelectedCityId = lastSelectedCityIdStr == null ? null : Integer.parseInt(lastSelectedCityIdStr);
        lastSelectedCityName = savedInstanceState.getString("lastSelectedCityName");

        lastSelectedDistrictId = lastSelectedDistrictIdStr == null ? null : Integer.parseInt(lastSelectedDistrictIdStr);
        lastSelectedDistrictName = savedInstanceState.getString("lastSelectedDistrictName");
        lastSelectedDistrictHasChildren = savedInstanceState.getBoolean("lastSelectedDistrictHasChildren");

        lastSelectedSubdistrictId = lastSelectedSubdistrictIdStr != null ? Integer.parseInt(lastSelectedSubdistrictIdStr) : null;
        lastSelectedSubdistrictName = savedInstanceState.getString("lastSelectedSubdistrictName");

        //Refresh views
        if(lastSelectedStateId != null)
            refreshAfterSelectState();

        // The refreshes run from the top down: each one blanks the labels below it, so the city,
        // district and subdistrict refreshes must follow to put their saved names back. The cached
        // lists stay null, so the next tap fetches them again.
        if(lastSelectedCityId != null)
            refreshAfterSelectCity();

        if(lastSelectedDistrictId != null)
            refreshAfterSelectDistrict();

        if(lastSelectedSubdistrictId != null)
            refreshAfterSelectSubdistrict();

        //group children selector restore selection

            //Get saved values
            List<Integer> lastSelectedGroupsIds = savedInstanceState.getIntegerArrayList("lastSelectedGroupsIds");
            List<String> lastSelectedGroupsNames = savedInstanceState.getStringArrayList("lastSelectedGroupsNames");
            boolean[] lastSelectedGroupsHasChildren = savedInstanceState.getBooleanArray("lastSelectedGroupsHasChildren");

            // Walks down the selector's child items while the saved chain is replayed.
            ChildGroupItem currentGroup = null;
            //Set first group
            if(lastSelectedGroupsIds.size() > 0) {
                // Index 0 rebuilds the root group from its saved id, name and children flag. It is
                // given to the selector just as a dialog choice would be.
                Group root = new Group();
                root.id = lastSelectedGroupsIds.get(0);
                root.name = lastSelectedGroupsNames.get(0);
                root.hasChildren = lastSelectedGroupsHasChildren[0];

                txvSelectedRootGroup.setText(root.name);
                groupChildrenSelector.setRootGroup(root);

                // Replay starts at the first child item created under the root.
                currentGroup = groupChildrenSelector.firstChild;
            }

            //Set selection (start in second value)
            for (int i = 1; i < lastSelectedGroupsIds.size(); i++) {
                // Each later index is selected in the current item, then the walk moves to that
                // item's child for the next depth. For ids [5, 12, 40], root 5 is set, firstChild
                // gets 12 and its child gets 40.
                Group child = new Group();
                child.id = lastSelectedGroupsIds.get(i);
                child.name = lastSelectedGroupsNames.get(i);
                child.hasChildren = lastSelectedGroupsHasChildren[i];

                currentGroup.setSelectedGroup(child);

                currentGroup = currentGroup.child;
            }
    }

    //endregion Instance API---------------------------------------------------------------------------

    private void InitComponentsReferences(){
        // Must run after setContentView, since findViewById searches the layout set there.
        stateWrapper = (RelativeLayout)findViewById(R.id.stateWrapper);
        txvSelectedState = (TextView)findViewById(R.id.txvSelectedState);

        cityWrapper = (RelativeLayout)findViewById(R.id.cityWrapper);
        txvLabelCity = (TextView)findViewById(R.id.txvLabelCity);
        txvSelectedCity = (TextView)findViewById(R.id.txvSelectedCity);

        districtWrapper = (RelativeLayout)findViewById(R.id.districtWrapper);
        txvSelectedDistrict = (TextView)findViewById(R.id.txvSelectedDistrict);

        subDistrictWrapper = (RelativeLayout)findViewById(R.id.subDistrictWrapper);
        txvSelectedSubdistrict = (TextView)findViewById(R.id.txvSelectedSubdistrict);

        txvSelectedRootGroup = (TextView)findViewById(R.id.txvSelectedRootGroup);
        // The cast needs the layout to hold a GroupChildrenSelector view with this id.
        groupChildrenSelector = (GroupChildrenSelector)findViewById(R.id.groupChildrenSelector);

        btnSearchSuppliers = (Button)findViewById(R.id.btnSearchSuppliers);

        rootGroupSelector = (RelativeLayout)findViewById(R.id.rootGroupSelector);
    }

}
