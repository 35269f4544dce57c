/*
 * Fetches the cities of a state from the web service and returns them to MainActivity, with a
 * progress dialog shown meanwhile. The dialog is created in the constructor, so the task must be
 * built on the UI thread while the activity is alive. The dialog is shown in onPreExecute and
 * dismissed after the result callback. Gson parses the response as a JSON array of City objects.
 */
package com.teltalix.pensoutemaqui.app;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.teltalix.pensoutemaqui.businessentities.City;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class ATGetCitiesByState extends AsyncTask<Integer, String, City[]> {

    private MainActivity view;
    private ProgressDialog progress;

    public ATGetCitiesByState(MainActivity view){
        this.view = view;
        this.progress = new ProgressDialog(view);
        this.progress.setMessage("Carregando cidades");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.progress.show();
    }

    @Override
    protected City[] doInBackground(Integer... params) {

        City[] retVal = null;

        try {
            Integer stateId = params[0];

            // The state id is appended without encoding, so a null id becomes the text "null".
            String url = "http://api.example/service/ptaservice.svc/web/GetCitiesByState?stateId=" + stateId;
            HttpClient Client = new DefaultHttpClient();
            HttpGet httpget = new HttpGet(url);
            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            String citiesJson = Client.execute(httpget, responseHandler);
            Gson gson = new Gson();
            retVal = gson.fromJson(citiesJson, City[].class);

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
    protected void onPostExecute(City[] cities) {
        this.view.atGetCitiesByStateReturned(cities);
        // Dismissing after the callback keeps the dialog visible while the activity handles the
        // cities.
        this.progress.dismiss();
    }
}
