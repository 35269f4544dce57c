/*
 * Returns a supplier's image as a Bitmap to SupplierDetails, checking the local image cache first
 * and the web service second. Execute takes the supplier id and the image name as strings. On a
 * cache miss, the service returns a JSON string holding Base64 data, which is decoded to bytes and
 * then to a bitmap. The Base64 text is then cached under the image name, so later requests for
 * that name skip the network.
 */
package com.teltalix.pensoutemaqui.app;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;

import com.google.gson.Gson;
import com.teltalix.pensoutemaqui.appambient.PTADBHelper;

import java.net.URLEncoder;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class ATGetSupplierImage extends AsyncTask<String, String, Bitmap> {

    private SupplierDetails view;

    public ATGetSupplierImage(SupplierDetails view){
        this.view = view;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Bitmap doInBackground(String... params) {

        Bitmap retVal = null;

        try {
            String supplierId = params[0];
            String imageName = params[1];

            PTADBHelper ptaDBHelper = new PTADBHelper(this.view);
            SQLiteDatabase db = ptaDBHelper.getReadableDatabase();

            // The lookup is by file name with the flag false, while ATGetSupplierThumbnail passes
            // true and looks up by supplier id.
            retVal = ptaDBHelper.getImageCacheByFileName(false, imageName, db);

            if(retVal == null){
                // Only the image name is URL-encoded; the supplier id is appended as it is.
                String url = "http://api.example/service/ptaservice.svc/web/GetSupplierImage?supplierId=" + supplierId + "&imageName=" +URLEncoder.encode(imageName, "utf-8");

                HttpClient Client = new DefaultHttpClient();
                HttpGet httpget = new HttpGet(url);
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                String imageJson = Client.execute(httpget, responseHandler);
                Gson gson = new Gson();
                String imageBase64 = gson.fromJson(imageJson, String.class);
                byte[] imgBytes = Base64.decode(imageBase64, Base64.DEFAULT);
                retVal = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);

                Integer supplierId_int = Integer.parseInt(supplierId);
                // The size is stored in whole kilobytes by integer division, so 3,500 bytes gives
                // 3, and the user id slot is 0. If the supplier id does not parse, the exception
                // comes after the bitmap is decoded, so the bitmap is still returned but not
                // cached.
                ptaDBHelper.setImageCache(false, imageBase64, imageName, supplierId_int, 0, imgBytes.length / 1024, db);
            }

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
    protected void onPostExecute(Bitmap image) {
        super.onPostExecute(image);
        // The image is null when both the cache and the download fail.
        this.view.ImageReturned(image);
    }
}
