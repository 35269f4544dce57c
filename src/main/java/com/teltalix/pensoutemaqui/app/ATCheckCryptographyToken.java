/*
 * Checks in the background whether a cryptography token is already stored for the user, and
 * reports a status code to the Splash screen. The user id passed to execute picks the source: a
 * positive id is looked up through the database helper, and any other id reads the temporary token
 * from AndroidSystemUtil. onPreExecute sends a status text that reaches Splash through
 * startCheckupProgressUpdated, and onPostExecute passes the code to
 * checkCryptographyTokenReturned.
 */
package com.teltalix.pensoutemaqui.app;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.teltalix.pensoutemaqui.appambient.AndroidSystemUtil;
import com.teltalix.pensoutemaqui.appambient.PTADBHelper;

public class ATCheckCryptographyToken extends AsyncTask<Integer, String, Integer> {

    private Splash view;

    public ATCheckCryptographyToken(Splash view){
        this.view = view;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        publishProgress("Recuperando chave de segurança");
    }

    @Override
    protected Integer doInBackground(Integer... params) {
        Integer result;
        try {
            Thread.sleep(500);
            //params[0] : id do usuario logado
            PTADBHelper ptaDBHelper = new PTADBHelper(this.view);
            SQLiteDatabase db = ptaDBHelper.getWritableDatabase();
            int userId = params[0];
            // Result codes are 0 when a token exists, 1 when none is found, and 2 when any
            // exception is thrown.
            result = this.tokenAlreadyReceived(userId, ptaDBHelper, db) ? 0 : 1;
        } catch (Exception ex) {
            //Erro não-previsto
            result = 2;
        }
        return  result;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        this.view.startCheckupProgressUpdated(values[0]);
    }

    @Override
    protected void onPostExecute(Integer integer) {
        this.view.checkCryptographyTokenReturned(integer);
    }

    /**
     * A positive id such as 5 is looked up in the database, while 0 or a negative id falls back to
     * the temporary token.
     */
    private boolean tokenAlreadyReceived(int userId, PTADBHelper ptaDBHelper, SQLiteDatabase db){
        if(userId > 0){
            String token = ptaDBHelper.getUserCryptographyToken(userId, db);
            if(token == null)
                return false;
            else
                return true;
        } else {
            String token = AndroidSystemUtil.getTempUserCryptographyToken(view);
            if(token == null)
                return false;
            else
                return true;
        }
    }
}
