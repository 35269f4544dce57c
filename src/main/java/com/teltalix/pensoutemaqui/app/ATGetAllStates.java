/*
 * Loads all states from the local database on a background thread and passes the list to
 * MainActivity.atGetAllStatesReturned on the UI thread.
 */
package com.teltalix.pensoutemaqui.app;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.teltalix.pensoutemaqui.appambient.PTADBHelper;
import com.teltalix.pensoutemaqui.businessentities.State;

import java.util.List;

public class ATGetAllStates extends AsyncTask<String, String, List<State>> {
    private MainActivity view;

    public ATGetAllStates(MainActivity view){
        this.view = view;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected List<State> doInBackground(String... params) {
        List<State> retVal = null;
        try {
            PTADBHelper ptaDBHelper = new PTADBHelper(view);
            SQLiteDatabase db = ptaDBHelper.getReadableDatabase();
            List<State> states = ptaDBHelper.getStates(db);

            retVal = states;

        } catch (Exception ex) {
            // The exception is dropped, so retVal stays null and the activity must accept a null
            // list.
            ex.toString();
        }
        return retVal;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(List<State> states) {
        view.atGetAllStatesReturned(states);
    }
}
