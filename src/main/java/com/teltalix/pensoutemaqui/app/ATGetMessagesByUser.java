/*
 * Reads a user's messages from the local database after an optional delay and hands them to the
 * Talk screen through onMessagePackArrive. Execute takes four strings in order: user id, temporary
 * user id, an "after" marker, and the delay in milliseconds. A positive user id queries by user,
 * and any other id queries by the temporary user id. A non-blank "after" value limits the query to
 * later messages.
 */
package com.teltalix.pensoutemaqui.app;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.teltalix.pensoutemaqui.appambient.PTADBHelper;
import com.teltalix.pensoutemaqui.businessentities.Message;

import java.util.ArrayList;
import java.util.List;

public class ATGetMessagesByUser extends AsyncTask<String, String, List<Message>> {

    private Talk view;

    public ATGetMessagesByUser(Talk view){
        this.view = view;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected List<Message> doInBackground(String... params) {

        //Os dados são recuperados do banco local
        String userId = params[0];
        String tempUserId = params[1];
        String after = params[2];
        String delay = params[3];

        int userId_int = 0;
        // A blank id stays 0 and takes the temporary-user path. A non-numeric id throws
        // NumberFormatException, which no try block catches, so it propagates out of
        // doInBackground.
        if(!userId.trim().equals("")){
            userId_int = Integer.parseInt(userId);
        }

        // The delay must be numeric; for example, "0" skips the wait and "1000" sleeps one second.
        int delayInMilliseconds = Integer.parseInt(delay);
        try {
            Thread.sleep(delayInMilliseconds);
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the query still runs.
            Thread.currentThread().interrupt();
        }
        PTADBHelper ptaDBHelper = new PTADBHelper(this.view);
        SQLiteDatabase db = ptaDBHelper.getReadableDatabase();

        List<Message> messages = new ArrayList<Message>();

        if(userId_int > 0) {
            if (after == null || after.trim().length() == 0)
                messages = ptaDBHelper.getMessagesByUser(userId, db);
            else
                messages = ptaDBHelper.getMessagesByUserAfter(userId, db, after);
        } else {
            // The helper's argument orders differ: getMessagesByTempUserAfter takes after before
            // db, while getMessagesByUserAfter takes db first.
            if (after == null || after.trim().length() == 0)
                messages = ptaDBHelper.getMessagesByTempUser(tempUserId, db);
            else
                messages = ptaDBHelper.getMessagesByTempUserAfter(tempUserId, after, db);
        }

        return messages;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(List<Message> result) {
        super.onPostExecute(result);
        this.view.onMessagePackArrive(result);
    }
}
