/*
 * Fetches the districts of a city from the web service and returns them to MainActivity, with a
 * progress dialog shown meanwhile. The dialog is built in the constructor, so the task must be
 * created on the UI thread with a live activity. It is shown in onPreExecute and dismissed after
 * the callback. Gson parses the JSON array response into District objects.
 */
package com.teltalix.pensoutemaqui.app;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.teltalix.pensoutemaqui.businessentities.District;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class ATGetDistrictsByCity extends AsyncTask<Integer, String, District[]> {

    private MainActivity view;
    private ProgressDialog progress;

    public ATGetDistrictsByCity(MainActivity view){
        this.view = view;
        this.progress = new ProgressDialog(view);
        this.progress.setMessage("Carregando bairros");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.progress.show();
    }

    @Override
    protected District[] doInBackground(Integer... params) {

        District[] retVal = null;

        try {
            Integer cityId = params[0];

            // The city id is appended without encoding, so a null id becomes the text "null".
            String url = "http://api.example/service/ptaservice.svc/web/GetDistrictsByCity?cityId=" + cityId;
            HttpClient Client = new DefaultHttpClient();
            HttpGet httpget = new HttpGet(url);
            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            String districtsJson = Client.execute(httpget, responseHandler);
            Gson gson = new Gson();
            retVal = gson.fromJson(districtsJson, District[].class);

        } catch (Exception ex) {
            // Any network or parsing failure leaves retVal null for the callback.
            ex.toString();
        }
        return  retVal;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(District[] districts) {
        this.view.atGetDistrictsByCityReturned(districts);
        // Dismissing after the callback keeps the dialog visible while the activity handles the
        // districts.
        this.progress.dismiss();
    }
}
