/*
 * Gets a supplier's thumbnail, checking the local cache first and the web service second, and
 * returns it with the supplier id in a SupplierThumbnailResult to the SupplierResult activity.
 * Execute takes the supplier id and the user id. On a cache miss, the Base64 thumbnail from the
 * service is decoded, and if it is non-empty it is turned into a bitmap and cached. The cache
 * entry uses a random UUID as its file name and stores the supplier and user ids.
 */
package com.teltalix.pensoutemaqui.app;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;

import com.google.gson.Gson;
import com.teltalix.pensoutemaqui.appambient.PTADBHelper;

import java.util.UUID;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class ATGetSupplierThumbnail extends AsyncTask<Integer, String, ATGetSupplierThumbnail.SupplierThumbnailResult> {

    private SupplierResult view;

    public ATGetSupplierThumbnail(SupplierResult view){
        this.view = view;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected SupplierThumbnailResult doInBackground(Integer... params) {

        // The result is created before the try block, so the callback always receives an object.
        // Its thumbnail is null on a miss or failure, and supplierId is null if reading params
        // fails.
        SupplierThumbnailResult retVal = new SupplierThumbnailResult();

        try {
            Integer supplierId = params[0];
            Integer userId = params[1];

            retVal.supplierId = supplierId;

            PTADBHelper ptaDBHelper = new PTADBHelper(this.view);
            SQLiteDatabase db = ptaDBHelper.getReadableDatabase();

            retVal.thumbnail = ptaDBHelper.getImageCacheBySupplierId(true, supplierId, db);

            if(retVal.thumbnail == null){
                String url = "http://api.example/service/ptaservice.svc/web/GetSupplierThumbnail?supplierId=" + supplierId;
                HttpClient Client = new DefaultHttpClient();
                HttpGet httpget = new HttpGet(url);
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                String resultJson = Client.execute(httpget, responseHandler);
                Gson gson = new Gson();

                String imageBase64 = gson.fromJson(resultJson, String.class);
                byte[] imgBytes = Base64.decode(imageBase64, Base64.DEFAULT);
                // An empty Base64 string decodes to zero bytes, so no bitmap is made and nothing
                // is cached, and the next request for this supplier goes to the network again.
                if(imgBytes.length > 0) {
                    retVal.thumbnail = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
                    // The size is stored in whole kilobytes by integer division, so a 900-byte
                    // thumbnail is recorded as 0.
                    ptaDBHelper.setImageCache(true, imageBase64, UUID.randomUUID().toString(), supplierId, userId, imgBytes.length / 1024, db);
                }
            }
            db.close();
            ptaDBHelper.close();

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
    protected void onPostExecute(SupplierThumbnailResult thumbnail) {
        this.view.atGetSupplierThumbnailReturned(thumbnail);
    }

    /**
     * This is an inner, non-static class, so each instance is tied to an enclosing task; here one
     * is created in doInBackground.
     */
    public class SupplierThumbnailResult {
        public Integer supplierId;
        public Bitmap thumbnail;
    }
}
