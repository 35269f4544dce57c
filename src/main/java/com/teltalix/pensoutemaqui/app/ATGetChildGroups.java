/*
 * Reads the child groups of one group from the local database in the background and delivers them
 * as an array to the ChildGroupItem that started the task. The group id is the first argument to
 * execute, and the helper is built from the item's context.
 */
package com.teltalix.pensoutemaqui.app;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.teltalix.pensoutemaqui.appambient.PTADBHelper;
import com.teltalix.pensoutemaqui.businessentities.Group;

import java.util.List;

public class ATGetChildGroups extends AsyncTask<Integer, String, Group[]> {
    ChildGroupItem view;

    public ATGetChildGroups(ChildGroupItem view){
        this.view = view;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Group[] doInBackground(Integer... params) {
        Group[] retVal = null;

        try {
            Integer groupId = params[0];

            PTADBHelper ptaDBHelper = new PTADBHelper(view.getContext());
            SQLiteDatabase db = ptaDBHelper.getReadableDatabase();

            List<Group> groups = ptaDBHelper.getChildGroups(db, groupId);

            // If an exception is thrown before or during this conversion, for example on a null
            // list, the callback receives null instead of an array.
            retVal = groups.toArray(new Group[groups.size()]);

        } catch (Exception ex) {
            ex.toString();
        }
        return  retVal;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Group[] groups) {
        view.atGetChildGroupsReturned(groups);
    }
}
