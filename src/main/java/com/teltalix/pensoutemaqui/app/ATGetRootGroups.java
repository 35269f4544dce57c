/*
 * Loads the top-level groups from the local database in the background and delivers them to
 * MainActivity.atGetRootGroupsReturned.
 */
package com.teltalix.pensoutemaqui.app;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.teltalix.pensoutemaqui.appambient.PTADBHelper;
import com.teltalix.pensoutemaqui.businessentities.Group;

import java.util.List;

public class ATGetRootGroups extends AsyncTask<Integer, String, List<Group>> {

    private MainActivity view;

    public ATGetRootGroups(MainActivity view){
        this.view = view;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected List<Group> doInBackground(Integer... params) {

        List<Group> retVal = null;

        try {
            PTADBHelper ptaDBHelper = new PTADBHelper(this.view);
            SQLiteDatabase db = ptaDBHelper.getReadableDatabase();

            List<Group> groups = ptaDBHelper.getRootGroups(db);

            retVal = groups;

        } catch (Exception ex) {
            // The exception is dropped, so retVal stays null and the activity must accept a null
            // list.
            ex.toString();
        }
        return  retVal;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(List<Group> groups) {
        this.view.atGetRootGroupsReturned(groups);
    }
}
